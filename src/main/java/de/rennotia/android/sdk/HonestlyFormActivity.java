package de.rennotia.android.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the feedback form of the store given by the extra "StoreId". The form is loaded from the
 * feedback server; after sending, the result is RESULT_OK with the server's text under
 * "FeedbackResponse", otherwise the result carries a HonestlyFormError under "FormError".
 */
public class HonestlyFormActivity extends FragmentActivity {

    /**
     * An event for the form: type 1 sends the feedback.
     */
    public static class Event {
        public int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public enum HonestlyFormError { CANCELED, LOAD_FAILED }

    private FeedbackStore store;
    private Bundle storeState;
    private StoreFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate: a restored fragment asks for the store while it is created.
        storeState = savedInstanceState;
        if (savedInstanceState != null)
            store = (FeedbackStore) savedInstanceState.getSerializable("StoreState");
        if (store == null) {
            store = new FeedbackStore(getApplicationContext());
            store.setId(getIntent().getStringExtra("StoreId"));
        }
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("FormError", HonestlyFormError.CANCELED));

        if (savedInstanceState == null) {
            fragment = new StoreFragment();
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "store").commit();
        } else {
            fragment = (StoreFragment) getSupportFragmentManager().findFragmentByTag("store");
        }
        if (!(store.valid && store.isComplete()))
            loadStore();
    }

    private void loadStore() {
        final Handler handler = new Handler();
        final String storeId = store.getStoreId();
        new Thread(new Runnable() {
            public void run() {
                FeedbackStore loaded = null;
                try {
                    loaded = FeedbackApi.loadStore(getApplicationContext(), storeId);
                } catch (Exception e) {
                    Logger2.log("HonestlyFormActivity", "Loading store " + storeId + " failed: " + e);
                }
                final FeedbackStore result = loaded;
                handler.post(new Runnable() {
                    public void run() {
                        onStoreLoaded(result);
                    }
                });
            }
        }).start();
    }

    private void onStoreLoaded(FeedbackStore loaded) {
        if (isFinishing() || isDestroyed())
            return;
        if (loaded != null && loaded.valid) {
            store = loaded;
            fragment.setStore(loaded);
            fragment.beginBuild();
        } else {
            fragment.showMessage(getText(R.string.hy__store_load_error), false);
            setResult(RESULT_CANCELED, new Intent().putExtra("FormError", HonestlyFormError.LOAD_FAILED));
        }
    }

    public FeedbackStore getFeedbackStore() {
        return store;
    }

    /**
     * The state saved before the activity was recreated, null on the first start.
     */
    public Bundle getStoreState() {
        return storeState;
    }

    public void showFeedbackResult(String text) {
        setResult(RESULT_OK, new Intent().putExtra("FeedbackResponse", text));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null && fragment.getView() != null)
            fragment.saveState(outState);
    }
}
