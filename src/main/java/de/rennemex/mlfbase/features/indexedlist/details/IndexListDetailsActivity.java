/*
 * Shows an indexed list for the feature named by the caller's CALLER_FEATURENAME extra, with a
 * LexiconTableSidebar bound to the list. If the settings module names this feature as the details
 * feature and a stored TrendKojeID exists, a BasicDetailFragment for that id replaces the list
 * instead. When building the list adapter throws NoDataException, the activity starts
 * PEDataService if online, shows progress, and waits for an Otto ModuleDataLoadEvent in
 * dataLoaded, which rebuilds the list or shows a NoDataFragment. The listen flag limits that
 * handler to loads this activity requested.
 */
package de.rennemex.mlfbase.features.indexedlist.details;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.fragments.BasicDetailFragment;
import de.rennemex.mlfbase.features.indexedlist.details.adapter.IndexListDetailsListAdapter;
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

public class IndexListDetailsActivity extends BaseActivity {

    /**
     * Created in callServiceShowProgress and hidden in dataLoaded; it stays null until a load is
     * requested, and dataLoaded only touches it while listen is true.
     */
    ProgressBarHandler progressDialog;
    protected String featureName;
    /**
     * Kept as a field so the same intent is passed to both stopService and startService.
     */
    Intent dataServiceIntent;

    /**
     * Set true when a load is requested and cleared once a matching result or a null model
     * arrives; events received while false are ignored.
     */
    boolean listen = false;

    /**
     * Its name is sent to the service as MODULETYPE and compared with the loaded model's feature
     * type in dataLoaded.
     */
    Feature featureType = Feature.IndexedList_Details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Key for every PEConfigReader lookup here and for matching loaded models, so the caller
        // must supply it.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")+ MLFGaIntStrings.IndexedListDetailsScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title"));

        setContentView(R.layout.activity_indexlistdetails);
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The saved-selection path applies only when details are visible and
            // List_DetailsFeature is non-null and equal to featureName; any exception in this
            // block is printed and the list is built instead.
            if (PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible") && PEConfigReader.getModule(Feature.Settings).getString("List_DetailsFeature") != null && PEConfigReader.getModule(Feature.Settings).getString("List_DetailsFeature").equals(featureName)) {
                String id = App.preferences.getString(App.TrendKojeID, null);
                // A blank or whitespace-only id counts as no selection.
                if (id != null && !id.trim().equals("")) {
                    // Dann ist bereits ein Element in der Liste ausgewählt
                    try {
                        BasicDetailFragment fragment = BasicDetailFragment.newInstance(featureName, Feature.IndexedList_Details, id);
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, fragment).commit();
                        // Returning skips the list setup below, so the fragment alone fills the
                        // wrapper, and a missing-data case shows NoDataFragment without trying the
                        // service.
                        return;
                    } catch (NoDataException e) {
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // If constructing the adapter throws NoDataException, the sidebar is never bound and
            // the catch decides between loading and the no-data view.
            ACKListView lv = (ACKListView)findViewById(R.id.activity_indexedlistdetails_listview);
            IndexListDetailsListAdapter la = new IndexListDetailsListAdapter(featureName);
            lv.setAdapter(la);
            LexiconTableSidebar lcs=(LexiconTableSidebar) findViewById(R.id.sideBar);
            lcs.setListView(lv);

        } catch (NoDataException ex) {
            // Offline, the no-data view shows at once; online, a service load is started and the
            // list is built later in dataLoaded.
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")+ MLFGaIntStrings.IndexedListDetailsScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    public void callServiceShowProgress() {
        listen = true;

        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();


        // Service stoppen wenn er bereits laeuft
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // The event may be posted from a non-UI thread, so views and fragments are changed inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    // A null model ends the wait and shows the no-data view.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        // Events for another feature type or name leave listen true and progress
                        // showing, so only the matching load ends the wait.
                        try {
                            ACKListView lv = (ACKListView)findViewById(R.id.activity_indexedlistdetails_listview);

                            IndexListDetailsListAdapter la = new IndexListDetailsListAdapter(featureName);
                            lv.setAdapter(la);

                            LexiconTableSidebar lcs=(LexiconTableSidebar) findViewById(R.id.sideBar);
                            lcs.setListView(lv);
                        } catch (NoDataException ex) {
                            // Still no data after the load: the no-data view shows. The finally
                            // block still runs after this return, so progress is hidden and
                            // listening ends.
                            getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                            return;
                        } finally {
                            // Runs whether the adapter was built or threw, so every matching event
                            // ends progress and listening.
                            progressDialog.hide();
                            listen = false;
                        }
                    }
                }
            }
        });
    }
}
