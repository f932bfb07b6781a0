package de.rennemex.mlfbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.features.branches.BranchesActivity;
import de.rennemex.mlfbase.features.dashboard.fragments.WhatsNewSplashFragment;
import de.rennemex.mlfbase.features.flyer.FlyerActivity;
import de.rennemex.mlfbase.features.imprint.ImpressumActivity;
import de.rennemex.mlfbase.features.settings.PinActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.features.submenu.SubMenuActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.persistance.FilePersister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DashTest {

	@Before
	public void freshAd() {
		// Without this reset, a test that asserts on the instance, such as the already-marked one
		// expecting null, could see the ad of an earlier test.
		WhatsNewSplashFragment.instance = null;
	}

	/** Starts and closes the ad, which shows once its image has loaded (off the main thread). */
	private static Host startWithoutAd() {
		return adShown(Host.start()).tap("Schließen");
	}

	private static Host adShown(Host host) {
		// Polls up to 200 times with 50 ms sleeps, about ten seconds, settling the host after each
		// sleep. It returns the host even when the close button never shows, and a following tap
		// then fails with an AssertionError.
		for (int i = 0; i < 200 && !host.texts().contains("Schließen"); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			host.settle();
		}
		return host;
	}

	@Test
	public void tilesArePagedAndATileOpensItsNestedSubMenu() {
		Host host = startWithoutAd();
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.viewpager);
		// 20 tiles at 3x3: 9 + 9 + 2
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.indicator).getVisibility());
		pager.setCurrentItem(2);
		host.settle();
		// Index 2 is the third page; the GridView holding its 2 remaining tiles is the grandparent
		// of the tile tagged Settings.
		assertEquals(2, ((GridView) pager.findViewWithTag("Settings").getParent().getParent()).getCount());
		pager.setCurrentItem(1);
		// Settling after the page change lets the second page show before Mehr is looked up.
		host.settle().tap("Mehr");
		assertTrue(host.top() instanceof SubMenuActivity);
		assertEquals("Mehr", host.top().getTitle().toString());
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Lexikon", "Service")));
		host.tap("Service");
		assertEquals("Service", host.top().getTitle().toString());
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Filialen", "Prospekt")));
		host.tap("Filialen");
		assertTrue(host.top() instanceof BranchesActivity);
	}

	@Test
	public void tableDesignStaysAfterConnectivityChangeAndReloadWithoutHiddenWebApp() {
		// Prepared without launching, so the kiosk preference is stored before the app first
		// starts.
		Host host = Host.prepare(true, Host.portal());
		App.preferences.edit().putBoolean(App.KioskEnabledKey, true).commit();
		host.launch();
		assertEquals("Mein Markt (Kiosk)", host.top().getTitle().toString());
		ListView table = (ListView) host.top().findViewById(R.id.fragment_navigation_table_listview);
		assertEquals(4, table.getAdapter().getCount());
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Angebote", "Filialen", "Prospekt", "Einstellungen")));

		// A connectivity change must not switch the kiosk table to the paged dashboard, which the
		// missing page view below confirms.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
		assertNull(host.top().findViewById(R.id.fragment_dashboard_page_page));

		// Rewrites the cached config to list a fifth, web-app entry that is marked invisible, then
		// posts the reload event. The table must still have the same four rows and no Gewinnspiel.
		JsonObject config = JsonParser.parseString(FilePersister.getInstance().readString("CACHE_CONFIG")).getAsJsonObject();
		config.getAsJsonObject("Kiosk").addProperty("MainMenuFeatureTypes", "Offers,Branches,Flyer,WebApp,Settings");
		config.getAsJsonObject("Kiosk").addProperty("MainMenuFeatures", "Angebote,Filialen,Prospekt,Gewinnspiel,Settings");
		config.getAsJsonObject("Gewinnspiel").addProperty("Visible", false);
		FilePersister.getInstance().writeString("CACHE_CONFIG", config.toString());
		BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));
		host.settle();
		assertNull(host.top().findViewById(R.id.fragment_dashboard_page_page));
		table = (ListView) host.top().findViewById(R.id.fragment_navigation_table_listview);
		assertEquals(4, table.getAdapter().getCount());
		assertFalse(host.texts().contains("Gewinnspiel"));

		host.tap("Filialen");
		assertTrue(host.top() instanceof BranchesActivity);
		// In kiosk mode the Einstellungen menu item leads to the PIN screen, unlike the settings
		// screen reached in the options menu test.
		host.back().menu("Einstellungen");
		assertTrue(host.top() instanceof PinActivity);
	}

	@Test
	public void bannerShowsOnlyValidArticlesAndOpensTheTarget() {
		Host host = startWithoutAd();
		ViewFlipper flipper = (ViewFlipper) host.top().findViewById(R.id.fragment_whatsnew_viewflipper);
		// One child, together with the missing expired text, shows that only the valid article
		// made it into the banner.
		assertEquals(1, flipper.getChildCount());
		assertTrue(host.texts().contains("Neuer Prospekt ist da"));
		assertFalse(host.texts().contains("Abgelaufene Aktion"));
		host.tap("Neuer Prospekt ist da");
		assertTrue(host.top() instanceof FlyerActivity);
	}

	@Test
	public void adShowsItsArticleRecordsDoNotShowAndCloses() {
		Host host = adShown(Host.start());
		assertTrue(WhatsNewSplashFragment.instance.getImageUrlForSplashScreen().contains("guid=wn-splash"));
		host.tap("Nicht mehr anzeigen");
		// The do-not-show tap stores the article key wn-s1 in the WhatsNew preferences, the same
		// record the already-marked test writes before launch.
		assertTrue(host.app.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).contains("wn-s1"));
		host.tap("Schließen");
		assertFalse(host.texts().contains("Nicht mehr anzeigen"));
	}

	@Test
	public void adClosedWithBackBeforeItsTimeEndsStaysClosed() {
		Host host = adShown(Host.start()).back();
		assertFalse(host.texts().contains("Nicht mehr anzeigen"));
		// Advances the main looper by six seconds of virtual time and settles, then checks that
		// the dashboard title still shows.
		host.wait(6000);
		assertTrue(host.texts().contains("Mein Markt"));
	}

	@Test
	public void adAlreadyMarkedIsNotShown() {
		Host host = Host.prepare(true, Host.portal());
		host.app.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).edit().putString("wn-s1", "wn-s1").commit();
		host.launch();
		// the ad is picked (and its image requested) only for an unmarked article
		assertNull(WhatsNewSplashFragment.instance);
	}

	@Test
	public void optionsMenuSendsMailsAndOpensImprintAndSettings() {
		Host host = startWithoutAd();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent share = choose(host, "Weiterempfehlen").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Die App von Mein Markt", share.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent mail = choose(host, "Kontakt").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"info@mein-markt.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		host.menu("Impressum");
		assertTrue(host.top() instanceof ImpressumActivity);
		assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("Mein Markt GmbH")));
		host.back().menu("Einstellungen");
		assertTrue(host.top() instanceof SettingsActivity);
	}

	/** Picks the menu item and returns the chooser it starts (the host would drop it as outside the app). */
	private static Intent choose(Host host, String title) {
		// Unlike Host.menu, this calls onOptionsItemSelected and does not settle, which leaves the
		// chooser start queued for the read below.
		RoboMenu menu = new RoboMenu(host.top());
		host.top().onCreateOptionsMenu(menu);
		host.top().onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				host.top().onOptionsItemSelected(item);
			}
		}
		// Takes the first activity start recorded by the shadow application; the assertion below
		// fails when it is not a chooser.
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	@Test
	public void bottomImageOpensTheWebAppPage() {
		Host host = startWithoutAd();
		host.top().findViewById(R.id.dashboard_imageview_additionalimage).performClick();
		host.settle();
		assertTrue(host.top() instanceof WebAppActivity);
		assertEquals("Gewinnspiel", host.top().getTitle().toString());
		WebView web = (WebView) host.top().findViewById(R.id.webview);
		assertEquals(Host.portal() + "pages/gewinnspiel.html", shadowOf(web).getLastLoadedUrl());
	}
}
