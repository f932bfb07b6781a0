/*
 * Tests of the startup path from the splash screen: a normal start to the dashboard and, with an
 * unreachable portal, the retry dialog and its buttons, a reload on a connectivity broadcast, a
 * config load while the splash is paused, and a start from cache. Several tests switch
 * App.PortalUrl to the running portal midway, so the next attempt succeeds.
 */
package de.rennemex.mlfbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.service.PEInitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Port 1 on the local host, which the tests expect to fail so that loading stays on the splash
	 * screen.
	 */
	private static final String UNREACHABLE = "http://127.0.0.1:1/";

	@Test
	public void splashOpensDashboardWithConfiguredTilesAndLoadsModuleData() {
		Host host = Host.start();
		assertTrue(host.top() instanceof DashboardActivity);
		assertEquals("Mein Markt", host.top().getTitle().toString());
		GridView page = (GridView) host.top().findViewById(R.id.fragment_dashboard_page_page);
		// The first dashboard page holds nine tiles, the first being "Angebote"; a normal start
		// also fills the cache table.
		assertEquals(9, page.getAdapter().getCount());
		assertEquals("Angebote", ((TextView) page.getChildAt(0).findViewById(R.id.tag)).getText().toString());
		assertTrue(App.getInstance().getDaoSession().getCacheModelDao().count() > 0);
	}

	@Test
	public void unreachableServerWithoutCacheOffersRetryAfterFiveSeconds() {
		Host host = Host.prepare(false, UNREACHABLE).launch();
		assertTrue(host.top() instanceof SplashScreenActivity);
		// Half a second more than the five seconds after which the retry dialog shows.
		host.wait(5500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("Der Server konnte nicht erreicht werden")));
		assertTrue(host.texts().contains("Abbrechen"));
		// The address changes before the retry, so the retry reaches the portal.
		App.PortalUrl = Host.portal();
		host.tap("Erneut versuchen");
		assertTrue(host.top() instanceof DashboardActivity);
	}

	@Test
	public void splashLoadsAgainWhenTheConnectionComesBack() {
		Host host = Host.prepare(false, UNREACHABLE).launch();
		assertTrue(host.top() instanceof SplashScreenActivity);
		App.PortalUrl = Host.portal();
		// A connectivity broadcast alone starts a new load.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
		assertTrue(host.top() instanceof DashboardActivity);
	}

	@Test
	public void retryDialogClosedWithBackComesAgainOnTheNextFailure() {
		Host host = Host.prepare(false, UNREACHABLE).launch().wait(5500);
		// Back closes the dialog; a later failure, started by the broadcast, brings it back after
		// another 5.5 s.
		host.back();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
		host.wait(5500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(host.texts().contains("Erneut versuchen"));
	}

	@Test
	public void configLoadedWhileTheSplashIsPausedStillOpensTheDashboard() {
		Host host = Host.prepare(false, UNREACHABLE).launch();
		// The splash is paused before the init service is started by hand with its action, and the
		// dashboard still opens.
		host.stack.get(0).pause();
		App.PortalUrl = Host.portal();
		host.app.startService(new Intent(host.app, PEInitService.class).setAction("de.rennemex.actions.ACTION_INITAPP"));
		host.settle();
		assertTrue(host.top() instanceof DashboardActivity);
	}

	@Test
	public void cancelInRetryDialogClosesTheApp() {
		Host host = Host.prepare(false, UNREACHABLE).launch().wait(5500);
		host.tap("Abbrechen");
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void unreachableServerWithCacheOpensDashboardFromCache() {
		// A first start against the portal fills the cache that the unreachable launch then uses.
		Host.start();
		Host host = Host.prepare(false, UNREACHABLE).launch();
		assertTrue(host.top() instanceof DashboardActivity);
		assertEquals("Mein Markt", host.top().getTitle().toString());
	}
}
