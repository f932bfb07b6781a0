/*
 * Guards the settings screens with the PIN from the Settings module config. onCreate reads the
 * "openRegularSettings" extra and wires the OK button to checkPin, which compares the trimmed
 * input with AdvancedSettingsPin. A match starts SettingsActivity and closes this screen; a
 * mismatch clears the field, shows a message and logs an analytics event. onStart tracks a screen
 * view each time the screen becomes visible.
 */
package de.rennemex.mlfbase.features.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Asks for the PIN of the Settings module (AdvancedSettingsPin) before the settings open. The
 * advanced screen opens unless "openRegularSettings" is set; a wrong PIN is refused.
 */
public class PinActivity extends BaseActivity {

    /**
     * Read once from the intent in onCreate; checkPin turns it into the "advancedsettings" extra
     * for SettingsActivity.
     */
    private boolean openRegularSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        setTitle(PEConfigReader.getModule(Feature.Settings).getString("Title"));
        openRegularSettings = getIntent().getBooleanExtra("openRegularSettings", false);

        findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so spaces typed before or after the PIN still match.
                checkPin(((EditText) findViewById(R.id.pin_input)).getText().toString().trim());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        String titleAnalytics = PEConfigReader.getModule(Feature.Settings).getString("TitleAnalytics");
        GA.trackView(titleAnalytics, titleAnalytics + MLFGaIntStrings.PasscodeSuffix, PEConfigReader.getModule(Feature.Settings).getString("Title"));
    }

    void checkPin(String entered) {
        String pin = PEConfigReader.getModule(Feature.Settings).getString("AdvancedSettingsPin");
        String category = PEConfigReader.getModule(Feature.Settings).getString("TitleAnalytics") + MLFGaIntStrings.PasscodeSuffix;
        // With no PIN or an empty PIN in the config every entry is refused, an empty one too, so
        // this screen only lets someone through when a PIN is configured.
        if (pin == null || pin.isEmpty() || !pin.equals(entered)) {
            GA.trackEvent(category, MLFGaIntStrings.PasscodeEntryAction, MLFGaIntStrings.PasscodeEntryInvalidValue);
            ((EditText) findViewById(R.id.pin_input)).setText("");
            ((TextView) findViewById(R.id.pin_message)).setText(R.string.settings_pin_wrong);
            return;
        }
        Intent intent = new Intent(this, SettingsActivity.class);
        // The flag is inverted: without the extra (false) advancedsettings is true and the
        // advanced screen opens; with openRegularSettings true it is false.
        intent.putExtra("advancedsettings", !openRegularSettings);
        startActivity(intent);
        // Closing the PIN screen means Back from the settings does not land on it again.
        finish();
    }
}
