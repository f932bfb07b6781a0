/*
 * Loads and shows one events module's list, falling back to a network load or a no-data screen
 * when the cache has nothing usable. onCreate tries to build EventsListAdapter, and a
 * NoDataException leads to callServiceShowProgress when online or to NoDataFragment in the wrapper
 * when offline. The listen flag and progressDialog are shared between starting a load and
 * eventsDataLoaded. eventsDataLoaded rebuilds the adapter for a matching result or shows
 * NoDataFragment for a null model, and in both cases hides the progress and ends the wait.
 */
package de.rennemex.mlfbase.features.events;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.events.adapter.EventsListAdapter;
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
 * Shows the events list from cached data. If nothing is cached, it requests the module data from
 * PEDataService when online, and otherwise shows NoDataFragment. A row opens EventsDetailActivity.
 */
public class EventsActivity extends BaseActivity {

	/**
	 * Read from the launching intent and used both as the config module key and to match incoming
	 * load events against this screen.
	 */
	protected String featureName;
	/** True only from callServiceShowProgress until the first null or matching ModuleDataLoadEvent. */
	boolean listen = false;
	Feature featureType = Feature.Events;
	Intent dataServiceIntent;
	ProgressBarHandler progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_events);

		// Must be set before trackView and setTitle, because both look up the config module by
		// this name.
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		trackView();
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			ACKListView listView = (ACKListView) findViewById(R.id.activity_events_listview);
			listView.setAdapter(new EventsListAdapter(featureName));
		} catch (NoDataException e) {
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
		trackView();
	}

	private void trackView() {
		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.EventsScreenSuffix,
				PEConfigReader.getModuleByString(featureName).getString("Title"));
	}

	public void callServiceShowProgress() {
		// Set before the service starts, so a quick result event is not dropped
		listen = true;
		dataServiceIntent = new Intent(this, PEDataService.class);
		dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", featureName);
		dataServiceIntent.putExtra("MODULETYPE", featureType.name());

		progressDialog = new ProgressBarHandler(this);
		progressDialog.show();

		// Stopping first means a service instance that is still running is ended before this
		// request is delivered to a fresh start.
		stopService(dataServiceIntent);
		startService(dataServiceIntent);
	}

	/**
	 * Receives every ModuleDataLoadEvent posted on the bus, including those for other modules;
	 * filtering happens inside the runnable.
	 */
	@Subscribe
	public void eventsDataLoaded(final ModuleDataLoadEvent event) {
		// Events may arrive off the main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!listen) {
					return;
				}
				// A null model ends the wait whatever module was requested, since it cannot be
				// matched by type or name.
				if (event.model == null) {
					listen = false;
					progressDialog.hide();
					getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
				} else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
					try {
						ACKListView listView = (ACKListView) findViewById(R.id.activity_events_listview);
						listView.setAdapter(new EventsListAdapter(featureName));
					} catch (NoDataException e) {
						// still no data: the no-data view shows
						getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
					} finally {
						// Runs whether the adapter was built or NoDataFragment was shown, so a
						// finished load never leaves the progress bar visible.
						progressDialog.hide();
						listen = false;
					}
				}
			}
		});
	}
}
