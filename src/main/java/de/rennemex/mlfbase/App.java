/*
 * Sets up process-wide state when the application starts. It keeps itself as a singleton and loads
 * the default shared preferences. It reads the portal URL and app name from resources, then
 * creates the cache service client. It opens the SQLite database through DaoMaster and keeps one
 * DaoSession, initialises the image loader and records the display metrics. Other code reads all
 * of this through getInstance() and the static fields, so none of it is valid before onCreate has
 * run. It also posts connectivity changes to the bus and offers helpers that size views by screen
 * percentage and tint text and menu icons from the App module config.
 */
package de.rennemex.mlfbase;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.net.MalformedURLException;

/**
 * Application: Einstellungen, Datenbank, Bildlader und Bildschirmmaße für die ganze App.
 */
public class App extends Application {

	/**
	 * Keys into the default SharedPreferences held in preferences; of these, only
	 * TestDeviceEnabledKey is read in this class.
	 */
	public static final String KioskEnabledKey = "KioskEnabled";
	public static final String Setting_GoogleAnalyticsEnabledKey = "GoogleAnalyticsEnabled";
	public static final String TestDeviceEnabledKey = "TestDeviceEnabled";
	public static final String PePrintEngineMarket = "PePrintEngineMarket";
	public static final String PePrintEngineIdKey = "PePrintEngineId";
	public static final String HonestlyKey = "HonestlyKey";
	public static final String TrendKojeID = "TrendKojeID";
	public static final String AzureCacheEnabledKey = "AzureCacheEnabled";
	public static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	/**
	 * Assigned in onCreate, so getInstance returns null if called before the Application object is
	 * created.
	 */
	private static App instance;
	/**
	 * Default shared preferences, assigned in onCreate and shared by every caller through this
	 * static field.
	 */
	public static SharedPreferences preferences;
	/** Cache-Dienst beim Portal; null nur bei ungültiger Portal-URL, dann tut resetAzureCache nichts. */
	public static MobileServiceClient AzureCacheMobileServiceClient = null;
	/** Basis-URL des Portals (Einstellung portal_url). */
	public static String PortalUrl;

	/**
	 * The single session over "mlfbase-db", created in onCreate and used by all DAOs through
	 * getDaoSession.
	 */
	public DaoSession daoSession;
	/**
	 * Flags kept for the life of the process; only testDeviceModeActive is set in this class, from
	 * the stored preference.
	 */
	public boolean kioskModeActive = false;
	public boolean testDeviceModeActive = false;
	public boolean splashScreenAlreadyShown = false;
	public String AppName;
	/**
	 * Display density factor; multiplying a dp size by it gives pixels, e.g. 48 dp at a density of
	 * 2.0 gives 96 px.
	 */
	public float scale;
	/**
	 * Set once in onCreate, so it holds the width for the orientation at startup.
	 */
	public int DisplayWidth;
	private int displayHeight;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		PortalUrl = getString(R.string.portal_url);
		AppName = getString(R.string.app_name_portal);
		testDeviceModeActive = preferences.getBoolean(TestDeviceEnabledKey, false);
		try {
			// Der Cache-Dienst (refresh*cache, Config aus dem Cache) liegt beim Portal.
			AzureCacheMobileServiceClient = new MobileServiceClient(PortalUrl, this);
		} catch (MalformedURLException e) {
			// A malformed portal URL leaves the client null, so every user of
			// AzureCacheMobileServiceClient has to check for null.
			AzureCacheMobileServiceClient = null;
		}

		// DevOpenHelper drops every table when the schema version changes, so an upgrade loses all
		// stored rows.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "mlfbase-db", null);
		// getWritableDatabase creates the tables through OpenHelper.onCreate on first run, before
		// the session is built over that database.
		daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();

		// The shared ImageLoader must be initialised before any load or display call; here it uses
		// the default configuration.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		scale = metrics.density;
		DisplayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;

		// Meldet Verbindungswechsel auf dem Bus (Splash und Dashboard hören darauf).
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Registering for a sticky broadcast delivers the current state at once; skipping
				// that first delivery means events are posted only for real changes.
				if (!isInitialStickyBroadcast()) {
					BusProvider.getInstance().post(new NetworkStateChangedEvent(NetworkStateUtil.isOnline(context)));
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so in practice the database
		// stays open until the process ends.
		daoSession.getDatabase().close();
		super.onTerminate();
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public int getDevicePixelsPercentOfWidth(int percent) {
		// Multiplies before dividing so integer division does not lose the percentage, e.g. 1080 *
		// 33 / 100 = 356; dividing first would give 33 / 100 = 0.
		return DisplayWidth * percent / 100;
	}

	public int getDevicePixelsPercentOfHeight(int percent) {
		// Same integer arithmetic as for the width, e.g. 1920 * 50 / 100 = 960.
		return displayHeight * percent / 100;
	}

	/**
	 * Färbt alle Texte einer Tabellenzeile mit ListItemFontColor des App-Moduls, wenn gesetzt.
	 */
	public void processTableItemsTextColor(View row) {
		ConfigModule app = PEConfigReader.getModule(Feature.App);
		// Returns early when there is no row, no App module or no ListItemFontColor, so the row
		// keeps the colours from its layout.
		if (row == null || app == null || app.getString("ListItemFontColor") == null) {
			return;
		}
		setTextColor(row, app.getColorAsInt("ListItemFontColor"));
	}

	/**
	 * Walks the view tree recursively; only TextViews are recoloured, and views that are neither
	 * TextView nor ViewGroup are left alone.
	 */
	private void setTextColor(View view, int color) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else if (view instanceof ViewGroup) {
			// Depth-first over each child, so TextViews nested at any depth inside the row get the
			// colour.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setTextColor(((ViewGroup) view).getChildAt(i), color);
			}
		}
	}

	/**
	 * Tönt das Symbol eines Menüeintrags in der Schriftfarbe der Navigationsleiste.
	 */
	public static void changeColorOfItem(MenuItem item) {
		// MULTIPLY multiplies each icon pixel by the colour, so a white icon takes the colour
		// exactly while darker parts stay darker.
		if (item != null && item.getIcon() != null && PEConfigReader.getModule(Feature.App) != null) {
			item.getIcon().setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Checks each camera the device reports and stops at the first back-facing one; returns false
	 * on a device with no cameras.
	 */
	public static boolean hasBackFacingCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}
		return false;
	}
}
