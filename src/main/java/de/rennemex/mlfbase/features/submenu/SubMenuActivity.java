/*
 * Shows the submenu of the module named by the CALLER_FEATURENAME extra: the title comes from that
 * module's config and a NavigationTableFragment for the module fills R.id.wrapper. A screen view
 * is tracked on creation and again on every restart, so coming back to the submenu from a child
 * screen counts as a new view.
 */
package de.rennemex.mlfbase.features.submenu;

import android.os.Bundle;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.generic.fragments.NavigationTableFragment;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;

/**
 * Untermenü: listet die Subfeatures des Moduls CALLER_FEATURENAME wie die Navigationstabelle.
 * Ein verschachteltes Untermenü öffnet wieder diese Activity.
 */
public class SubMenuActivity extends BaseActivity {
    protected String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submenu);
        // Must be set before anything below, because every config lookup in onCreate and onRestart
        // uses this name.
        this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation; after a recreate the fragment manager brings back the existing
        // fragment, and this keeps it from being replaced by a fresh one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.wrapper, NavigationTableFragment.getInstance(featureName)).commit();
        }
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when the activity returns from being stopped, not on its first
        // start, so the first showing is tracked once, by onCreate.
        super.onRestart();

        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }
}
