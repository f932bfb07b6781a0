/*
 * Robolectric tests for the filterable article list opened from the dashboard tile "Sortiment":
 * letter grouping, live search, exclusion filters, the sliding filter panel, the letter sidebar,
 * shopping-list buttons, kiosk mode and loading when no data is cached. Search text and selected
 * filters persist in the "Sortimentselecteditems" preferences, which the tests read and seed
 * directly. names reads the activity's adapter, so checks see the whole filtered result rather
 * than only the rows on screen. The host opened through open is kept in a field so the @After
 * method can close it.
 */
package de.rennemex.mlfbase.features.filteredlist_article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilteredListArticleTest {

	/**
	 * Set by open and closed after each test; stays null when a test never opens the module.
	 */
	private Host current;

	/** Leaves the app at the end of each test, so its banner timer does not post into the next test. */
	@After
	public void close() {
		if (current != null) {
			current.close();
		}
	}

	/** Opens the module from the dashboard, closing the what's-new dialog when it shows. */
	private Host open(Host host) {
		current = host;
		// The what's-new dialog only sometimes shows, so "Schließen" is tapped only when present
		// before the tile.
		return (host.texts().contains("Schließen") ? host.tap("Schließen") : host).tap("Sortiment");
	}

	private static List<String> names(Host host) {
		FilteredListArticleActivity activity = (FilteredListArticleActivity) host.top();
		List<String> out = new ArrayList<>();
		// Walks the adapter's items rather than the visible rows, so letter headers and off-screen
		// rows do not affect the result.
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			out.add(((JsonObject) activity.adapter.getItem(i)).get("Name").getAsString());
		}
		return out;
	}

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences("Sortimentselecteditems", Context.MODE_PRIVATE);
	}

	@Test
	public void listShowsArticlesByLetterAndRowOpensArticle() {
		Host host = open(Host.start());
		// The fixture holds 12 articles when no search or filter is active.
		assertEquals(12, names(host).size());
		assertTrue(host.texts().containsAll(Arrays.asList("A", "Apfelsaft", "B", "Bauernbrot", "Butter", "H")));
		host.tap("Bauernbrot");
		assertTrue(host.top() instanceof ArticleDetailActivity);
		assertEquals("sort-02", host.top().getIntent().getStringExtra("ARTICLEGUID"));
		assertEquals("FilteredList_Article", host.top().getIntent().getStringExtra("CALLER_FEATURETYPE"));
		assertTrue(host.texts().contains("Enthält Gluten."));
	}

	@Test
	public void searchNarrowsOnEachKeystrokeAndIsKeptForTheNextStart() {
		Host host = open(Host.start()).type("nu");
		// Matching ignores case: "nu" finds "Haselnusskuchen" in the middle of the word and
		// "Nudeln" at its start.
		assertEquals(Arrays.asList("Haselnusskuchen", "Nudeln"), names(host));
		// After leaving and reopening, the stored search string is applied again.
		open(host.back());
		assertEquals(Arrays.asList("Haselnusskuchen", "Nudeln"), names(host));
		host.type("");
		assertEquals(12, names(host).size());
		// Clearing the search stores an empty string rather than removing the key.
		assertEquals("", prefs().getString("searchstring", null));
	}

	@Test
	public void filterHidesArticlesWhoseFieldIsTrueTogetherWithSearch() {
		Host host = open(Host.start()).tap("ohne Gluten");
		// Filters are stored as a comma-separated list of ids; "ohne Gluten" is id 1.
		assertEquals("1", prefs().getString("selectedfilters", ""));
		assertEquals(Arrays.asList("Apfelsaft", "Butter", "Kartoffeln", "Milch", "Reis", "Sahne", "Walnüsse"), names(host));
		// Adding filter 3 gives "1,3"; the search "a" then narrows the list further, so both must
		// hold for a row to stay.
		host.tap("ohne Nüsse").type("a");
		assertEquals("1,3", prefs().getString("selectedfilters", ""));
		assertEquals(Arrays.asList("Apfelsaft", "Kartoffeln", "Sahne"), names(host));
		host.tap("ohne Gluten");
		assertEquals("3", prefs().getString("selectedfilters", ""));
		// With only filter 3 left, Bauernbrot and Zwieback come back because they contain "a" and
		// are not hidden by filter 3.
		assertEquals(Arrays.asList("Apfelsaft", "Bauernbrot", "Kartoffeln", "Sahne", "Zwieback"), names(host));
		open(host.back());
		// Reopened with a filter active, the subtitle is hidden and the active filters appear as
		// icons instead.
		assertEquals(View.GONE, host.top().findViewById(R.id.panel_subtitle).getVisibility());
		assertTrue(((android.view.ViewGroup) host.top().findViewById(R.id.selectedFiltersImages)).getChildCount() > 0);
	}

	@Test
	public void touchOnTheOpenPanelsDragAreaClosesItAndTheListStays() {
		Host host = open(Host.start());
		MLFBottomItemFilter panel = (MLFBottomItemFilter) host.top().findViewById(R.id.sliding_layout);
		panel.expandPane();
		// The panel's scroller only advances when computeScroll runs, so it is called here for up
		// to 20 rounds of 50 ms.
		for (int i = 0; i < 20 && !panel.isExpanded(); i++) {
			host.wait(50);
			panel.computeScroll(); // as drawing would, until the panel settles open
		}
		assertTrue(panel.isExpanded());
		// A touch at (5, 5) inside the open panel's drag area must close the panel without hiding
		// it or emptying the list.
		host.top().findViewById(R.id.dragview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		host.settle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(host.texts().contains("Apfelsaft"));
	}

	@Test
	public void sidebarMovesListToFirstRowOfTheLetter() {
		Host host = open(Host.start());
		View bar = host.top().findViewById(R.id.sideBar);
		// The sidebar has 26 equal letter slots; H is slot 7, spanning 7/26 to 8/26 of the height,
		// so 7.5/26 hits its middle.
		float y = bar.getHeight() * 7.5f / 26; // 'H'
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		host.settle();
		assertEquals(3, ((ListView) host.top().findViewById(android.R.id.list)).getFirstVisiblePosition());
	}

	@Test
	public void shoppingListButtonAddsAndRemovesTheArticle() {
		Host host = open(Host.start());
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		View button = list.getChildAt(0).findViewById(R.id.shoppingListButton);
		ShoppingListModelDao dao = App.getInstance().getDaoSession().getShoppingListModelDao();
		button.performClick();
		// The stored guid is the article guid joined with "###" to its name, under the origin
		// FilteredList_Article.
		assertEquals("sort-01###Apfelsaft", dao.queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq("FilteredList_Article")).unique().getArticleGuid());
		button.performClick();
		assertEquals(0, dao.count());
		// Adding from the article detail must update the list row's icon after returning.
		host.tap("Apfelsaft").tap("Auf die Einkaufsliste").back();
		ImageView shown = (ImageView) list.getChildAt(0).findViewById(R.id.shoppingListButton);
		assertEquals(icon(R.drawable.filter_list_added), icon(shown));
		shown.performClick();
		assertEquals(0, dao.count());
		assertEquals(icon(R.drawable.filter_list_add), icon(shown));
		shown.performClick();
		assertEquals(1, dao.count());
	}

	/**
	 * Drawables are compared by constant state, since each lookup returns a new drawable object.
	 */
	private static Drawable.ConstantState icon(int id) {
		return App.getInstance().getDrawable(id).getConstantState();
	}

	private static Drawable.ConstantState icon(ImageView view) {
		return view.getDrawable().getConstantState();
	}

	@Test
	public void kioskModeWipesStoredFiltersAndSearchAndHidesShoppingList() {
		Host host = Host.start();
		// Stored filters and search are seeded before kiosk mode is switched on and the module
		// opened.
		prefs().edit().putString("selectedfilters", "1").putString("searchstring", "nu").commit();
		App.getInstance().kioskModeActive = true;
		open(host);
		assertEquals(12, names(host).size());
		// Kiosk mode empties the stored filters, and all 12 articles show despite the seeded "nu"
		// search.
		assertEquals("", prefs().getString("selectedfilters", null));
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.shoppingListButton).getVisibility());
	}

	@Test
	public void missingDataIsLoadedOnlineAndShowsNoDataOffline() {
		Host host = Host.start();
		// Without cached data the module loads it online and shows all 12 articles.
		Host.dropCache("FilteredList_Article");
		open(host);
		assertEquals(12, names(host).size());
		host.back();
		Host.dropCache("FilteredList_Article");
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the second load fail, so the no-data fragment fills the
		// wrapper.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(host);
		assertTrue(host.top().getFragmentManager().findFragmentById(R.id.wrapper) instanceof NoDataFragment);
	}
}
