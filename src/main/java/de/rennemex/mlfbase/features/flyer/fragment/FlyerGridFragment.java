/*
 * Shows one flyer module's cached pages as a grid, or loads them first. onCreateView tries to
 * build FlyerGridAdapter, and on NoDataException it starts PEDataService for the module when
 * online, or swaps in NoDataSupportFragment when offline. The listen flag and progressDialog
 * connect callServiceShowProgress with dataLoaded. dataLoaded rebuilds the adapter for a matching
 * event or shows the no-data fragment for a null model, and in both cases ends the wait.
 */
package de.rennemex.mlfbase.features.flyer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.flyer.adapter.FlyerGridAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.widgets.NoDataSupportFragment;

/**
 * Shows the flyer pages as a grid. Without cached data it loads the module through PEDataService
 * when online, otherwise NoDataSupportFragment replaces it. A tap is handled by FlyerActivity.
 */
public class FlyerGridFragment extends BaseFragment {
    String featureName;
    GridView gridView;
    /**
     * True from callServiceShowProgress until the first null or matching ModuleDataLoadEvent;
     * while false, load events are ignored.
     */
    boolean listen = false;
    Feature featureType = Feature.Flyer;
    ProgressBarHandler progressDialog;

    public static FlyerGridFragment newInstance(String featureName) {
        FlyerGridFragment fragment = new FlyerGridFragment();
        Bundle args = new Bundle();
        args.putString("featureName", featureName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before anything else, because the adapter, the service intent and event matching
        // all depend on it.
        featureName = getArguments().getString("featureName");
        View view = inflater.inflate(R.layout.fragment_flyer_grid, container, false);
        gridView = (GridView) view.findViewById(R.id.gridview);
        try {
            gridView.setAdapter(new FlyerGridAdapter(featureName));
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(getActivity())) {
                callServiceShowProgress();
            } else {
                showNoData();
            }
        }
        return view;
    }

    public void callServiceShowProgress() {
        // Set before the service starts, so a quick result is not dropped
        listen = true;
        Intent dataServiceIntent = new Intent(getActivity(), PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(getActivity());
        progressDialog.show();

        // Stopping first ends any running instance, so this request starts the service fresh.
        getActivity().stopService(dataServiceIntent);
        getActivity().startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Events may arrive off the main thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isAdded check drops results that arrive after the fragment left its
                // activity, when its views and fragment manager can no longer be used.
                if (!listen || !isAdded()) {
                    return;
                }
                if (event.model == null) {
                    listen = false;
                    progressDialog.hide();
                    showNoData();
                } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                    try {
                        gridView.setAdapter(new FlyerGridAdapter(featureName));
                    } catch (NoDataException e) {
                        // still no data: keep the current view
                    } finally {
                        // Runs whether or not new data came in, so the progress bar is hidden once
                        // the matching event arrives.
                        progressDialog.hide();
                        listen = false;
                    }
                }
            }
        });
    }

    private void showNoData() {
        // Replaces whatever fragment sits in the activity's R.id.fragment container with the
        // no-data view.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new NoDataSupportFragment()).commit();
    }
}
