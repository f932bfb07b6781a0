/*
 * Shows one flyer module's pages in a ViewPager, opened at a given page index. newInstance stores
 * the feature name and index in the arguments bundle, and onCreateView reads them back, logs a
 * screen view, and builds the pager with a FlyerDetailSlideshowAdapter for that feature.
 */
package de.rennemex.mlfbase.features.flyer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.flyer.adapter.FlyerDetailSlideshowAdapter;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * The flyer pages one by one in a ViewPager, opened at the page tapped in the grid.
 */
public class FlyerDetailSlideshowFragment extends Fragment {

    /**
     * Passing the values as arguments rather than fields lets Android restore them when it
     * recreates the fragment.
     */
    public static FlyerDetailSlideshowFragment newInstance(String featureName, int imageIndex) {
        FlyerDetailSlideshowFragment fragment = new FlyerDetailSlideshowFragment();
        Bundle args = new Bundle();
        args.putString("featureName", featureName);
        args.putInt("imageIndex", imageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String featureName = getArguments().getString("featureName");
        // The screen name is the module's TitleAnalytics value plus the flyer detail suffix.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.Flyer_Detail_ScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title"));

        View view = inflater.inflate(R.layout.fragment_flyer_detail_slideshow, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new FlyerDetailSlideshowAdapter(featureName));
        // Must follow setAdapter, since ViewPager ignores a current item while it has no adapter.
        // An index past the last page is clamped to the last page.
        pager.setCurrentItem(getArguments().getInt("imageIndex"));
        return view;
    }
}
