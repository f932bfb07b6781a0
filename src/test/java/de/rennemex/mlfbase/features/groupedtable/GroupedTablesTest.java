/*
 * Robolectric tests for three modules built on grouped tables: "Apps" lists articles with a
 * package and opens a store page, "Ratgeber" opens detail articles with image caption and sponsor,
 * and "Links" opens pages in a web view. The static last field keeps the host started by open so
 * the @After method can close it even when a test fails. clickRow clicks a list row directly and
 * takes the started intent from the application shadow, which lets the tests inspect store links
 * without opening them.
 */
package de.rennemex.mlfbase.features.groupedtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.web.GroupedTableWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupedTablesTest {

	static Host last;

	/** Leaves the app at the end of a test, so its timers cannot post into the next one. */
	@After
	public void close() {
		if (last != null) last.close();
		last = null;
	}

	static Host open(String tile) {
		App.getInstance().splashScreenAlreadyShown = true;
		return (last = Host.start()).tap(tile);
	}

	/** Taps a row of the list without letting the host consume the intent it starts. */
	static Intent clickRow(Host host, int row) {
		((ListView) host.top().findViewById(R.id.activity_groupedtabledetails_listview)).getChildAt(row).performClick();
		// Returns the next intent recorded by the application shadow, or null when none was
		// started.
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void appsListOnlyArticlesWithAPackageAndOpenTheStore() {
		Host host = open("Apps");
		assertTrue(host.texts().containsAll(Arrays.asList("Mein Markt Bonus", "Mein Markt Lieferdienst")));
		assertFalse(host.texts().contains("Noch in Arbeit")); // blank package
		assertFalse(host.texts().contains("Nur für iPhone")); // no package
		// The first app row opens its package through the market: scheme.
		assertEquals("market://details?id=de.meinmarkt.bonus", clickRow(host, 0).getDataString());
	}

	@Test
	public void appWithoutStoreAppOpensTheWebStore() {
		Host host = open("Apps");
		// With activity checks on, only intents that resolve can be started; only the web address
		// gets a resolving activity here, so the app must fall back to the web store link.
		shadowOf(host.app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		String web = "http://play.google.com/store/apps/details?id=de.meinmarkt.lieferdienst";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		assertEquals(web, clickRow(host, 1).getDataString());
	}

	@Test
	public void detailsListOpensTheChosenArticleWithImageCaptionAndSponsor() {
		Host host = open("Ratgeber");
		assertTrue(host.texts().containsAll(Arrays.asList("Richtig lagern", "Weinbegleitung")));
		host.tap("Weinbegleitung");
		assertTrue(host.top() instanceof GroupedTableDetailsDetailActivity);
		// Polls up to 50 times at 100 ms until the image caption has loaded.
		for (int i = 0; i < 50 && !host.texts().contains("Weinregal"); i++)
			host.wait(100);
		assertTrue(host.texts().containsAll(Arrays.asList("Weinbegleitung", "Weinregal", "Präsentiert von Mein Markt")));
		assertTrue(host.texts().stream().anyMatch(t -> t.contains("Welcher Wein passt wozu?")));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.imageSponsorIcon).getVisibility());
	}

	@Test
	public void detailTextOfASingleMissingFieldIsEmpty() {
		Host host = open("Ratgeber");
		// "Fazit" names a field this article lacks, so its detail text must be empty and the
		// storage tip from other fields must not show.
		Host.config("Ratgeber", "DetailsTextFields", "Fazit");
		host.tap("Richtig lagern");
		assertTrue(host.top() instanceof GroupedTableDetailsDetailActivity);
		assertFalse(host.texts().stream().anyMatch(t -> t.contains("Äpfel getrennt lagern.")));
	}

	@Test
	public void linksOpenTheirPageInTheWebViewAndBackReturnsToTheList() {
		Host host = open("Links");
		assertTrue(host.texts().containsAll(Arrays.asList("Unsere Homepage", "Jobs bei Mein Markt")));
		assertFalse(host.texts().contains("Ohne Adresse")); // no URL
		host.tap("Jobs bei Mein Markt");
		WebView web = (WebView) host.top().findViewById(R.id.webview);
		assertTrue(web.isShown());
		// The tapped link's address must be the last one loaded into the web view.
		assertEquals("http://mein-markt.example/jobs", shadowOf(web).getLastLoadedUrl());
		// Back first leaves the page: the same activity stays on top, the web view hides and the
		// link list shows again.
		host.back();
		assertTrue(host.top() instanceof GroupedTableWebActivity);
		assertFalse(web.isShown());
		assertTrue(host.texts().contains("Unsere Homepage"));
	}
}
