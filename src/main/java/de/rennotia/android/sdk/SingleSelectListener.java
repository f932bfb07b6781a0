package de.rennotia.android.sdk;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

/**
 * Keeps the choice of a single select property (spinner position = option index) and shows its
 * extra text field while the chosen option has one.
 */
class SingleSelectListener implements AdapterView.OnItemSelectedListener {

    private final StoreFragment fragment;
    private final FeedbackProperty property;

    SingleSelectListener(StoreFragment fragment, Spinner spinner, List<String> labels, FeedbackProperty property) {
        this.fragment = fragment;
        this.property = property;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        property.setSelectedOption(property.getOptions().get(position));
        property.getView().findViewById(R.id.hy__rating_property_view_addon)
                .setVisibility(property.getSelectedOption().hasAddon() ? View.VISIBLE : View.GONE);
        fragment.applyRules();
        fragment.updateSendButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        property.setSelectedOption(new PropertyOption());
        fragment.updateSendButton();
    }
}
