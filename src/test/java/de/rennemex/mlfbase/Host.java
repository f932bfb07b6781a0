package de.rennemex.mlfbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

import de.rennemex.mlfbase.features.dashboard.fragments.DashboardFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.WhatsNewFragment;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.utility.PEConfigReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: starts the portal stand-in, launches the launcher activity, runs
 * started services, opens started activities, delivers results, and taps, types and presses back like a user.
 */
public class Host {
	private static String portalUrl;
	/** The host of the previous test: its activities leave the (static) bus before the next app starts. */
	private static Host current;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final Application app = RuntimeEnvironment.getApplication();

	/** Starts the app with the sample data and a back camera; returns when the dashboard shows. */
	public static Host start() {
		Host host = prepare(true, portal());
		host.launch();
		return host;
	}

	/** Sets up the app's surroundings without launching it. */
	public static Host prepare(boolean backCamera, String url) {
		if (WhatsNewFragment.timer != null) {
			WhatsNewFragment.timer.cancel(); // the previous test's banner ticks no more
		}
		if (current != null) {
			current.close();
		}
		// Work the closed screens left queued (e.g. a banner tick) still runs with their config.
		shadowOf(Looper.getMainLooper()).idle();
		DashboardFragment.fragment = null;
		PEConfigReader.instance = null;
		App.PortalUrl = url;
		try {
			App.AzureCacheMobileServiceClient = new MobileServiceClient(url, RuntimeEnvironment.getApplication());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		if (backCamera) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(0, info);
		}
		current = new Host();
		return current;
	}

	/** Pauses and destroys every open activity, as leaving the app would. */
	public void close() {
		// Only the top activity is resumed; the ones below are already stopped (pausing them again
		// would unregister twice and skip destroy, leaving e.g. the banner timer running).
		boolean resumed = true;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			try {
				if (resumed) {
					controller.pause().stop();
				}
			} catch (RuntimeException alreadyGone) {
				// a paused or finished activity, or receivers of the previous test already dropped
			}
			try {
				controller.destroy();
			} catch (RuntimeException alreadyGone) {
				// a finished activity
			}
			resumed = false;
		}
	}

	/** The portal stand-in's URL; it is started once per test JVM with the data folder of -Ddata (default sample-data). */
	public static synchronized String portal() {
		if (portalUrl == null) {
			try {
				int port;
				try (ServerSocket socket = new ServerSocket(0)) {
					port = socket.getLocalPort();
				}
				String java = System.getProperty("java.home") + "/bin/java";
				final Process process = new ProcessBuilder(java, "stubs/portal/PortalServer.java", String.valueOf(port),
						System.getProperty("data", "sample-data")).redirectErrorStream(true)
						.redirectOutput(new File("target/portal.log")).start();
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
				String url = "http://127.0.0.1:" + port + "/";
				for (int i = 0; i < 300; i++) {
					try {
						HttpURLConnection c = (HttpURLConnection) new URL(url + "appstart").openConnection();
						if (c.getResponseCode() == 200) {
							portalUrl = url;
							break;
						}
					} catch (Exception notYet) {
						Thread.sleep(100);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return portalUrl;
	}

	/** Sets a field of a cached article of the module (a null value removes it), as a data load would. */
	public static void article(String module, String guid, String field, JsonElement value) {
		CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
		for (CacheModel model : dao.queryBuilder().where(CacheModelDao.Properties.FeatureName.eq(module)).list()) {
			JsonObject root = JsonParser.parseString(model.getValue()).getAsJsonObject();
			for (JsonElement item : root.getAsJsonArray("articles")) {
				if (guid.equals(item.getAsJsonObject().get("ArticleGuid").getAsString())) {
					if (value == null) {
						item.getAsJsonObject().remove(field);
					} else {
						item.getAsJsonObject().add(field, value);
					}
				}
			}
			model.setValue(root.toString());
			dao.update(model);
		}
	}

	/** Drops the cached data of every module of this feature type. */
	public static void dropCache(String featureType) {
		App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
				.where(CacheModelDao.Properties.FeatureType.eq(featureType)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	/** Sets a key of a config module, as a config reload would. */
	public static void config(String module, String key, String value) {
		JsonObject config = JsonParser.parseString(FilePersister.getInstance().readString("CACHE_CONFIG")).getAsJsonObject();
		config.getAsJsonObject(module).addProperty(key, value);
		FilePersister.getInstance().writeString("CACHE_CONFIG", config.toString());
		PEConfigReader.getInstance(true);
	}

	public Host launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent);
		return settle();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				top().getWindow().getDecorView().clearFocus();
				stack.get(stack.size() - 1).pause().stop();
				if (top().isFinishing()) { // e.g. the splash, which finishes as it opens the dashboard
					stack.remove(stack.size() - 1).destroy();
				}
			}
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent) throws Exception {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
		} else {
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Does what Android would do next until nothing is left: main looper, services, activities, finished activities. */
	public Host settle() {
		int quiet = 0;
		while (quiet < 4) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			try {
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null && service.getComponent() != null) {
					run(service);
					busy = true;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next);
				busy = true;
			} else if (next != null) {
				System.out.println("[host] outside intent: " + next);
			}
			if (!stack.isEmpty() && top().isFinishing()) {
				finishTop();
				busy = true;
			}
			if (busy) {
				quiet = 0;
			} else {
				quiet++;
				sleep(40);
			}
		}
		return this;
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		Activity child = done.get();
		done.pause().stop().destroy();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
			if (child.getCallingActivity() != null || shadowOf(child).getResultIntent() != null) {
				shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			}
			parent.restart().resume();
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public Host wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return settle();
	}

	private View root() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return top().getWindow().getDecorView();
	}

	/** Taps the shown view with this text (or content description); a list or grid row gets an item click. */
	public Host tap(String text) {
		View view = find(root(), text, true);
		if (view == null) {
			view = find(root(), text, false);
		}
		if (view == null) {
			throw new AssertionError("nothing to tap with text '" + text + "' in " + texts());
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners() || (v.isClickable() && !(v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)))) {
				v.performClick();
				return settle();
			}
			if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) { // a spinner's shown choice is no row
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return settle();
			}
		}
		view.performClick();
		return settle();
	}

	/** Picks the options-menu item with this title. */
	public Host menu(String title) {
		Activity activity = top();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return settle();
			}
		}
		throw new AssertionError("no menu item '" + title + "'");
	}

	/** Types into the focused field, else into the first shown one. */
	public Host type(String text) {
		View focused = root().findFocus();
		EditText field = focused instanceof EditText ? (EditText) focused : (EditText) findType(root(), EditText.class);
		if (field == null) {
			throw new AssertionError("no field to type into");
		}
		field.setText(text);
		return settle();
	}

	public Host back() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.onBackPressed();
		} else {
			top().onBackPressed();
		}
		return settle();
	}

	/** The texts shown on the screen (dialog included), in layout order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (!stack.isEmpty() && top().getTitle() != null) {
			out.add(top().getTitle().toString());
		}
		collect(top().getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), out);
		}
		return out;
	}

	public void screenshot(File file) throws Exception {
		View decor = root();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static View find(View view, String text, boolean shownOnly) {
		if (shownOnly && !view.isShown()) {
			return null;
		}
		if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
				|| text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, shownOnly);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findType(View view, Class<?> type) {
		if (type.isInstance(view) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findType(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
