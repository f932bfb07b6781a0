/*
 * Shows a module's branch list, built from cached JSON by BranchesListAdapter. When that cache has
 * no usable data and the device is online, the activity starts PEDataService for this module and
 * waits for a ModuleDataLoadEvent, then rebuilds the adapter. When it is offline, or the load
 * returns nothing, NoDataFragment replaces the content in R.id.wrapper. The listen flag links the
 * two steps, so events are acted on only after callServiceShowProgress has requested a load.
 */
package de.rennemex.mlfbase.features.branches;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.branches.adapter.BranchesListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class BranchesActivity extends BaseActivity {

	protected String featureName;
	/**
	 * True only from callServiceShowProgress until a null-model event or an event matching this
	 * feature is handled; events arriving while false are ignored.
	 */
	boolean listen = false;
	Feature featureType = Feature.Branches;
	Intent dataServiceIntent;
	ProgressBarHandler progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_branches);

		// Extract feature name key
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		// Track view and set title
		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")
						+ MLFGaIntStrings.GroupedTableDetailsScreenSuffix,
				PEConfigReader.getModuleByString(featureName).getString("Title"));
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

		// Show the back button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Set adapter
		try {
			ACKListView listView = (ACKListView) findViewById(R.id.activity_branches_listview);
			// The adapter constructor throws NoDataException when no cache row exists for this
			// feature name or the cached JSON has no "articles" array.
			listView.setAdapter(new BranchesListAdapter(featureName));
		} catch (NoDataException e) {
			// Check if we have connectivity
			if (NetworkStateUtil.isOnline(this)) {
				callServiceShowProgress();
			} else

				getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs again on restart, so returning to this activity is tracked as a further screen
		// view.
		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")
						+ MLFGaIntStrings.GroupedTableDetailsScreenSuffix,
				PEConfigReader.getModuleByString(featureName).getString("Title"));
	}

	public void callServiceShowProgress() {
		listen = true;
		dataServiceIntent = new Intent(this, PEDataService.class);
		// The feature name and type sent here are the same values the event handler later compares
		// against the event's model.
		dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", featureName);
		dataServiceIntent.putExtra("MODULETYPE", featureType.name());

		// The progress bar exists only after this method runs; the handler calls hide() on it, and
		// listen ensures it was created.
		progressDialog = new ProgressBarHandler(this);
		progressDialog.show();

		// Stop any existing service calls
		stopService(dataServiceIntent);

		// Start service call
		startService(dataServiceIntent);
	}

	@Subscribe
	public void branchDataLoaded(final ModuleDataLoadEvent event) {
		// View and fragment changes are posted to the UI thread, whichever thread delivers the
		// event.
		BranchesActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Check if we're listening
				if (listen) {

					// A null model ends the wait with the no-data view. Events for another feature
					// or type match neither branch and leave listen true, so waiting continues.
					if (event.model == null) {
						listen = false;
						progressDialog.hide();
						getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();

					}

					// Check if we've got live data for this feature
					else if ((event.model.getFeatureType().equals(featureType.name())) && (event.model.getFeatureName().equals(featureName))) {
						// A new adapter re-reads the cache for this feature.
						try {
							// Load listview
							ACKListView listView = (ACKListView) findViewById(R.id.activity_branches_listview);

							// Set adapter
							listView.setAdapter(new BranchesListAdapter(featureName));

						} catch (NoDataException e) {
							// Still no data after the load: the no-data view shows.
							getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
						} finally {
							// Runs even if the cache is still unusable after the load, so the
							// progress bar always hides and listening stops.
							progressDialog.hide();
							// Set status
							listen = false;
						}
					}
				}
			}
		});

	}

}
