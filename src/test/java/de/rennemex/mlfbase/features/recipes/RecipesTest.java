/*
 * Robolectric tests drive the app through the Host helper from the dashboard into the recipe,
 * recipe-book and meal-of-the-day screens. They check the texts shown, the activity on top and the
 * shopping-list rows stored through the DAO session. start() marks the splash screen as shown and
 * stores the started Host in a static field, so the @After method can close it; open() is start()
 * followed by a tap on a dashboard tile. Several tests call Host.article, Host.dropCache or edit
 * the cached feature data before tapping, to check how the screens handle future dates, null
 * fields or a missing branch cache. The last test calls RecipesHelper.getQuantityFromString
 * directly, with no screen involved.
 */
package de.rennemex.mlfbase.features.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonNull;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayDetailActivity;
import de.rennemex.mlfbase.utility.RecipesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

	/** The app's start (without the full-screen ad) and a tap on a dashboard tile. */
	static Host open(String tile) {
		return start().tap(tile);
	}

	/**
	 * The Host started most recently. It is static because the static helpers set it, and close()
	 * closes it and clears it after each test.
	 */
	static Host last;

	/** Leaves the app at the end of a test, so its timers cannot post into the next one. */
	@After
	public void close() {
		// The field stays null in a test that never calls start(), such as the quantity test.
		if (last != null) last.close();
		last = null;
	}

	static Host start() {
		// The flag is set before Host.start(), so the app starts without the full-screen ad
		// screen.
		App.getInstance().splashScreenAlreadyShown = true;
		return last = Host.start();
	}

	static List<String> shoppingList() {
		List<String> rows = new ArrayList<>();
		// The query has no ordering. Each row is quantity, unit and name joined by single spaces,
		// so an empty unit gives two spaces, as in "2  Eier".
		for (ShoppingListModel m : App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list())
			rows.add(m.getQuantity() + " " + m.getQuantityUnit() + " " + m.getItemName());
		return rows;
	}

	static boolean shows(Host host, String part) {
		// This matches a fragment of any shown text, whereas texts().contains(...) only matches a
		// whole text.
		return host.texts().stream().anyMatch(t -> t.contains(part));
	}

	@Test
	public void recipeShowsPreparationAndIngredientsThatReachTheShoppingList() {
		Host host = open("Rezepte");
		assertTrue(host.top() instanceof RecipesActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Pfannkuchen", "Zubereitung", "Zutaten")));
		assertTrue(shows(host, "In der Pfanne goldbraun backen."));

		host.tap("Zutaten");
		assertTrue(host.texts().containsAll(Arrays.asList("200 g Mehl", "0,5 l Milch", "2-3  Eier", "etwas  Salz")));
		host.tap("+"); // the row of the flour
		assertEquals(Arrays.asList("200 g Mehl"), shoppingList());

		// all ingredients: the flour already on the list is raised by its step, the others are added
		host.menu("Alle Zutaten auf die Einkaufsliste").tap("Ja");
		// The amounts follow getQuantityFromString: "0,5" rounds up to 1, "2-3" gives 2 and
		// "etwas" gives 0. Mehl goes from the 200 already listed to 400.
		assertEquals(Arrays.asList("400 g Mehl", "1 l Milch", "2  Eier", "0  Salz"), shoppingList());
		assertTrue(host.texts().contains("4")); // badge
	}

	@Test
	public void recipeDatedInTheFutureIsNotShown() {
		Host host = start();
		CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
		CacheModel model = dao.queryBuilder().where(CacheModelDao.Properties.FeatureName.eq("Rezepte")).list().get(0);
		// 86400000 ms is one day, so this is tomorrow's date in the day.month.year form used in
		// the cached data.
		String tomorrow = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 86400000L));
		// If the cached value does not contain the replaced date, replace leaves it unchanged and
		// the recipe would still be shown.
		model.setValue(model.getValue().replace("01.01.2024", tomorrow));
		dao.update(model);
		// Removes the active network, so the app sees no connection when the Rezepte screen opens.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		host.tap("Rezepte");
		assertTrue(host.top() instanceof RecipesActivity);
		assertTrue(host.texts().contains("Keine Daten vorhanden"));
		assertFalse(host.texts().contains("Pfannkuchen"));
		// Confirms that the future-dated recipe stays hidden after the activity is paused,
		// stopped, restarted and resumed, not only on first display.
		host.stack.get(host.stack.size() - 1).pause().stop().restart().resume(); // leaving the app and coming back
		assertTrue(host.texts().contains("Keine Daten vorhanden"));
	}

	@Test
	public void groupedRecipeTableOpensARecipe() {
		Host host = open("Rezeptbuch");
		assertTrue(host.texts().containsAll(Arrays.asList("Kartoffelsuppe", "Obstsalat")));
		host.tap("Obstsalat");
		assertTrue(host.top() instanceof GroupedTableRecipeDetailActivity);
		assertTrue(shows(host, "Obst klein schneiden und mischen."));
		host.tap("Zutaten").tap("+");
		assertEquals(Arrays.asList("2  Äpfel"), shoppingList());
	}

	@Test
	public void nullFieldsOfARecipeAreLeftOut() {
		Host host = start();
		// Each call names a module, an article key, a field and a new value. The assertions expect
		// a null preparation step to be left out and a null unit to leave an empty unit in the
		// shopping row.
		Host.article("Rezepte", "R-1", "Preparation2", JsonNull.INSTANCE);
		Host.article("Rezepte", "R-1", "Unit1", JsonNull.INSTANCE);
		Host.article("Rezeptbuch", "G-2", "Unit1", JsonNull.INSTANCE);
		host.tap("Rezepte");
		assertTrue(shows(host, "Mehl, Milch und Eier verrühren."));
		assertFalse(shows(host, "In der Pfanne goldbraun backen."));
		host.tap("Zutaten").tap("+");
		assertEquals(Arrays.asList("200  Mehl"), shoppingList());

		// The shopping list is not cleared between screens, so the apples are added after the
		// flour row from the Rezepte screen.
		host.back().tap("Rezeptbuch").tap("Obstsalat");
		assertTrue(shows(host, "Obst klein schneiden und mischen."));
		host.tap("Zutaten").tap("+");
		assertEquals(Arrays.asList("200  Mehl", "2  Äpfel"), shoppingList());
	}

	@Test
	public void groupedRecipeWithoutTitleIsStillShared() {
		Host host = open("Rezeptbuch").tap("Obstsalat");
		// Plain Java null is passed here, not JsonNull. The share action must still leave the
		// detail screen on top.
		Host.article("Rezeptbuch", "G-2", "Title", null);
		shadowOf(host.top()).clickMenuItem(R.id.action_share);
		// Settling lets work posted by the menu click run before the assertion.
		host.settle();
		assertTrue(host.top() instanceof GroupedTableRecipeDetailActivity);
	}

	@Test
	public void mealOfTheDayMarketDoesNothingWithoutItsBranch() {
		Host host = open("Tagesgericht").tap("Schnitzel mit Pommes");
		// The branch cache is dropped after the detail screen is already open, so only the menu
		// action runs without it.
		Host.dropCache("Branches");
		shadowOf(host.top()).clickMenuItem(R.id.action_market);
		assertTrue(host.top() instanceof MealOfTheDayDetailActivity);
	}

	@Test
	public void mealOfTheDayOpensItsDetailAndItsBranch() {
		Host host = open("Tagesgericht");
		assertTrue(host.texts().containsAll(Arrays.asList("Schnitzel mit Pommes", "Gemüselasagne")));
		host.tap("Schnitzel mit Pommes");
		assertTrue(host.top() instanceof MealOfTheDayDetailActivity);
		assertTrue(shows(host, "7,90 €"));
		// With the branch data present, the same action opens the branch detail, unlike the test
		// that drops the cache.
		host.menu("Zum Markt");
		assertTrue(host.top() instanceof BranchesDetailActivity);
	}

	@Test
	public void quantityIsTheLeadingAmountRoundedUp() {
		// Only the leading amount counts, rounded up: "1 1/2" gives 2, "2-3" gives 2, and text
		// with no leading number gives 0.
		assertEquals(200, RecipesHelper.getQuantityFromString("200"));
		assertEquals(1, RecipesHelper.getQuantityFromString("0,5"));
		assertEquals(2, RecipesHelper.getQuantityFromString("1 1/2"));
		assertEquals(2, RecipesHelper.getQuantityFromString("2-3"));
		assertEquals(0, RecipesHelper.getQuantityFromString("etwas"));
	}
}
