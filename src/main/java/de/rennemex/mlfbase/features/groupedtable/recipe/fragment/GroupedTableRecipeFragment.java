package de.rennemex.mlfbase.features.groupedtable.recipe.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the tabs of GroupedTableRecipeDetailActivity. FragmentTabHost creates the tabs through
 * Fragment.instantiate, so subclasses need a public no-arg constructor.
 */
public abstract class GroupedTableRecipeFragment extends Fragment
{
}
