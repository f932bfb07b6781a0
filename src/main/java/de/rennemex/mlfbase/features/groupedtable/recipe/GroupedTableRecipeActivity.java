/*
 * Shows the recipe list for the module named by the caller, building the list adapter from data
 * already stored for that module. When the adapter reports no data, the screen either starts a
 * background data service and shows a progress dialog (when online) or swaps in a no-data fragment
 * (when offline). Loaded results arrive through an Otto `@Subscribe` handler, which acts only
 * while `listen` is set and only on an event whose model matches this screen's feature type and
 * name.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecipeListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class GroupedTableRecipeActivity extends BaseActivity {

	ACKListView listView;
	Intent dataServiceIntent;
	ProgressBarHandler progressDialog;
	/**
	 * Gates `dataLoaded`: set by `callServiceShowProgress` and cleared once a null or matching
	 * event is handled, so events that arrive when no request is pending are ignored.
	 */
	boolean listen = false;
	protected String featureName;
	Feature featureType = Feature.GroupedTable_Recipe;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_groupedtabledetails);
		
		// Every configuration lookup below is keyed on this module name.
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);
		
		try {
			listView.setAdapter(new GroupedTableRecipeListAdapter(featureName));
		} catch (NoDataException e) {
			if (NetworkStateUtil.isOnline(this)) {
				callServiceShowProgress();
			} else {
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.wrapper,
								new NoDataFragment())
						.commit();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")
						+ MLFGaIntStrings.GroupedTableRecipesScreenSuffix,
				PEConfigReader.getModuleByString(featureName).getString("Title"));
	}

	public void callServiceShowProgress() {
		listen = true;
		dataServiceIntent = new Intent(this, PEDataService.class);
		dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", featureName);
		dataServiceIntent.putExtra("MODULETYPE", featureType.name());
		progressDialog = new ProgressBarHandler(this);
		progressDialog.show();
		// Any running instance of the service is stopped before the new start request carrying
		// this module's name and type.
		stopService(dataServiceIntent);
		startService(dataServiceIntent);
	}
	
	@Subscribe
	public void dataLoaded(final ModuleDataLoadEvent event) {
		// Views and the dialog are only touched on the UI thread, whatever thread posted the
		// event.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (listen) {
					// A null model ends the wait and falls back to the no-data fragment.
					if (event.model == null) {
						listen = false;
						progressDialog.hide();
						getFragmentManager()
								.beginTransaction()
								.replace(R.id.wrapper,
										new NoDataFragment())
								.commit();
					} else {
						// Both the feature type and the module name must match, so loads for other
						// modules leave `listen` set and the dialog open.
						if (event.model.getFeatureType().equals(
								featureType.name())
								&& event.model.getFeatureName().equals(
										featureName)) {
							
							// The adapter is rebuilt from the freshly stored data; `finally` hides
							// the dialog and stops listening whether or not data now exists.
							try {
								listView.setAdapter(new GroupedTableRecipeListAdapter(featureName));
							} catch (NoDataException e) {
								// still no data; the progress dialog is closed below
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
