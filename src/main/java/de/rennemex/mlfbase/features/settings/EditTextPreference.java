/*
 * Edit-text preference that also writes its trimmed text into a given SharedPreferences under
 * settingId when the dialog is confirmed. It shows the placeholder as summary whenever the text is
 * null or blank.
 */
package de.rennemex.mlfbase.features.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class EditTextPreference extends android.preference.EditTextPreference {

    String settingId = "";
    String placeholder = "";
    SharedPreferences settings;

    public EditTextPreference(Context context, AttributeSet attrs, String settingId, SharedPreferences settings, String placeholder) {
        super(context, attrs);
        this.settingId = settingId;
        this.settings = settings;
        this.placeholder = placeholder;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass stores the dialog's value first, so getText below already returns the new
        // text.
        super.onDialogClosed(positiveResult);
        // Saves the entered text under settingId on OK; an empty text clears the setting.
        if (positiveResult) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(settingId, this.getText() == null ? "" : this.getText().trim());
            editor.apply();
            editor.commit();
        }

        // Runs on cancel as well and refreshes the shown summary; e.g. text "  " shows the
        // placeholder.
        this.setDefaultValue(this.getSummary());
        this.setSummary(this.getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // Non-blank text is returned untrimmed; only the blank check trims.
        return this.getText() == null || this.getText().trim().equals("") ? placeholder : this.getText();
    }
}
