/*
 * Robolectric tests that drive the app from its start through the shared Host helper and check the
 * indexed lexicon and poster lists, their detail screens and the flyer's grid-to-slideshow switch.
 * Each test opens the app through BranchesEventsTest.open or start, and the @After method closes
 * the host that class last recorded, so tests here must open the app through those helpers.
 * Host.article and Host.config change the served article data and module settings before a tile is
 * tapped, which lets one fixture cover the empty, null and chosen-entry cases.
 */
package de.rennemex.mlfbase.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerDetailSlideshowFragment;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerGridFragment;
import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsDetailActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterDetailActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexedListFlyerTest {

	/**
	 * Relies on BranchesEventsTest.last holding this test's host, which is only true when the test
	 * opened the app through that class's helpers.
	 */
	@After
	public void close() {
		BranchesEventsTest.last.close();
	}

	@Test
	public void lexiconShowsEntriesByLetterAndOpensDetail() {
		Host host = BranchesEventsTest.open("Lexikon");
		// Joining the texts with "|" makes the check order-sensitive: each letter header must come
		// directly before its entries, in alphabetical order.
		assertTrue(String.join("|", host.texts()).contains("A|Apfel|Aubergine|B|Banane|Z|Zitrone"));
		SectionIndexer index = (SectionIndexer) ((ListView) host.top().findViewById(R.id.activity_indexedlistdetails_listview)).getAdapter();
		// The letter itself is passed as the section, widened from char to int.
		assertEquals(3, index.getPositionForSection('Z'));
		// No entry starts with C, so the index must report -1 rather than the nearest section.
		assertEquals(-1, index.getPositionForSection('C'));

		host.tap("Aubergine");
		assertTrue(host.top() instanceof IndexListDetailsDetailActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Aubergine", "Nachtschattengewächs, roh nicht genießbar.", "Präsentiert von Ihrem Markt")));
	}

	@Test
	public void lexiconWithChosenEntryInSettingsShowsThatEntry() {
		Host host = BranchesEventsTest.start();
		// The chosen entry id is written to the preferences before the tile is tapped, so the
		// module finds it when it opens.
		App.preferences.edit().putString(App.TrendKojeID, "3003").commit();
		host.tap("Lexikon");
		assertTrue(host.texts().containsAll(Arrays.asList("Banane", "Tropische Frucht, reift nach.")));
		// With an entry chosen, the module shows only that entry and no list, so other names are
		// absent.
		assertFalse(host.texts().contains("Apfel"));
	}

	@Test
	public void chosenEntryLeavesOutEmptyAndNullTextFields() {
		Host host = BranchesEventsTest.start();
		App.preferences.edit().putString(App.TrendKojeID, "3003").commit();
		// A null extra field on the chosen article must not stop its other text fields from
		// showing.
		Host.article("Lexikon", "lex-banane", "Zusatz", JsonNull.INSTANCE);
		host.tap("Lexikon");
		assertTrue(host.texts().contains("Tropische Frucht, reift nach."));
		// An empty DetailsTextFields setting selects no fields, so after reopening only the
		// entry's name remains.
		Host.config("Lexikon", "DetailsTextFields", "");
		// The module is left and opened again so the changed configuration is read by a fresh
		// screen.
		host.back().tap("Lexikon");
		assertTrue(host.texts().contains("Banane"));
		assertFalse(host.texts().contains("Tropische Frucht, reift nach."));
	}

	@Test
	public void posterListOpensPosterImage() {
		Host host = BranchesEventsTest.open("Plakate");
		assertTrue(String.join("|", host.texts()).contains("A|Angebot der Woche|Apfelwochen|S|Sommerfest"));
		// The wait gives the poster image time to load before its drawable is checked.
		host.tap("Sommerfest").wait(500);
		assertTrue(host.top() instanceof IndexListPosterDetailActivity);
		assertNotNull(((TouchImageView) host.top().findViewById(R.id.mainImageView)).getDrawable());
	}

	@Test
	public void emptyNamesGetAnEmptyHeaderLetter() {
		Host host = BranchesEventsTest.start();
		Host.article("Lexikon", "lex-banane", "Begriff", new JsonPrimitive(""));
		Host.article("Plakate", "poster-apfelwochen", "Name", new JsonPrimitive(""));
		host.tap("Lexikon");
		// With Banane's name blanked, the run goes straight from Aubergine to Z: the B header and
		// the entry are gone from it.
		assertTrue(String.join("|", host.texts()).contains("A|Apfel|Aubergine|Z|Zitrone"));
		host.back().tap("Plakate");
		assertTrue(String.join("|", host.texts()).contains("A|Angebot der Woche|S|Sommerfest"));
	}

	@Test
	public void posterOpenedOfflineShowsTheErrorAlsoAfterReturning() {
		Host host = BranchesEventsTest.open("Plakate");
		// A null active network makes the app see itself as offline before the poster is opened.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.tap("Sommerfest");
		assertTrue(host.top() instanceof IndexListPosterDetailActivity);
		// Pausing, stopping, restarting and resuming the top screen imitates leaving the app and
		// coming back; the error must still be shown afterwards.
		host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
		assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("Der Server konnte nicht erreicht werden")));
	}

	@Test
	public void flyerPageTappedInGridOpensInSlideshow() {
		Host host = BranchesEventsTest.open("Prospekt");
		FragmentActivity flyer = (FragmentActivity) host.top();
		GridView grid = (GridView) flyer.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// The image of the second cell (index 1) is clicked, so the slideshow must open on page 1.
		grid.getChildAt(1).findViewById(R.id.image).performClick();
		// Lets the pending fragment transaction run before the fragment manager is queried.
		host.settle();
		assertTrue(flyer.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FlyerDetailSlideshowFragment);
		assertEquals(1, ((ViewPager) flyer.findViewById(R.id.pager)).getCurrentItem());
		// Back pops the slideshow fragment inside the same activity and brings the grid fragment
		// back.
		host.back();
		assertTrue(flyer.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FlyerGridFragment);
	}
}
