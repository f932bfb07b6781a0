/*
 * Shows one page of the dashboard as a grid of menu icons for the page index passed in the
 * arguments bundle. Grid spacing, column count and padding come from the App module config as
 * percentages of screen width or height, and App converts them to pixels.
 * PEConfigReader.getDashboardIcons supplies the icon list for that index. The list and the index
 * then go to DashboardPageImagesAdapter, which fills the grid. The other lifecycle overrides only
 * call super or log.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.adapters.DashboardPageImagesAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.List;

public class DashboardPageFragment extends BaseFragment implements
        View.OnClickListener {

    private View view;

    public static DashboardPageFragment instance;

    /**
     * Android recreates fragments through this public no-argument constructor, so the page index
     * is kept in the arguments bundle instead of a constructor parameter.
     */
    public DashboardPageFragment() {

    }

    private DashboardPageImagesAdapter adapter;

    /**
     * Stores the index under "pageIndex", and onCreateView reads it back from there. Build pages
     * through this factory, because getArguments() is null on a fragment that was given no
     * arguments.
     */
    public static DashboardPageFragment newInstance(int pageIndex) {
        DashboardPageFragment fragment = new DashboardPageFragment();

        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        fragment.setArguments(args);

        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_dashboard_page, container,
                false);

        GridView page = (GridView) view
                .findViewById(R.id.fragment_dashboard_page_page);

        // The same "MainMenuIconMarginP" value is used for both the vertical and horizontal gaps,
        // and both are measured against the screen width, so the two gaps come out equal.
        page.setVerticalSpacing(App.getInstance().getDevicePixelsPercentOfWidth(PEConfigReader.getModule(Feature.App).getInt("MainMenuIconMarginP")));
        page.setHorizontalSpacing(App.getInstance().getDevicePixelsPercentOfWidth(PEConfigReader.getModule(Feature.App).getInt("MainMenuIconMarginP")));

        // The column count comes straight from config; the GridView wraps the icons into rows from
        // it.
        page.setNumColumns(PEConfigReader.getModule(Feature.App).getInt("MainMenuColumns"));

        // Left and right padding use the horizontal margin percent of the width, top padding uses
        // the top margin percent of the height, and bottom padding is zero. The float values are
        // cut to int first, so 2.7 becomes 2 percent.
        page.setPadding(App.getInstance().getDevicePixelsPercentOfWidth((int) PEConfigReader.getModule(Feature.App).getFloat("MainMenuHorizontalMarginP")),
                App.getInstance().getDevicePixelsPercentOfHeight((int) PEConfigReader.getModule(Feature.App).getFloat("MainMenuTopMarginP")),
                App.getInstance().getDevicePixelsPercentOfWidth((int) PEConfigReader.getModule(Feature.App).getFloat("MainMenuHorizontalMarginP")),
                0);

        Logger.LogDebug("DashboardPageFragment: onCreateView()");

        // The icon names depend on the page index; the activity is passed as the context for the
        // lookup.
        List<String> list = PEConfigReader.getDashboardIcons(getArguments()
                .getInt("pageIndex"), getActivity());

        // The adapter also receives the page index, so it knows which dashboard page its icons
        // belong to.
        adapter = new DashboardPageImagesAdapter(getActivity(), list,
                getArguments().getInt("pageIndex"));

        page.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.Log("DashboardPageFragment: onResume()");
    }
}
