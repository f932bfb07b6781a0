package de.rennemex.mlfbase.features.recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.Host;
import de.rennemex.mlfbase.ShoppingListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

	static Host open(String tile) {
		Host host = Host.start();
		if (host.texts().contains("Schließen")) host.tap("Schließen");
		return host.tap(tile);
	}

	static List<String> shoppingList() {
		List<String> rows = new ArrayList<>();
		for (ShoppingListModel m : App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list()) {
			rows.add(m.getQuantity() + "|" + m.getQuantityUnit() + "|" + m.getItemName());
		}
		return rows;
	}

	@Test
	public void recipeShowsPreparationAndIngredientsWhichReachTheShoppingList() {
		Host host = open("Rezepte");
		System.out.println("T1 " + host.top() + host.texts());
		host.tap("Zutaten");
		System.out.println("T2 " + host.texts());
		host.tap("+");
		System.out.println("T3 " + shoppingList());
		host.tap("+");
		System.out.println("T4 " + shoppingList());
		host.menu("Alle Zutaten auf die Einkaufsliste");
		System.out.println("T5 " + host.texts());
		host.tap("Ja");
		System.out.println("T6 " + shoppingList() + host.texts());
	}
}
