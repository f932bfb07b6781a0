/*
 * Builds the dashboard screen: a ViewPager whose pages come from DashboardFragmentPagerAdapter,
 * with a circle page indicator below it. The indicator colors come from the App module config and
 * are applied only when "PageIndicatorColorCurrent" is a non-empty string. The indicator is bound
 * to the pager only when there is more than one page; otherwise it is hidden. One shared instance
 * is kept in a static field and returned by getInstance.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.adapters.DashboardFragmentPagerAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class DashboardFragment extends BaseFragment {

    /**
     * Filled lazily by getInstance and never cleared in this class, so every caller gets the same
     * fragment object.
     */
    public static DashboardFragment fragment;
    public  ViewPager mViewPager;
    private CirclePageIndicator mIndicator;
    boolean reinit = false;

    /**
     * Creates the instance on the first call only; later calls return the cached object.
     */
    public static DashboardFragment getInstance(){
        if(fragment == null){
            fragment = new DashboardFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container,
                false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        // The current-page color key is the switch for all indicator colors; when it is empty, the
        // indicator keeps its own default colors.
        if (!PEConfigReader.getModule(Feature.App).getString("PageIndicatorColorCurrent").equals("")) {

            int bgColorIndicatorPassive = PEConfigReader.getModule(Feature.App).getColorAsInt("PageIndicatorColor");
            int bgColorIndicatorActive = PEConfigReader.getModule(Feature.App).getColorAsInt("PageIndicatorColorCurrent");

            mIndicator.setFillColor(bgColorIndicatorPassive);
            mIndicator.setStrokeColor(bgColorIndicatorPassive);
            mIndicator.setFillColor(bgColorIndicatorActive);
            mIndicator.setPageColor(bgColorIndicatorPassive);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            }
        }
        // Uses the child fragment manager so the page fragments belong to this fragment and follow
        // its lifecycle.
        DashboardFragmentPagerAdapter adapter = new DashboardFragmentPagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(adapter);
        // With zero or one page there is nothing for the dots to switch between, so the indicator
        // is set to GONE and takes no space.
        if (adapter.getCount() > 1) {
            mIndicator.setViewPager(mViewPager);
        } else {
            mIndicator.setVisibility(View.GONE);
        }

        return rootView;
    }

}
