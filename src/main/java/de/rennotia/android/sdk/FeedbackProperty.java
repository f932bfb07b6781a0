package de.rennotia.android.sdk;

import android.view.View;
import android.view.animation.AnimationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One question of the form and its answer. Text and star answers are kept in value (stars as
 * "1".."5", "0" or null is unrated), select answers in selectedOption(s). The row view is not
 * saved with the store.
 */
public class FeedbackProperty implements Serializable {

    public enum PropertyKey { NONE, MAIN_RATING, MAIN_COMMENT }

    int id;
    PropertyKey key = PropertyKey.NONE;
    String type = "";
    String label = "";
    boolean required;
    private String value;
    List<PropertyOption> options = new ArrayList<PropertyOption>();
    private PropertyOption selectedOption = new PropertyOption();
    private List<PropertyOption> selectedOptions = new ArrayList<PropertyOption>();
    private transient View view;
    private int textViewId;
    private boolean hidden;

    public int getId() {
        return id;
    }

    public PropertyKey getKey() {
        return key;
    }

    /**
     * One of textfield, multiline_textfield, single_select, multiple_select, 5_stars.
     */
    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<PropertyOption> getOptions() {
        return options;
    }

    public void setOptions(List<PropertyOption> options) {
        this.options = options;
    }

    public PropertyOption getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(PropertyOption selectedOption) {
        this.selectedOption = selectedOption;
    }

    public List<PropertyOption> getSelectedOptions() {
        return selectedOptions;
    }

    public void setSelectedOptions(List<PropertyOption> selectedOptions) {
        this.selectedOptions = selectedOptions;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getTextViewId() {
        return textViewId;
    }

    public void setTextViewId(int textViewId) {
        this.textViewId = textViewId;
    }

    /**
     * True collapses the row, false reveals it.
     */
    public void setHidden(boolean hidden, boolean animate) {
        this.hidden = hidden;
        applyVisibility(view, hidden, animate);
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Shows the row unless it is flagged hidden; the flag itself stays.
     */
    public void show() {
        if (!hidden && view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the row only when it is flagged hidden; the flag itself stays.
     */
    public void hide() {
        if (hidden && view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Sets the view GONE or VISIBLE; with animate it fades when the visibility changes.
     */
    static void applyVisibility(View view, boolean hidden, boolean animate) {
        if (view == null)
            return;
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (animate && view.getVisibility() != visibility)
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                    hidden ? android.R.anim.fade_out : android.R.anim.fade_in));
        view.setVisibility(visibility);
    }
}
