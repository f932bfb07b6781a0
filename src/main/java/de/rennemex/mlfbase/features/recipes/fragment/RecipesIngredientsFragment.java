/*
 * Reads the recipe data cached for the feature named in the "featureName" argument, picks the
 * article whose guid equals the "ARTICLEGUID" argument and hands that one item to the ingredients
 * list adapter. All the work happens in onCreateView, so both arguments must be set before the
 * fragment is shown. The same item and the module config also build the label of the screen view
 * sent to analytics.
 */
package de.rennemex.mlfbase.features.recipes.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.recipes.adapter.RecepiesIngredientsListAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;

/**
 * Shows the ingredient list of the recipe named by the ARTICLEGUID argument, taken from the cached
 * Recipes data of this feature. Each row can be added to the shopping list.
 */
public class RecipesIngredientsFragment extends RecipesFragment {

    public RecipesIngredientsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String featureName = getArguments().getString("featureName");
        String articleGuid = getArguments().getString("ARTICLEGUID");

        // Filters on type Recipes and on the feature name and takes the first row; if nothing is
        // cached for this feature yet, get(0) throws, so the module data has to be loaded before
        // this tab opens.
        CacheModel cacheModel = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.Recipes.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
        // The cached value is the whole module response; only its "articles" array is searched for
        // the guid.
        JsonObject item = JsonUtils.findItemByArticleGuid(new JsonParser().parse(cacheModel.getValue())
                .getAsJsonObject().get("articles").getAsJsonArray(), articleGuid);

        View rootView = inflater.inflate(R.layout.activity_groupedtable_recipes_ingridients, container, false);
        ACKListView listView = (ACKListView) rootView.findViewById(R.id.activity_groupedtablerecipes_listview_ingredients);
        // The adapter gets the single recipe item, not the whole list. The tracked view below is
        // labelled "TextIngredients - name", where the name is read from the item field whose key
        // the config gives under "Name"; with Name = "Title" and an item Title of "Pasta" it reads
        // "<TextIngredients> - Pasta".
        listView.setAdapter(new RecepiesIngredientsListAdapter(featureName, item));

        // Google Analytics hook
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.RecipesIngredientsSuffix,
                PEConfigReader.getModuleByString(featureName).getString("TextIngredients") + " - " + item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());

        return rootView;
    }
}
