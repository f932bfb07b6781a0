package de.rennotia.android.sdk;

import android.widget.RatingBar;

/**
 * Keeps the stars of the property tagged on the rating bar, as a whole number.
 */
class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

    private final StoreFragment fragment;

    RatingChangeListener(StoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        FeedbackProperty property = (FeedbackProperty) ratingBar.getTag();
        property.setValue(String.valueOf((int) rating));
        fragment.applyRules();
        fragment.updateSendButton();
    }
}
