/*
 * Rebuilds the check array of a multiple select field from the property's chosen options, matched
 * to its option list by id equality. It puts the checks into the field without a listener call,
 * then runs a MultiSelectCallback by hand so the addon field, rules and send button update as
 * after a user's choice.
 */
package de.rennotia.android.sdk;

import android.view.View;

/**
 * Puts the restored choices of a multiple select property back into its field.
 */
class RestoreSelectionTask implements Runnable {

    private final StoreFragment fragment;
    private final FeedbackProperty property;
    private final View row;

    RestoreSelectionTask(StoreFragment fragment, FeedbackProperty property, View row) {
        this.fragment = fragment;
        this.property = property;
        this.row = row;
    }

    @Override
    public void run() {
        boolean[] selected = new boolean[property.getOptions().size()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = property.getSelectedOptions().contains(property.getOptions().get(i));
        ((MultiSpinner) row.findViewById(R.id.hy__rating_property_view_multi_spinner)).setSelectedItems(selected);
        new MultiSelectCallback(fragment, property).onItemsSelected(selected);
    }
}
