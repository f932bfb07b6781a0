/*
 * Shows the list for the grouped-table module named by the intent's "CALLER_FEATURENAME" extra or,
 * when the settings module selects this feature and a stored ID exists, a single detail fragment
 * instead. The list adapter is built from data already loaded. When it throws NoDataException, the
 * activity either starts PEDataService and shows a progress bar if online, or swaps in a no-data
 * fragment if offline. The @Subscribe method dataLoaded receives the load event. The listen flag
 * makes it act only after callServiceShowProgress, which also creates the progressDialog it hides.
 */
package de.rennemex.mlfbase.features.groupedtable.details;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.generic.fragments.BasicDetailFragment;
import de.rennemex.mlfbase.features.groupedtable.details.adapter.GroupedTableDetailsListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

/**
 * Grouped table details activity.
 */
public class GroupedTableDetailsActivity extends BaseActivity {

	ACKListView listView;
	ProgressBarHandler progressDialog;
	Intent dataServiceIntent;
	int itemCount=0;
	/**
	 * True only from callServiceShowProgress until a null-model or matching event is handled;
	 * while false, every event is ignored.
	 */
	boolean listen = false;

	Feature featureType;
	protected String featureName;

	public GroupedTableDetailsActivity()
	{
		// Fixed here; sent to the service as MODULETYPE and compared by name with each incoming
		// event model.
		this.featureType = Feature.GroupedTable_Details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupedtabledetails);

		this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		this.listView = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);

		GA.trackView(PEConfigReader.getModuleByString(featureName)
				.getString("TitleAnalytics"), PEConfigReader
				.getModuleByString(featureName).getString("TitleAnalytics")
				+ MLFGaIntStrings.GroupedTableDetailsScreenSuffix, PEConfigReader
				.getModuleByString(featureName).getString("Title"));

		this.setTitle(PEConfigReader
				.getModuleByString(featureName).getString("Title"));

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Any exception thrown while reading the settings module is printed, and the list path
		// below runs instead.
		try {


			//Show Details as extra Fragment when flag set and Trendkoje available
			if(PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible")&&PEConfigReader.getModule(Feature.Settings).getString("List_DetailsFeature").equals(featureName))
			{
				// The fragment path needs a stored ID that is non-null and not blank after
				// trimming; otherwise control falls through to the list.
				String id=App.preferences.getString(App.TrendKojeID, null);
				if(id!=null&&!id.trim().equals(""))
				{

					try {

						BasicDetailFragment fragment = BasicDetailFragment
								.newInstance(featureName, Feature.GroupedTable_Details, id);

						getFragmentManager().beginTransaction()
								.replace(R.id.wrapper, fragment).commit();

						// Returning skips the list setup, so the fragment placed in R.id.wrapper
						// stays.
						return;
					} catch (NoDataException e) {

						getFragmentManager().beginTransaction()
								.replace(R.id.wrapper, new NoDataFragment()).commit();

						return;
					}

				}

			}



		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			
			// The adapter reads the data for featureName when constructed; a NoDataException here
			// means none is loaded yet.
			this.listView.setAdapter(new GroupedTableDetailsListAdapter(featureName));

		} catch (NoDataException e) {
			
			if( NetworkStateUtil.isOnline(this)){

				this.callServiceShowProgress();

			}else{

				getFragmentManager().beginTransaction()
						.replace(R.id.wrapper, new NoDataFragment()).commit();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		GA.trackView(PEConfigReader.getModuleByString(featureName)
				.getString("TitleAnalytics"), PEConfigReader
				.getModuleByString(featureName).getString("TitleAnalytics")
				+ MLFGaIntStrings.GroupedTableDetailsScreenSuffix, PEConfigReader
				.getModuleByString(featureName).getString("Title"));
	}

	public void callServiceShowProgress() {

		this.listen = true;
		this.dataServiceIntent = new Intent(GroupedTableDetailsActivity.this,
				PEDataService.class);
		this.dataServiceIntent
				.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", this.featureName);
		dataServiceIntent.putExtra("MODULETYPE", this.featureType.name());

		this.progressDialog = new ProgressBarHandler(GroupedTableDetailsActivity.this);
		this.progressDialog.show();
		// Stopping first ends any running PEDataService instance, so this request starts the
		// service anew.
		this.stopService(dataServiceIntent);
		this.startService(dataServiceIntent);
	}

	@Subscribe
	public void dataLoaded(final ModuleDataLoadEvent event) {
		// The event may be delivered off the main thread, so view and fragment changes are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listen) {

					// A null model ends the wait with the no-data view; a model for another
					// feature type or name is ignored, and listening continues.
					if (event.model == null) {
						listen = false;
						progressDialog.hide();
						getFragmentManager().beginTransaction()
								.replace(R.id.wrapper, new NoDataFragment()).commit();
					} else if (event.model
						.getFeatureType().equals(featureType.name())&&event.model.getFeatureName().equals(featureName)) {

						try {

							listView.setAdapter(new GroupedTableDetailsListAdapter(featureName));

						} catch (NoDataException e) {
							// Still no data after the load: the no-data view shows.
							getFragmentManager().beginTransaction()
									.replace(R.id.wrapper, new NoDataFragment()).commit();
						} finally {
							// Runs whether or not the adapter was built, so the progress bar never
							// stays up after a matching event.
							progressDialog.hide();
							listen = false;
						}
					}
				}

			}
		});
	}
}
