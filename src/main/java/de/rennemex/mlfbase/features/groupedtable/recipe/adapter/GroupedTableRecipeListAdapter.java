package de.rennemex.mlfbase.features.groupedtable.recipe.adapter;

import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.groupedtable.details.adapter.GroupedTableDetailsListAdapter;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.types.Feature;

/**
 * Rows for the recipes of the cached GroupedTable_Recipe module named featureName. Tapping a row
 * opens the recipe by its ArticleGuid.
 */
public class GroupedTableRecipeListAdapter extends GroupedTableDetailsListAdapter {

    public GroupedTableRecipeListAdapter(String featureName) throws NoDataException {
        super(featureName, Feature.GroupedTable_Recipe, GroupedTableRecipeDetailActivity.class);
    }
}
