/*
 * Robolectric tests for the offers screen, driven through Host: each test opens it from the
 * dashboard tile, acts on list rows found by their title, and checks the shopping list table and
 * the static badge counter of OffersActivity. row searches only the laid-out children of the list,
 * while shown asks the adapter for every position, so it also sees positions out of view. All
 * tests read and write the shopping list through the App singleton's DAO session, so entries
 * inserted or deleted there show on the next click or rebind.
 */
package de.rennemex.mlfbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;

import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	private static Host openOffers() {
		// Set on the App singleton before Host.start, so the flag is in place while the app
		// starts; the assertion below holds only if one tap on the tile lands on OffersActivity.
		App.getInstance().splashScreenAlreadyShown = true;
		Host host = Host.start();
		host.tap("Angebote");
		assertTrue(host.top() instanceof OffersActivity);
		return host;
	}

	private static View row(Host host, String title) {
		// The ListView is the first child of the offersListView container. Only rows laid out as
		// children are searched, so a title outside the visible part ends in the AssertionError
		// below.
		ListView list = (ListView) ((ViewGroup) host.top().findViewById(R.id.offersListView)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txtBigTitle);
			if (t != null && title.contentEquals(t.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static List<ShoppingListModel> entries() {
		return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
	}

	/** Section headers and offer titles in list order. */
	private static List<String> shown(Host host) {
		ListView list = (ListView) ((ViewGroup) host.top().findViewById(R.id.offersListView)).getChildAt(0);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView asks the adapter for a new view per position rather than a
			// recycled one.
			View v = list.getAdapter().getView(i, null, list);
			// Texts are taken in this id order and only for ids the view has, so one position can
			// add more than one entry.
			for (int id : new int[]{android.R.id.text1, android.R.id.text2, R.id.txtBigTitle}) {
				if (v.findViewById(id) != null) {
					shown.add(((TextView) v.findViewById(id)).getText().toString());
				}
			}
		}
		return shown;
	}

	@Test
	public void offersShowCurrentOffersGroupedAndPlusMinusChangeShoppingListAndBadge() {
		Host host = openOffers();
		// Gruppen nach Sortierstufe, abgelaufene und künftige Angebote fehlen
		assertEquals(Arrays.asList("Obst & Gemüse", "Obst", "Elstar Äpfel", "Bananen", "Gemüse", "Rispentomaten",
				"Molkerei", "Käse", "Gouda jung", "Milch", "Frische Vollmilch", "Naturjoghurt"), shown(host));
		assertEquals(View.GONE, OffersActivity.badgeCounter.getVisibility());

		// Looked up again before each click; two clicks on one offer raise a single entry to
		// quantity 2 instead of adding a second entry.
		row(host, "Bananen").findViewById(R.id.offerItemRowPlusBtn).performClick();
		row(host, "Bananen").findViewById(R.id.offerItemRowPlusBtn).performClick();
		ShoppingListModel entry = entries().get(0);
		// The stored guid joins the offer's article id and its title with "###".
		assertEquals("ang-banane###Bananen", entry.getArticleGuid());
		assertEquals("Offers", entry.getOrigin());
		assertEquals(2, entry.getQuantity().intValue());
		assertEquals("2", ((TextView) row(host, "Bananen").findViewById(R.id.offerItemRowCounterText)).getText().toString());
		// The badge counts entries, not quantities: one entry of quantity 2 gives "1".
		assertEquals("1", OffersActivity.badgeCounter.getText().toString());
		assertEquals(View.VISIBLE, OffersActivity.badgeCounter.getVisibility());

		// Minus lowers the quantity by one; at quantity 1 it deletes the entry, after which the
		// badge hides again.
		row(host, "Bananen").findViewById(R.id.offerItemRowMinusTxt).performClick();
		assertEquals(1, entries().get(0).getQuantity().intValue());
		row(host, "Bananen").findViewById(R.id.offerItemRowMinusTxt).performClick();
		assertTrue(entries().isEmpty());
		assertEquals(View.GONE, OffersActivity.badgeCounter.getVisibility());
	}

	@Test
	public void equalGroupNamesOfTwoAreasKeepTheirOwnSections() {
		Host host = openOffers();
		// "Milch" in beiden Bereichen, jeweils als zweite Gruppe
		Host.article("Angebote", "ang-tomate", "Gruppe", new JsonPrimitive("Milch"));
		host.back().tap("Angebote");
		assertEquals(Arrays.asList("Obst & Gemüse", "Obst", "Elstar Äpfel", "Bananen", "Milch", "Rispentomaten",
				"Molkerei", "Käse", "Gouda jung", "Milch", "Frische Vollmilch", "Naturjoghurt"), shown(host));
		// der neue Bereich beginnt mit der Gruppe, mit der der vorige endet
		Host.article("Angebote", "ang-kaese", "Gruppe", new JsonPrimitive("Milch"));
		host.back().tap("Angebote");
		assertEquals(Arrays.asList("Obst & Gemüse", "Obst", "Elstar Äpfel", "Bananen", "Milch", "Rispentomaten",
				"Molkerei", "Milch", "Gouda jung", "Frische Vollmilch", "Naturjoghurt"), shown(host));
	}

	@Test
	public void minusOnAnOfferRemovedMeanwhileFromTheShoppingListHidesItsCounter() {
		Host host = openOffers();
		row(host, "Bananen").findViewById(R.id.offerItemRowPlusBtn).performClick();
		// The entry is deleted outside the screen after one plus; the minus click then finds
		// nothing to lower, hides the counter and creates no entry again.
		App.getInstance().getDaoSession().getShoppingListModelDao().deleteAll();
		row(host, "Bananen").findViewById(R.id.offerItemRowMinusTxt).performClick();
		assertEquals(View.GONE, row(host, "Bananen").findViewById(R.id.offerItemRowCounterBox).getVisibility());
		assertTrue(entries().isEmpty());
	}

	@Test
	public void offerOpensDetailWhichAddsItWithOriginOffers() {
		Host host = openOffers();
		// Tapping the title opens the detail; its add button stores the entry with origin "Offers"
		// and module "Angebote".
		host.tap("Elstar Äpfel");
		assertTrue(host.top() instanceof ArticleDetailActivity);
		assertTrue(host.texts().contains("Elstar Äpfel"));
		host.tap("Auf die Einkaufsliste");
		ShoppingListModel entry = entries().get(0);
		assertEquals("ang-apfel###Elstar Äpfel", entry.getArticleGuid());
		assertEquals("Offers", entry.getOrigin());
		assertEquals("Angebote", entry.getFromModule());
		host.back();
		// zurück in den Angeboten zeigen Zeile und Badge den neuen Eintrag
		assertEquals("1", ((TextView) row(host, "Elstar Äpfel").findViewById(R.id.offerItemRowCounterText)).getText().toString());
		assertEquals(View.VISIBLE, row(host, "Elstar Äpfel").findViewById(R.id.offerItemRowCounterBox).getVisibility());
		assertEquals(View.VISIBLE, OffersActivity.badgeCounter.getVisibility());
	}

	@Test
	public void recycledRowRestartsCounterAndBadgeCountsRowsOfAllOrigins() {
		Host host = openOffers();
		// An entry from another origin, present before any offer is added; it counts toward the
		// badge but belongs to no offer row.
		ShoppingListModel flour = new ShoppingListModel();
		flour.setItemName("Mehl");
		flour.setOrigin("Recipes");
		flour.setQuantity(1);
		flour.setQuantityStep(1);
		flour.setCellMode(1);
		App.getInstance().getDaoSession().getShoppingListModelDao().insert(flour);
		ListView list = (ListView) ((ViewGroup) host.top().findViewById(R.id.offersListView)).getChildAt(0);
		View view = row(host, "Bananen");
		view.findViewById(R.id.offerItemRowPlusBtn).performClick();
		view.findViewById(R.id.offerItemRowPlusBtn).performClick();

		// die Zeile wird für die Tomaten (ohne Eintrag) wiederverwendet: der Zähler beginnt bei 1
		list.getAdapter().getView(4, view, list);
		view.findViewById(R.id.offerItemRowPlusBtn).performClick();
		assertEquals("1", ((TextView) view.findViewById(R.id.offerItemRowCounterText)).getText().toString());
		assertEquals("3", OffersActivity.badgeCounter.getText().toString());

		// nach dem letzten Angebot bleibt die Badge für den Rezept-Eintrag sichtbar
		view.findViewById(R.id.offerItemRowMinusTxt).performClick();
		// After the tomato entry is removed, the view is rebound to the Bananen position and two
		// minus clicks take its quantity from 2 to 0.
		list.getAdapter().getView(2, view, list);
		view.findViewById(R.id.offerItemRowMinusTxt).performClick();
		view.findViewById(R.id.offerItemRowMinusTxt).performClick();
		// Only the flour entry is left, and the badge still shows it.
		assertEquals(1, entries().size());
		assertEquals("1", OffersActivity.badgeCounter.getText().toString());
		assertEquals(View.VISIBLE, OffersActivity.badgeCounter.getVisibility());
	}

	@Test
	public void shoppingListRowOfAnOfferOpensDetailWithoutAddButton() {
		Host host = openOffers();
		row(host, "Bananen").findViewById(R.id.offerItemRowPlusBtn).performClick();
		host.menu("Einkaufsliste");
		assertTrue(host.top() instanceof ShoppingListActivity);
		ListView list = (ListView) host.top().findViewById(R.id.listView);
		// The shopping list row opens the offer's detail through its drag_handle; settle lets that
		// activity start.
		list.getChildAt(0).findViewById(R.id.drag_handle).performClick();
		host.settle();
		assertTrue(host.top() instanceof ArticleDetailActivity);
		assertTrue(host.texts().contains("Bananen"));
		assertFalse(host.texts().contains("Auf die Einkaufsliste"));
	}
}
