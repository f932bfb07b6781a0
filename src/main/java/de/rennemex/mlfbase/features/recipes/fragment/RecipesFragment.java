package de.rennemex.mlfbase.features.recipes.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the recipe tabs. FragmentTabHost creates the tabs through Fragment.instantiate, so
 * subclasses need a public no-arg constructor.
 */
public abstract class RecipesFragment extends Fragment {
}
