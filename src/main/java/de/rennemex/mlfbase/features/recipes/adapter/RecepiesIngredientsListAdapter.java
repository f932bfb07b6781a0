/*
 * Turns one recipe's JSON item into ingredient rows for a list view and lets the user add each
 * ingredient to a stored shopping list. The constructor reads per-feature config lists that name
 * which JSON fields hold quantity, unit and text, and keeps one Ingredient per non-empty slot.
 * getView binds each row's text and its plus button. A click either raises an existing
 * shopping-list entry's quantity by its step or inserts a new entry. It then shows a toast, tracks
 * an analytics event and posts a ShoppingListChangeEvent on the bus.
 */
package de.rennemex.mlfbase.features.recipes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RecipesHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.ArrayList;
import java.util.List;

public class RecepiesIngredientsListAdapter extends BaseAdapter {

    /**
     * Caches a row's text view and button and is stored as the row view's tag, so recycled rows
     * skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView textView;
        ImageButton plusButton;
    }

    /**
     * All four fields start as "", so the later concatenation and isEmpty checks never meet null.
     */
    private class Ingredient {
        public String text = "", unit = "", quantity = "", articleGuid = "";
    }

    /**
     * Filled once by the constructor; its indices are the adapter positions used by getView and
     * the click listeners.
     */
    protected List<Ingredient> ingredientList = new ArrayList<>();
    protected String featureName;

    public RecepiesIngredientsListAdapter(String featureName, JsonObject item) {
        // featureName is passed in directly because the field is assigned only on the next line.
        this.ingredientList = getIngredientsList(featureName, item);
        this.featureName = featureName;
    }

    @Override
    public int getCount() {
        return ingredientList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // inflate a new view and setup the view holder for future use
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_groupedtable_recipes_ingredients_rowlayout, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.mainText);
            holder.plusButton = (ImageButton) convertView.findViewById(R.id.buttonAddToShoppingList);

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Example: quantity "200", unit "g", text "Mehl" give "200 g Mehl"; with only text "Salz"
        // the result "  Salz" is trimmed to "Salz".
        String _text = ingredientList.get(position).quantity + " " + ingredientList.get(position).unit + " " + ingredientList.get(position).text;
        _text = _text.trim();
        if (_text != "") {
            holder.textView.setText(_text);
        }
        // A new listener is set on every bind, so a recycled row's button acts on the position it
        // now shows.
        holder.plusButton.setOnClickListener(getOnClickListener(position));
        App.getInstance().processTableItemsTextColor(convertView);

        return convertView;
    }

    private View.OnClickListener getOnClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ingredient is looked up by position when the click happens, not when the row
                // was bound.
                Ingredient ingredient = ingredientList.get(position);
                // Uses the composite key built in getIngredientsList, so the same ingredient of
                // the same recipe always finds the same entry.
                ShoppingListModel item = getShoppingListItemByArticleGuid(ingredient.articleGuid);

                if (item != null) {
                    // Repeated clicks add the step stored at insert time; e.g. quantity 2 with
                    // step 2 becomes 4.
                    item.setQuantity(item.getQuantity() + item.getQuantityStep());
                    App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                } else {
                    // Quantity, minimum and step all take the parsed recipe quantity, so each
                    // later click adds one more recipe's worth, up to a fixed maximum of 9999.
                    ShoppingListModel sdm = new ShoppingListModel();
                    sdm.setItemName(ingredient.text);
                    sdm.setQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setMinQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setMaxQuantity(9999);
                    sdm.setQuantityStep(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setQuantityUnit(ingredient.unit);
                    // The Recipes origin must match the filter in
                    // getShoppingListItemByArticleGuid, or later clicks would insert duplicates.
                    sdm.setOrigin(Feature.Recipes.name());
                    sdm.setCellMode(1);
                    sdm.setArticleGuid(ingredient.articleGuid);
                    sdm.setFromModule(featureName);
                    App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);
                }

                Toast toast = Toast.makeText(view.getContext(), PEConfigReader.getModuleByString(featureName).getString("AddIngredientSuccessMsg"), Toast.LENGTH_LONG);
                toast.show();

                GA.trackEvent(MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddIngredientCategory, MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddIngredientAction, ingredient.text);
                // Posted after the database write, so subscribers that reload the list see the
                // change.
                BusProvider.getInstance().post(new ShoppingListChangeEvent());
            }
        };
    }

    /**
     * Returns the first entry with Recipes origin and this key; an empty result makes get(0)
     * throw, which is caught, so the method then returns null.
     */
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid) {
        ShoppingListModel item = null;
        try {
            item = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                    .where(ShoppingListModelDao.Properties.Origin.eq(Feature.Recipes.name()))
                    .where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
        } catch (Exception e) {
            // no matching item in the shopping list
        }

        return item;
    }

    /**
     * The three config strings are comma-separated field names paired by index. Example: "Q1,Q2",
     * "U1,U2" and "T1,T2" make two candidate ingredients, and the loop runs over the text list's
     * length.
     */
    private List<Ingredient> getIngredientsList(String featureName, JsonObject item) {
        String[] q_fields = PEConfigReader.getModuleByString(featureName).getString("IngredientQuantityFields").split(",");
        String[] t_fields = PEConfigReader.getModuleByString(featureName).getString("IngredientTextFields").split(",");
        String[] u_fields = PEConfigReader.getModuleByString(featureName).getString("IngredientUnitFields").split(",");

        String articleGuid = item.get("ArticleGuid").getAsString();
        List<Ingredient> ingredients = new ArrayList<>();

        for (int i = 0; i < t_fields.length; i++) {
            Ingredient ingredient = new Ingredient();

            // A missing field or a JSON null leaves the value "".
            if (item.has(q_fields[i]) && !item.get(q_fields[i]).isJsonNull()) {
                ingredient.quantity = item.get(q_fields[i]).getAsString();
            }

            if (item.has(u_fields[i]) && !item.get(u_fields[i]).isJsonNull()) {
                ingredient.unit = item.get(u_fields[i]).getAsString();
            }

            if (item.has(t_fields[i]) && !item.get(t_fields[i]).isJsonNull()) {
                ingredient.text = item.get(t_fields[i]).getAsString();
            }

            // Example key: recipe guid "abc" and text "Mehl" give "abc###Mehl".
            ingredient.articleGuid = articleGuid + "###" + ingredient.text;

            // Slots where all three values are empty produce no row.
            if (!ingredient.quantity.isEmpty() || !ingredient.unit.isEmpty() || !ingredient.text.isEmpty()) {
                ingredients.add(ingredient);
            }
        }

        return ingredients;
    }

}
