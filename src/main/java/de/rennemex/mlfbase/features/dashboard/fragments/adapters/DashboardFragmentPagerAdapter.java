/*
 * Feeds the dashboard ViewPager one DashboardPageFragment per page of icons. The page count comes
 * from the grid size in the App module config and from the number of dashboard modules.
 */
package de.rennemex.mlfbase.features.dashboard.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rennemex.mlfbase.features.dashboard.fragments.DashboardPageFragment;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragmentPagerAdapter extends FragmentPagerAdapter {
    public List<DashboardPageFragment> fragments = new ArrayList<DashboardPageFragment>();

    public DashboardFragmentPagerAdapter(FragmentManager childFragmentManager) {
        super(childFragmentManager);
    }
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
        // the cached fragments.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return DashboardPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        int number = PEConfigReader.getModule(Feature.App).getInt("MainMenuRows") * PEConfigReader.getModule(Feature.App).getInt("MainMenuColumns");
        // Integer ceiling division. For example, 3 rows times 3 columns gives 9, and 20 modules
        // give (20+8)/9 = 3 pages, while 0 modules give 0 pages. Math.ceil gets an int here and
        // changes nothing. A row or column count of 0 makes the division throw
        // ArithmeticException.
        return (int)Math.ceil((PEConfigReader.firstLevelModulesWithDashboardIcons.size()+number-1)/number);
    }


}
