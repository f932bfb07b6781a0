/*
 * Hosts the flyer screen. It reads the feature name from the launching intent and titles the
 * screen from that feature's config module. On first creation it logs an analytics view and shows
 * the thumbnail grid. When the grid posts a FlyerChangeImageEvent, it swaps in the slideshow at
 * the tapped index, so the back button returns to the grid. Returning to the activity from the
 * stopped state logs the overview view again.
 */
package de.rennemex.mlfbase.features.flyer;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.FlyerChangeImageEvent;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerDetailSlideshowFragment;
import de.rennemex.mlfbase.features.flyer.fragment.FlyerGridFragment;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class FlyerActivity extends BaseFragmentActivity {
    /**
     * Feature name from the "CALLER_FEATURENAME" extra. Both fragments receive it, so they read
     * the same cached flyer record.
     */
    String featureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flyer);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A saved state exists only when the activity is recreated. The FragmentManager then
        // restores the current fragment and back stack itself, and replacing here would discard
        // that.
        if (savedInstanceState == null) {
            //Start analyticstracking for screenname
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.Flyer_Overview_ScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("Title"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, FlyerGridFragment.newInstance(featureName))
                    .commit();
        }
    }

    /**
     * Otto calls this for each posted FlyerChangeImageEvent while this activity is registered on
     * the bus. The event carries the grid position that was tapped.
     */
    @Subscribe
    public void onImageChangeListener(FlyerChangeImageEvent e) {
        // Adding to the back stack means the back button pops the slideshow and restores the grid
        // instead of leaving the activity.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack("flyerDetail")
                .replace(R.id.fragment, FlyerDetailSlideshowFragment.newInstance(featureName, e.imageIndex))
                .commit();
    }

    @Override
    protected void onRestart() {
        // onRestart runs only when the activity returns from being stopped, so this does not
        // double-count the view already logged in onCreate.
        super.onRestart();
        //Start analyticstracking for screenname
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.Flyer_Overview_ScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("Title"));
    }
}
