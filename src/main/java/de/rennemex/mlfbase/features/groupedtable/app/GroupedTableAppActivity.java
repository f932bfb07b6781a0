/*
 * Lists the cached apps of one grouped-table module and fetches the data when it is not cached
 * yet. onCreate reads the module name from the launching intent, records an analytics view, sets
 * the title and tries to build the list adapter. If the adapter reports no data, it starts
 * PEDataService with a progress bar when online, or shows NoDataFragment when offline. The listen
 * flag links callServiceShowProgress to the dataLoaded subscriber, so load events are handled only
 * while a request is pending.
 */
package de.rennemex.mlfbase.features.groupedtable.app;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.groupedtable.app.adapter.GroupedTableAppAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class GroupedTableAppActivity extends BaseActivity {
    /**
     * True only between callServiceShowProgress and the handling of a matching or failed load
     * event.
     */
    boolean listen = false;
    protected String featureName;
    Feature featureType = Feature.GroupedTable_App;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtabledetails);
        // Every config lookup below uses this name, so the launching intent must carry
        // "CALLER_FEATURENAME".
        this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        // Records the screen with the analytics title, that title plus the screen suffix, and the
        // display title.
        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")+ MLFGaIntStrings.GroupedTableAppScreenSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title"));

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            ACKListView listview = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);
            // The adapter reads the cache in its constructor and throws NoDataException when the
            // module has no usable cached data.
            listview.setAdapter(new GroupedTableAppAdapter(featureName));
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else{
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from a stopped state counts as a new screen view, so the view is tracked
        // again.
        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")+ MLFGaIntStrings.GroupedTableAppScreenSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    public void callServiceShowProgress(){
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", this.featureName);
        dataServiceIntent.putExtra("MODULETYPE", this.featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Stops any running instance first, so the request is delivered to a newly started
        // service.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event){
        // The UI changes below must run on the main thread, and the event may be posted from
        // elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listen){
                    // A null model means the load failed: listening stops and the no-data view
                    // replaces the list.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else {
                        // Events for other modules are ignored; listen stays true and the progress
                        // bar keeps showing until a matching event arrives.
                        if (event.model.getFeatureType().equals(GroupedTableAppActivity.this.featureType.name()) && event.model.getFeatureName().equals(GroupedTableAppActivity.this.featureName)) {
                            try {
                                ACKListView listview = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);
                                listview.setAdapter(new GroupedTableAppAdapter(featureName));
                            } catch (NoDataException e) {
                                // Still no data: the no-data view shows. The finally block still
                                // runs, so the progress bar is hidden and listening stops.
                                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                                return;
                            } finally {
                                progressDialog.hide();
                                listen = false;
                            }
                        }
                    }
                }
            }
        });
    }
}
