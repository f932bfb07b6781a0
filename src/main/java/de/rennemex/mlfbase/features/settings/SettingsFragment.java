/*
 * Builds a settings screen from a preferences XML resource plus entries added at runtime, picking
 * one of two sets by the "advanced" argument read in onCreate. onCreate loads the XML and stores
 * the mode, onCreateView pads the list, and onViewCreated then appends preferences, each shown
 * only when a boolean in the Settings config module allows it. The switches have no preference
 * key, so each listener works out the new state itself. It records a GA event, shows a notice
 * where needed and writes the flag into App.preferences. Several listeners reset the static
 * PEConfigReader.instance before reading config again.
 */
package de.rennemex.mlfbase.features.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set once in onCreate and read later in onViewCreated; true builds the kiosk, test-device, ID
     * and cache entries, false builds only the analytics switch.
     */
    boolean inAdvancedMode;
    TextView separator;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an arguments Bundle. A missing "advanced" key reads as false and gives the basic
        // screen. It is stored here because onViewCreated, which runs later, branches on it.
        inAdvancedMode=getArguments().getBoolean("advanced");
        separator=(TextView)getActivity().getLayoutInflater().inflate(R.layout.template_settingssep,null);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call builds the list view for the preference screen; the padding below is
        // applied only when it returned a view.
        View v=super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            // Resolves the theme's actionBarSize attribute in pixels. If the theme does not define
            // it, getDimension falls back to 0 and the list gets no extra top offset.
            TypedArray styledAttributes = App.getInstance().getTheme().
                    obtainStyledAttributes(
                            new int[]{ android.R.attr.actionBarSize });
            int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            // The TypedArray is recycled right after its single read so the framework can reuse
            // it.
            styledAttributes.recycle();

            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // setPadding takes raw pixels: 10 on the sides and bottom, and a top equal to the
            // action bar height. For example, 56dp at density 2 gives 112, so the first row starts
            // below a bar of that height.
            lv.setPadding(10, mActionBarSize, 10, 10);
        }

        return v;
    }



    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Basic mode adds only the analytics switch; every other runtime entry belongs to the
        // advanced branch.
        if(!inAdvancedMode) {
            if (PEConfigReader.getModule(Feature.Settings).getBool("AnalyticsVisible")) {
                SwitchPreference gaOnOff = new SwitchPreference(getActivity());
                gaOnOff.setTitle(PEConfigReader.getModule(Feature.Settings).getString("AnalyticsTitle"));

                // With no key the framework does not persist this switch and shows this default as
                // its state. The stored flag wins, and the config default is used only when
                // nothing is stored yet.
                gaOnOff.setDefaultValue(App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("AnalyticsDefaultValue")));
                gaOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The listener runs before the switch takes its new state, so negating the
                        // current check gives the value being switched to; newValue is not read.
                        // Example: a checked switch being turned off gives on=false.
                        final boolean on = !((SwitchPreference) preference).isChecked();
                        if (on) {
                            // Opt in
                            if (App.preferences.getBoolean(App.TestDeviceEnabledKey, false)) {
                                // On a test device the dispatch interval is a fixed 60 instead of
                                // the configured DispatchInterval. The flag comes from the stored
                                // preference that the advanced screen's test-device switch writes.
                                GA.initializeGa(App.getInstance(), PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId"), 60);
                            } else {
                                GA.initializeGa(App.getInstance(), PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId"), PEConfigReader.getModule(Feature.GoogleAnalytics).getInt("DispatchInterval"));
                            }
                            // Opt-out is cleared before tracking, so the opt-in event is recorded
                            // while analytics is enabled.
                            GA.getGaInstance().setAppOptOut(false);
                            GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, MLFGaIntStrings.Settings_GoogleAnalyticsOnLabel);
                        } else {
                            // Opt out
                            GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, MLFGaIntStrings.Settings_GoogleAnalyticsOffLabel);
                            // Order matters: the off event is tracked while still opted in, local
                            // hits are dispatched, and only then is opt-out set, so the event is
                            // flushed before tracking stops.
                            GAServiceManager.getInstance().dispatchLocalHits();
                            GoogleAnalytics.getInstance(getActivity()).setAppOptOut(true);
                        }
                        SharedPreferences.Editor edit = App.preferences.edit();
                        // commit writes synchronously, so the flag is stored before the listener
                        // returns true and lets the switch change.
                        edit.putBoolean(App.Setting_GoogleAnalyticsEnabledKey, on);
                        edit.commit();
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(gaOnOff);
            }
        }else{
            // The category header is added only when at least one of its two entries will follow
            // it.
            if (PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceVisible")||PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible")) {
                PreferenceCategory firstCat = new PreferenceCategory(getActivity());
                firstCat.setTitle("Allgemein");
                getPreferenceScreen().addPreference(firstCat);
            }
            if(PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible")){
            SwitchPreference kioskBool = new SwitchPreference(getActivity());
            kioskBool.setTitle(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"));

            // Same default rule as the analytics switch: the stored KioskEnabledKey wins over the
            // config default.
            kioskBool.setDefaultValue(App.preferences.getBoolean(App.KioskEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("KioskModeDefaultValue")));
            kioskBool.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Clears the static reader instance before the lookups below, so every
                    // getModule call in this listener goes through PEConfigReader afresh.
                    PEConfigReader.instance=null;
                    final boolean kiosk = !((SwitchPreference) preference).isChecked();
                    if (kiosk) {
                        GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);
                        // The notice appears only when the new value differs from the kiosk mode
                        // the app is running in. That means switching on while inactive, or off
                        // while active; switching back to the running state shows nothing.
                        if(!App.getInstance().kioskModeActive) {
                            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("KioskModeChangedMessage"));
                            AlertDialog dialog=builder.create();
                            dialog.show();
                        }
                    } else {
                        GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                        if(App.getInstance().kioskModeActive) {
                            // Turning kiosk off while it is active also records the analytics-off
                            // event under the analytics category.
                            GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, MLFGaIntStrings.Settings_GoogleAnalyticsOffLabel);
                            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("KioskModeChangedMessage"));
                            AlertDialog dialog=builder.create();
                            dialog.show();
                        }
                    }
                    SharedPreferences.Editor edit = App.preferences.edit();
                    // The flag is written here rather than by the framework; both apply and commit
                    // are called on the same editor.
                    edit.putBoolean(App.KioskEnabledKey, kiosk);
                    edit.apply();
                    edit.commit();

                    return true;
                }
            });
            getPreferenceScreen().addPreference(kioskBool);
            }
            if(PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceVisible")) {

                SwitchPreference testdeviceBool = new SwitchPreference(getActivity());
                testdeviceBool.setTitle(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"));

                // The stored TestDeviceEnabledKey wins over the config default. The analytics
                // opt-in reads this same key to choose its dispatch interval.
                testdeviceBool.setDefaultValue(App.preferences.getBoolean(App.TestDeviceEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceDefaultValue")));
                testdeviceBool.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Same reset of the static reader instance as in the kiosk listener.
                        PEConfigReader.instance=null;
                        final boolean testdevice = !((SwitchPreference) preference).isChecked();
                        if (testdevice) {
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);
                            // Same rule as kiosk, compared against testDeviceModeActive: the
                            // notice shows only when the switch moves away from the mode in use.
                            if(!App.getInstance().testDeviceModeActive) {
                                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceChangedMessage"));
                                AlertDialog dialog=builder.create();
                                dialog.show();
                            }
                        } else {
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                            if(App.getInstance().testDeviceModeActive) {
                                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceChangedMessage"));
                                AlertDialog dialog=builder.create();
                                dialog.show();
                            }
                        }
                        SharedPreferences.Editor edit = App.preferences.edit();
                        // Written with commit, so the value is stored before the switch accepts
                        // the change.
                        edit.putBoolean(App.TestDeviceEnabledKey, testdevice);
                        edit.commit();
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(testdeviceBool);
            }
            // The header appears only if the branch ID or the print-engine ID entry will be added.
            if(PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible")||PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible")) {
                PreferenceCategory secondCat = new PreferenceCategory(getActivity());
                secondCat.setTitle("Ausdrucke über PRESTIGEenterprise");
                getPreferenceScreen().addPreference(secondCat);
            }
                //Market ID
                if(PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible")) {
                    // EditTextPreference here is the class from this same package, given the key,
                    // App.preferences and a config placeholder. A non-empty stored string becomes
                    // both default and summary. An empty one leaves the row with no summary and no
                    // default.
                    EditTextPreference marktID = new EditTextPreference(getActivity(), null, App.PePrintEngineMarket, App.preferences,PEConfigReader.getModule(Feature.Settings).getString("PeBranchIdPlaceholder"));
                    marktID.setTitle(PEConfigReader.getModule(Feature.Settings).getString("PeBranchIdTitle"));
                    if (!App.preferences.getString(App.PePrintEngineMarket, "").equals("")) {
                        marktID.setDefaultValue(App.preferences.getString(App.PePrintEngineMarket, ""));
                        marktID.setSummary(App.preferences.getString(App.PePrintEngineMarket, ""));
                    }
                    getPreferenceScreen().addPreference(marktID);
                }

                //PrintEngine Identifier
            if(PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible")) {
                // Same pattern under PePrintEngineIdKey: summary and default only when a non-empty
                // value is stored.
                EditTextPreference printEngineId = new EditTextPreference(getActivity(), null, App.PePrintEngineIdKey, App.preferences,PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineIdPlaceholder"));
                printEngineId.setTitle(PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineIdTitle"));
                if (!App.preferences.getString(App.PePrintEngineIdKey, "").equals("")) {
                    printEngineId.setDefaultValue(App.preferences.getString(App.PePrintEngineIdKey, ""));
                    printEngineId.setSummary(App.preferences.getString(App.PePrintEngineIdKey, ""));
                }
                getPreferenceScreen().addPreference(printEngineId);
            }

            // The third header is added when any one of its three entries is visible.
            if(PEConfigReader.getModule(Feature.Settings).getBool("HonestlyVisible")||PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible")||PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible")) {
                PreferenceCategory thirdCat = new PreferenceCategory(getActivity());
                thirdCat.setTitle("Inhaltssteuerung");
                getPreferenceScreen().addPreference(thirdCat);
            }

            if(PEConfigReader.getModule(Feature.Settings).getBool("HonestlyVisible")) {
                // Same text-entry pattern, keyed by App.HonestlyKey with its own placeholder and
                // title from config.
                EditTextPreference honestlyKey = new EditTextPreference(getActivity(), null, App.HonestlyKey, App.preferences,PEConfigReader.getModule(Feature.Settings).getString("HonestlyPlaceholder"));

                honestlyKey.setTitle(PEConfigReader.getModule(Feature.Settings).getString("HonestlyTitle"));

                if (!App.preferences.getString(App.HonestlyKey, "").equals("")) {
                    honestlyKey.setDefaultValue(App.preferences.getString(App.HonestlyKey, ""));
                    honestlyKey.setSummary(App.preferences.getString(App.HonestlyKey, ""));
                }
                getPreferenceScreen().addPreference(honestlyKey);
            }

            if(PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible")) {
                // Same text-entry pattern, keyed by App.TrendKojeID.
                EditTextPreference trendKojeId = new EditTextPreference(getActivity(), null, App.TrendKojeID, App.preferences,PEConfigReader.getModule(Feature.Settings).getString("List_DetailsPlaceholder"));

                trendKojeId.setTitle(PEConfigReader.getModule(Feature.Settings).getString("List_DetailsTitle"));

                if (!App.preferences.getString(App.TrendKojeID, "").equals("")) {
                    trendKojeId.setDefaultValue(App.preferences.getString(App.TrendKojeID, ""));
                    trendKojeId.setSummary(App.preferences.getString(App.TrendKojeID, ""));
                }
                getPreferenceScreen().addPreference(trendKojeId);
            }
            if(PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible")) {
                SwitchPreference azureCacheBool = new SwitchPreference(getActivity());
                azureCacheBool.setTitle(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"));

                // The stored AzureCacheEnabledKey wins over the config default.
                azureCacheBool.setDefaultValue(App.preferences.getBoolean(App.AzureCacheEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableDefaultValue")));
                azureCacheBool.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Resets the static reader instance before the title lookups used for the
                        // GA events.
                        PEConfigReader.instance = null;
                        final boolean azureCache = !((SwitchPreference) preference).isChecked();
                        if (azureCache) {
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);
                        } else {
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                        }
                        SharedPreferences.Editor edit = App.preferences.edit();
                        edit.putBoolean(App.AzureCacheEnabledKey, azureCache);
                        // commit runs before getInstance(true), so a reader built there finds the
                        // new flag already stored.
                        edit.commit();
                        // Unlike the kiosk and test-device listeners, this one asks PEConfigReader
                        // for an instance right after the flag changes.
                        PEConfigReader.getInstance(true);
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(azureCacheBool);
            }

            if(PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateVisible")) {
                // A plain preference drawn with the button layout; no click listener is attached
                // to it here.
                Preference updateCache=new Preference(getActivity());
                updateCache.setTitle(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheUpdateTitle"));
                updateCache.setLayoutResource(R.layout.template_settings_button);
                getPreferenceScreen().addPreference(updateCache);
            }
        }

	}



}
