/*
 * Shows one recipe's ingredient rows, each with a button that adds that ingredient to the locally
 * stored shopping list. The constructor turns the recipe JSON into Ingredient objects, using
 * comma-separated field-name lists from the feature's configuration. getView renders each one as
 * "quantity unit text". A click looks up a shopping-list row by the ingredient's derived
 * articleGuid and origin GroupedTable_Recipe. It raises that row's quantity or inserts a new row,
 * then shows a configured toast, tracks an analytics event and posts ShoppingListChangeEvent on
 * the bus.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.adapter;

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

public class GroupedTableRecepieIngredientsListAdapter extends BaseAdapter
{
    /**
     * Replaced once in the constructor; getCount and getView both index into it by list position.
     */
    protected List<Ingredient> ingredientList = new ArrayList<>();
    /**
     * Used to read module configuration such as the success message, and stored as the new
     * shopping-list row's fromModule.
     */
    protected String featureName;

    public GroupedTableRecepieIngredientsListAdapter(String featureName,
            JsonObject item)
    {
        // The list is built before the field is assigned, so getIngredientsList works from its
        // parameter, not from the field.
        ingredientList = getIngredientsList(featureName,item);
        this.featureName = featureName;
    }

    @Override
    public int getCount()
    {
        return ingredientList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        // A recycled row already carries its ViewHolder as a tag, so child views are looked up
        // only when a new row is inflated.
        if (convertView == null)
        {
            LayoutInflater mInflater = LayoutInflater.from(App.getInstance());
            convertView = mInflater.inflate(
                    R.layout.activity_groupedtable_recipes_ingredients_rowlayout,
                    parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView
                    .findViewById(R.id.mainText);
            holder.plusButton = (ImageButton) convertView
                    .findViewById(R.id.buttonAddToShoppingList);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Apply the configured table item text color
        App.getInstance().processTableItemsTextColor(convertView);

        // Parts are joined with single spaces and only the ends are trimmed. Empty quantity and
        // unit with text "eggs" give "eggs", while quantity "2", an empty unit and "eggs" give "2
        // eggs" with a double space inside.
        String cellText = ingredientList.get(position).quantity + " "
                + ingredientList.get(position).unit + " "
                + ingredientList.get(position).text;

        cellText = cellText.trim();

        if (cellText != "")
        {
            holder.textView.setText(cellText);
        }

        // The listener is set again on every bind because a recycled row may now stand for a
        // different position.
        holder.plusButton.setOnClickListener(getOnClickListener(position));

        return convertView;
    }

    private View.OnClickListener getOnClickListener(final int position)
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The position is captured at bind time, but the ingredient is read from the list
                // only when the button is clicked.
                Ingredient ingredient = ingredientList.get(position);

                ShoppingListModel item = getShoppingListItemByArticleGuid(ingredient.articleGuid);

                // An existing row grows by its own quantity step and is written back; for example,
                // quantity 2 with step 2 becomes 4.
                if (item != null)
                {
                    item.setQuantity(item.getQuantity() + item.getQuantityStep());
                    App.getInstance().getDaoSession()
                            .getShoppingListModelDao().update(item);
                } else
                {
                    // A new row uses the parsed recipe quantity as its starting quantity, its
                    // minimum and its step, with an upper bound of 9999. Origin and articleGuid
                    // are the same values getShoppingListItemByArticleGuid filters on, so a second
                    // click on this ingredient finds this row and increments it.
                    ShoppingListModel sdm = new ShoppingListModel();
                    sdm.setItemName(ingredient.text);
                    sdm.setQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setMinQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setMaxQuantity(9999);
                    sdm.setQuantityStep(RecipesHelper.getQuantityFromString(ingredient.quantity));
                    sdm.setQuantityUnit(ingredient.unit);
                    sdm.setOrigin(Feature.GroupedTable_Recipe.name());
                    sdm.setCellMode(1);
                    sdm.setArticleGuid(ingredient.articleGuid);
                    sdm.setFromModule(featureName);
                
                    App.getInstance().getDaoSession()
                            .getShoppingListModelDao().insert(sdm);
                }

                Toast toast = Toast.makeText(view.getContext(), PEConfigReader
                        .getModuleByString(featureName).getString(
                                "AddIngredientSuccessMsg"),
                        Toast.LENGTH_LONG);
                toast.show();

                GA.trackEvent(MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddIngredientCategory,
                        MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddIngredientAction,
                        ingredient.text);
                // Posted after the database write, so subscribers that reload the shopping list
                // see the change.
                BusProvider.getInstance().post(new ShoppingListChangeEvent());
            }
        };
    }

    /**
     * Returns the first row whose origin is GroupedTable_Recipe and whose articleGuid matches, or
     * null. The empty catch turns any failure into null, including get(0) on an empty result.
     */
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid)
    {
        ShoppingListModel item = null;

        try
        {
            item = App
                    .getInstance()
                    .getDaoSession()
                    .getShoppingListModelDao()
                    .queryBuilder()
                    .where(ShoppingListModelDao.Properties.Origin
                            .eq(Feature.GroupedTable_Recipe.name()))
                    .where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
        } catch (Exception e)
        {
        }

        return item;
    }

    /**
     * Reads three comma-separated lists of JSON field names from the configuration. The i-th name
     * in each list together describes the i-th ingredient, and the loop runs once per text field
     * name. A field that is absent or JSON null leaves that part as "".
     */
    public List<Ingredient> getIngredientsList(String featureName, JsonObject item)
    {
        String quantityFields[] = PEConfigReader.getModuleByString(featureName)
                .getString("IngredientQuantityFields").split(",");
        String textFields[] = PEConfigReader.getModuleByString(featureName)
                .getString("IngredientTextFields").split(",");
        String unitFields[] = PEConfigReader.getModuleByString(featureName)
                .getString("IngredientUnitFields").split(",");

        List<Ingredient> ingredients  = new ArrayList<>();

        for (int i = 0; i < textFields.length; i++)
        {
            Ingredient ingredient = new Ingredient();

            if (item.has(quantityFields[i])
                    && !item.get(quantityFields[i]).isJsonNull())
            {
                ingredient.quantity = item.get(quantityFields[i]).getAsString();
            }

            if (item.has(unitFields[i])
                    && !item.get(unitFields[i]).isJsonNull())
            {
                ingredient.unit = item.get(unitFields[i]).getAsString();
            }

            if (item.has(textFields[i])
                    && !item.get(textFields[i]).isJsonNull())
            {    
                ingredient.text = item.get(textFields[i]).getAsString();
            }

            // articleguid for an ingredient is the recipe's ArticleGuid followed by ###<text>

            ingredient.articleGuid = item.get("ArticleGuid").getAsString()
                    + "###" + ingredient.text;

            // Ingredients whose quantity, unit and text are all empty are dropped, so the result
            // can be shorter than the field lists. The articleGuid is set before this check; for
            // example, recipe guid "R1" and text "Salt" give "R1###Salt".
            if (!ingredient.quantity.isEmpty() || !ingredient.unit.isEmpty()
                    || !ingredient.text.isEmpty())
            {
                ingredients.add(ingredient);
            }
        }

        return ingredients;
    }

    /**
     * Every part defaults to "", so a field missing from the JSON reaches getView and the
     * emptiness check as an empty string.
     */
    public class Ingredient
    {
        public String text = "";
        public String unit = "";
        public String quantity = "";
        public String articleGuid = "";
    }

    /**
     * Holds a row's child views and is stored on the row with setTag, so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder
    {
        public TextView textView;
        ImageButton plusButton;
    }
}
