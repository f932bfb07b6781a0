package de.rennemex.mlfbase.features.honestly;

import android.os.Bundle;
import android.widget.Toast;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennotia.android.sdk.FeedbackApi;
import de.rennotia.android.sdk.HonestlyFormActivity;

/**
 * Feature Honestly: the feedback form for the store set in the settings (Honestly key), else for
 * the module's StoreId. The server's answer is shown as a toast.
 */
public class HonestlyActivity extends HonestlyFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConfigModule module = PEConfigReader.getModuleByString(getIntent().getStringExtra("CALLER_FEATURENAME"));
        // The settings store their placeholder when the field is left empty.
        String storeId = App.preferences.getString(App.HonestlyKey, "").trim();
        if (storeId.isEmpty() || storeId.equals(PEConfigReader.getModule(Feature.Settings).getString("HonestlyPlaceholder"))) {
            storeId = module.getString("StoreId");
        }
        getIntent().putExtra("StoreId", storeId);
        FeedbackApi.setServerUrl(App.PortalUrl);
        super.onCreate(savedInstanceState);

        setTitle(module.getString("Title"));
        GA.trackView(module.getString("TitleAnalytics"), module.getString("TitleAnalytics"), module.getString("Title"));
    }

    @Override
    public void showFeedbackResult(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        super.showFeedbackResult(text);
    }
}
