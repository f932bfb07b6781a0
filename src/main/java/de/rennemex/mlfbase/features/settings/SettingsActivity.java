/*
 * Hosts the settings screen for the Settings feature and puts a SettingsFragment in place on each
 * onStart, passing whether advanced mode is on. Advanced mode comes from an intent extra; it
 * changes the tracked analytics view and hides the options menu. Five taps on the
 * advanced-settings menu item within three seconds open PinActivity. resetAzureCache sends config-
 * and article-cache refresh requests to the Azure mobile service when a client exists.
 */
package de.rennemex.mlfbase.features.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BasePreferenceActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public String featureName;

    /**
     * Read from the "advancedsettings" extra in onCreate; it stays false when that extra is
     * absent.
     */
    private boolean inAdvancedMode = false;

    /**
     * Tap counter and the time of the first tap in the current window for the hidden
     * advanced-settings gesture.
     */
    int advancedSettingsClickCount = 0;
    long advancedSettingsClickLastTimestamp = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.featureName = Feature.Settings.name();

        this.setTitle(PEConfigReader.getModuleByString(this.featureName).getString("Title"));

        if (this.getIntent().hasExtra("advancedsettings")) {
            this.inAdvancedMode = this.getIntent().getBooleanExtra("advancedsettings", this.inAdvancedMode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!inAdvancedMode) {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(this.featureName).getString("Title"));
        } else {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.SettingsAdvancedModeSuffix, PEConfigReader.getModuleByString(this.featureName).getString("Title"));
        }

        // The fragment is built and replaced on every start, and it reads the "advanced" flag from
        // these arguments.
        Bundle arguments = new Bundle(2);
        arguments.putBoolean("advanced", inAdvancedMode);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu: in advanced mode, or when the config makes none of these
        // eight settings visible.
        return !this.inAdvancedMode && (PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible") || PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible") || PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible") || PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible") || PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateVisible") || PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceVisible") || PEConfigReader.getModule(Feature.Settings).getBool("HonestlyVisible") || PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        App.changeColorOfItem(menu.findItem(R.id.action_advancedsettings));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.action_advancedsettings) {
            // Trace: tap 1 stores the time, taps 2 to 4 only count, and tap 5 checks the elapsed
            // time.
            advancedSettingsClickCount++;
            if (advancedSettingsClickLastTimestamp == 0) {
                advancedSettingsClickLastTimestamp = System.currentTimeMillis();
            } else {
                if (advancedSettingsClickCount >= 5) {
                    // Within 3000 ms PinActivity starts, and the early return skips the superclass
                    // handling.
                    if (System.currentTimeMillis() - advancedSettingsClickLastTimestamp <= 3000) {
                        Intent intent = new Intent(this, PinActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("CALLER_FEATURENAME", this.featureName);
                        startActivity(intent);
                        return result;
                    } else {
                        // Too slow: the timestamp is cleared, so the next tap, counted as 2,
                        // starts a new window.
                        advancedSettingsClickCount = 1;
                        advancedSettingsClickLastTimestamp = 0;
                    }
                }
            }
        }

        // Other items, and taps that do not open PinActivity, go to the superclass.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Does nothing when no client exists; each config flag gates one POST request.
     */
    public void resetAzureCache(View view) {
        if (App.AzureCacheMobileServiceClient != null) {
            List<Pair<String, String>> parameters = new ArrayList<>();
            JsonParser jsonParser = new JsonParser();

            // The body {"App": AppName} and the empty parameter list are shared by both requests.
            JsonObject jsonObject = (JsonObject) jsonParser.parse("{\"App\": \"" + App.getInstance().AppName + "\"}");

            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateConfigCacheEnabled")) {
                App.AzureCacheMobileServiceClient.invokeApi("refreshconfigcache", jsonObject, "POST", parameters, new ApiJsonOperationCallback() {
                    @Override
                    public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse serviceFilterResponse) {
                        // The outcome is only logged or printed; the user gets no feedback.
                        if (exception != null) {
                            exception.printStackTrace();
                        } else {
                            Logger.Log("SUCCESS");
                        }
                    }
                });
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateArticleCacheEnabled")) {
                App.AzureCacheMobileServiceClient.invokeApi("refresharticlecache", jsonObject, "POST", parameters, new ApiJsonOperationCallback() {
                    @Override
                    public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse serviceFilterResponse) {
                        if (exception != null) {
                            exception.printStackTrace();
                        } else {
                            Logger.Log("SUCCESS");
                        }
                    }
                });
            }
        }
    }
}
