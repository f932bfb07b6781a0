/*
 * Shows the poster list for the feature named in the "CALLER_FEATURENAME" extra, together with a
 * letter sidebar tied to the list. onCreate first tries to build the list adapter from cached
 * data. If that throws NoDataException, it either asks PEDataService to fetch the module while a
 * progress bar shows (online) or shows NoDataFragment (offline). dataLoaded receives
 * ModuleDataLoadEvent from the Otto bus and acts only while listen is true. It also skips events
 * for other feature types or names, then rebuilds the list or shows the no-data view.
 */
package de.rennemex.mlfbase.features.indexedlist.poster;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.indexedlist.poster.adapter.IndexListPosterListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.LexiconTableSidebar;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class IndexListPosterActivity extends BaseActivity {
    /**
     * Variables
     */
    Intent dataServiceIntent;
    protected String featureName;
    ProgressBarHandler progressDialog;

    /**
     * True only between a data request and the handled reply, so events that arrive at other times
     * are ignored.
     */
    boolean listen = false;
    /**
     * Sent to the service and compared with each event's feature type.
     */
    Feature featureType = Feature.IndexedList_Poster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        // Reports the screen view using the module's "TitleAnalytics" and "Title" config values.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.IndexedListDetailsScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("Title"));

        setContentView(R.layout.activity_indexlistposter);
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            ACKListView ml = (ACKListView) findViewById(R.id.activity_indexedlistposter_listview);
            // The adapter constructor can throw NoDataException when no usable cache exists, which
            // leads to the catch below.
            ml.setAdapter(new IndexListPosterListAdapter(featureName));

            LexiconTableSidebar exampleTableSidebar = (LexiconTableSidebar) findViewById(R.id.sideBar);
            // The sidebar is linked only after the list has its adapter.
            exampleTableSidebar.setListView(ml);

        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                // Online, the data is fetched and the list is built when the load event arrives.
                callServiceShowProgress();
            } else {
                // Offline, the no-data fragment replaces the wrapper content.
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reports the view again each time the user returns to the screen.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.IndexedListDetailsScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    public void callServiceShowProgress() {
        // Set before the service starts, so the reply event is not ignored.
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Any running instance of the service is stopped first, so the request starts a fresh one.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // The event may arrive on a background thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    // A null model means the load produced nothing; the wait ends and the no-data
                    // view shows.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else {
                        // Events for other features leave listen true and the progress bar
                        // showing, so the wait goes on.
                        if (event.model.getFeatureType().equals(featureType.name())) {
                            if (event.model.getFeatureName().equals(featureName)) {
                                try {
                                    ACKListView ml = (ACKListView) findViewById(R.id.activity_indexedlistposter_listview);
                                    ml.setAdapter(new IndexListPosterListAdapter(featureName));

                                    LexiconTableSidebar exampleTableSidebar = (LexiconTableSidebar) findViewById(R.id.sideBar);
                                    exampleTableSidebar.setListView(ml);

                                } catch (NoDataException e) {
                                    // still no data: the no-data view shows
                                    getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                                } finally {
                                    // Whether the rebuild works or fails, the progress bar is
                                    // hidden and listening stops.
                                    progressDialog.hide();
                                    listen = false;
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
