/*
 * Turns the check array of a multiple select field into the property's chosen options. It shows
 * the property's multi addon text field when any chosen option has an addon, then has the fragment
 * reapply its rules and refresh the send button.
 */
package de.rennotia.android.sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the choices of a multiple select property and shows its extra text field while a chosen
 * option has one.
 */
class MultiSelectCallback implements MultiSpinner.MultiSpinnerListener {

    private final StoreFragment fragment;
    private final FeedbackProperty property;

    MultiSelectCallback(StoreFragment fragment, FeedbackProperty property) {
        this.fragment = fragment;
        this.property = property;
    }

    @Override
    public void onItemsSelected(boolean[] selected) {
        List<PropertyOption> chosen = new ArrayList<PropertyOption>();
        boolean addon = false;
        // Index i of the check array stands for index i of the property's options, so the array
        // may not be longer than the option list.
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                chosen.add(property.getOptions().get(i));
                addon |= property.getOptions().get(i).hasAddon();
            }
        }
        property.setSelectedOptions(chosen);
        property.getView().findViewById(R.id.hy__rating_property_view_addon_multi)
                .setVisibility(addon ? View.VISIBLE : View.GONE);
        fragment.applyRules();
        fragment.updateSendButton();
    }
}
