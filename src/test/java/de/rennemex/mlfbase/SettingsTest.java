/*
 * Tests of the settings screens and of how stored settings take effect on the next launch.
 * openAdvancedSettings walks from the dashboard menu through the PIN screen; Host.prepare(false,
 * url).launch() starts the app again so kiosk and cache settings can be checked after a restart.
 * start is also used by PushTest to get past the full-screen ad, and waitForPortal reads the
 * portal's log file to see which requests reached it.
 */
package de.rennemex.mlfbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.settings.PinActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.persistance.FilePersister;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Host host;

	@After
	public void close() {
		if (host != null) {
			host.close();
		}
	}

	/** Starts the app and closes the full-screen ad when it shows. */
	static Host start() {
		Host host = Host.start();
		// tap returns the host, so both branches give one to chain on.
		return host.texts().contains("Schließen") ? host.tap("Schließen") : host;
	}

	/** Dashboard menu → settings → five taps on "Erweitert" → PIN screen; a wrong PIN is refused, the right one opens the advanced settings. */
	private Host openAdvancedSettings() {
		host = start().menu("Einstellungen");
		assertTrue(host.top() instanceof SettingsActivity);
		for (int i = 0; i < 5; i++) {
			host.menu("Erweitert");
		}
		assertTrue(host.top() instanceof PinActivity);
		// A wrong PIN keeps the PIN screen and shows the error text; only then is the correct one
		// entered.
		host.type("0000").tap("OK");
		assertTrue(host.top() instanceof PinActivity);
		assertTrue(host.texts().contains("Falsche PIN, bitte erneut eingeben"));
		host.type("1234").tap("OK");
		assertTrue(host.top() instanceof SettingsActivity);
		return host;
	}

	private static boolean fullscreen(Host host) {
		// True when the fullscreen bit is set among the top window's flags.
		return (host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void pinGuardsAdvancedSettingsAndKioskModeShowsTheKioskMenuFullscreenAfterRestart() {
		openAdvancedSettings();
		host.tap("Kiosk-Modus");
		assertTrue(host.texts().contains("Bitte starten Sie die App neu."));
		assertTrue(App.preferences.getBoolean(App.KioskEnabledKey, false));

		// A fresh launch against the same portal shows the kiosk title, tile and fullscreen
		// window.
		host = Host.prepare(false, Host.portal()).launch();
		assertTrue(host.top() instanceof DashboardActivity);
		assertEquals("Mein Markt (Kiosk)", host.top().getTitle().toString());
		assertTrue(host.texts().contains("Filialen"));
		assertTrue(fullscreen(host));
	}

	@Test
	public void storedKioskPreferenceWinsOverTheConfigDefault() {
		Host.start();
		// Rewrites the cached config so its kiosk default is true; the regex allows whitespace
		// after the colon.
		FilePersister.getInstance().writeString("CACHE_CONFIG", FilePersister.getInstance().readString("CACHE_CONFIG")
				.replaceAll("\"KioskModeDefaultValue\":\\s*false", "\"KioskModeDefaultValue\":true"));
		App.preferences.edit().putBoolean(App.KioskEnabledKey, false).commit();
		// The unreachable portal makes this launch start from the rewritten cache, where the
		// stored false beats the config default of true.
		host = Host.prepare(false, "http://127.0.0.1:1/").launch();
		assertEquals("Mein Markt", host.top().getTitle().toString());
		assertFalse(fullscreen(host));

		// With the key removed, the config default applies and kiosk mode is on.
		App.preferences.edit().remove(App.KioskEnabledKey).commit();
		host = Host.prepare(false, "http://127.0.0.1:1/").launch();
		assertEquals("Mein Markt (Kiosk)", host.top().getTitle().toString());
	}

	@Test
	public void analyticsSwitchStopsAndResumesTracking() {
		host = start().menu("Einstellungen");
		Tracker tracker = GoogleAnalytics.getInstance(host.app).getTracker("UA-00000-1");
		host.tap("Google Analytics");
		assertFalse(App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, true));
		// While tracking is off, leaving the screen adds no hits; switching it back on records new
		// ones.
		int hits = tracker.getHits().size();
		host.back();
		assertEquals(hits, tracker.getHits().size());

		host.menu("Einstellungen").tap("Google Analytics");
		assertTrue(App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, false));
		assertTrue(tracker.getHits().size() > hits);
	}

	@Test
	public void cacheSwitchAndRefreshReachThePortalCacheService() throws Exception {
		openAdvancedSettings();
		ListView list = (ListView) host.top().getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		// Scrolls to the end so the lower entries exist as views before they are tapped.
		list.setSelection(list.getCount() - 1);
		host.wait(50).tap("Cache verwenden").tap("Cache aktualisieren");
		waitForPortal("POST /api/refreshconfigcache");
		waitForPortal("POST /api/refresharticlecache");

		// The next launch sends its config request, and the loop waits up to 50 × 100 ms for the
		// dashboard.
		host = Host.prepare(false, Host.portal()).launch();
		waitForPortal("POST /api/config");
		for (int i = 0; i < 50 && !(host.top() instanceof DashboardActivity); i++) {
			host.wait(100);
		}
		assertTrue(host.top() instanceof DashboardActivity);
	}

	@Test
	public void trendKojeIdIsStoredAndAnEmptyEntryClearsIt() {
		openAdvancedSettings();
		ListView list = (ListView) host.top().getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		host.wait(50).tap("Trendkoje").type("4711").tap("OK");
		assertEquals("4711", App.preferences.getString(App.TrendKojeID, null));
		// An empty entry stores an empty string rather than removing the key, and the screen then
		// shows "keine".
		host.tap("Trendkoje").type("").tap("OK");
		assertEquals("", App.preferences.getString(App.TrendKojeID, null));
		assertTrue(host.texts().contains("keine"));
	}

	private static void waitForPortal(String request) throws Exception {
		// Reads the whole log on each try, up to 50 tries 100 ms apart, so about five seconds pass
		// before the AssertionError.
		for (int i = 0; i < 50; i++) {
			if (new String(Files.readAllBytes(Paths.get("target/portal.log"))).contains(request)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("portal got no " + request);
	}
}
