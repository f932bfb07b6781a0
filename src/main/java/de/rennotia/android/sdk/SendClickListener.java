package de.rennotia.android.sdk;

import android.view.View;

/**
 * Sends the feedback; the button is enabled only while the form is complete.
 */
class SendClickListener implements View.OnClickListener {

    private final StoreFragment fragment;

    SendClickListener(StoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sendFeedbackAsync();
    }
}
