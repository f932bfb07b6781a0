/*
 * Builds the ingredients tab of a recipe screen. It reads the feature name and the recipe's
 * article GUID from the fragment arguments and loads the cached feature JSON from the local
 * database. It then picks the recipe object out of that JSON's "articles" array and hands it to
 * GroupedTableRecepieIngredientsListAdapter, which turns it into rows.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe.fragment;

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
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.widgets.ACKListView;

public class GroupedTableRecipeIngredientsFragment extends
        GroupedTableRecipeFragment
{
    public GroupedTableRecipeIngredientsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final String featureName = getArguments().getString("featureName");
        // This GUID selects which recipe in the cached articles array is shown.
        final String articleGuid = getArguments().getString("ARTICLEGUID");

        // Load the cached feature data and find the recipe by its articleguid
        CacheModel cm = App
                .getInstance()
                .getDaoSession()
                .getCacheModelDao()
                .queryBuilder()
                .where(CacheModelDao.Properties.FeatureType
                        .eq(Feature.GroupedTable_Recipe.name()))
                .where(CacheModelDao.Properties.FeatureName
                        .eq(featureName)).list().get(0);
        // The first cache row matching both feature type and feature name is used. Its value is
        // parsed as a JSON object whose "articles" array is searched for the recipe with this
        // GUID.
        JsonObject curItem = JsonUtils.findItemByArticleGuid(new JsonParser()
                .parse(cm.getValue()).getAsJsonObject().get("articles")
                .getAsJsonArray(), articleGuid);

        View rootView = inflater.inflate(R.layout.activity_groupedtable_recipes_ingridients,
                container, false);

        // The adapter reads the configuration and builds its ingredient list in its constructor,
        // so the rows are fixed once this view is created.
        GroupedTableRecepieIngredientsListAdapter groupedTableRecepieIngredientsListAdapter = new GroupedTableRecepieIngredientsListAdapter(featureName,curItem);
        ACKListView listView = (ACKListView) rootView.findViewById(R.id.activity_groupedtablerecipes_listview_ingredients);
        
        listView.setAdapter(groupedTableRecepieIngredientsListAdapter);

        return rootView;
    }

}
