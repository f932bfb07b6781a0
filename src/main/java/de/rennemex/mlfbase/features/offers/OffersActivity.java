/*
 * Shows the module's offers in a HeaderListView through OffersListAdapter. When nothing is cached,
 * it starts PEDataService while online and waits for dataLoaded, and otherwise shows
 * NoDataFragment. An action bar item opens the configured shopping list and carries a badge
 * counting all shopping list rows. The badge view is put in the static badgeCounter for the
 * adapter to update, and onResume refreshes the adapter and the menu so that changes made
 * elsewhere show up.
 */
package de.rennemex.mlfbase.features.offers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.offers.adapter.OffersListAdapter;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataFragment;

/**
 * Zeigt die aktuellen Angebote eines Marktes, gruppiert nach Gruppe 1 und Gruppe 2
 */
public class OffersActivity extends BaseActivity {

    /**
     * Badge im Menü mit der Anzahl der Einträge der Einkaufsliste; OffersListAdapter setzt sie bei
     * + und −. Null, solange kein Menü angezeigt wird.
     */
    public static TextView badgeCounter;

    /**
     * Stays null until init succeeds, which is why onResume checks it.
     */
    OffersListAdapter adapter;
    ProgressBarHandler progressDialog;
    protected String featureName;
    Intent dataServiceIntent;
    /**
     * True from callServiceShowProgress until the first null or matching event.
     */
    boolean listen = false;
    Feature featureType = Feature.Offers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        // Sends TitleAnalytics, the same value plus the offers suffix, and the Title.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.OffersScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title"));
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            init();
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                showNoData();
            }
        }
    }

    /**
     * The adapter is assigned before it is attached; if its constructor throws, the field keeps
     * its previous value.
     */
    private void init() throws NoDataException {
        adapter = new OffersListAdapter(featureName);
        ((HeaderListView) findViewById(R.id.offersListView)).setAdapter(adapter);
    }

    /**
     * The NoDataFragment replaces the screen content.
     */
    private void showNoData() {
        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.OffersScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Die Einkaufsliste kann inzwischen geändert worden sein (Detail, Einkaufsliste): Zähler
        // der Zeilen und Badge neu aufbauen
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // This makes the system call onPrepareOptionsMenu again, which recounts the badge.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that the static field does not keep this activity's menu view after it is
        // gone.
        badgeCounter = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offers, menu);
        // The item uses its own action view, whose clicks do not reach onOptionsItemSelected, so
        // they are wired here to the same action.
        menu.findItem(R.id.action_offers_shoppinglist).getActionView().findViewById(R.id.offers_linktoshoppinglist)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openShoppingList();
                    }
                });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu refresh and sets the item's visibility and the badge each time.
        MenuItem item = menu.findItem(R.id.action_offers_shoppinglist);
        String shoppingList = PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName");
        // With the list turned off or no list name set, the item is hidden and badgeCounter
        // cleared, so the adapter has no badge to update.
        if (!PEConfigReader.getModuleByString(featureName).getBool("ShoppingListEnabled") || shoppingList == null || shoppingList.isEmpty()) {
            item.setVisible(false);
            badgeCounter = null;
            return true;
        }
        badgeCounter = (TextView) item.getActionView().findViewById(R.id.offers_badge);
        // Wie bei den Rezepten zählt die Badge alle Einträge der Einkaufsliste
        int count = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
        badgeCounter.setText(String.valueOf(count));
        badgeCounter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the list when the item is selected through the menu.
        if (item.getItemId() == R.id.action_offers_shoppinglist) {
            openShoppingList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openShoppingList() {
        Intent intent = new Intent(getApplicationContext(), ShoppingListActivity.class);
        // Needed because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The configured list name becomes the shopping list's own CALLER_FEATURENAME.
        intent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName"));
        startActivity(intent);
    }

    /**
     * Startet den Datenservice für dieses Modul und zeigt den Fortschritt, bis dataLoaded kommt
     */
    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Stopping first means a running instance is stopped and a fresh one handles these extras.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // The handling runs on the UI thread, since bus events may arrive from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events that arrive with no load waiting are ignored.
                if (listen) {
                    // A null model ends any wait with the no-data screen, whichever module it came
                    // from.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        showNoData();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        // listen is reset before init, so a failing init is not retried by later
                        // events.
                        listen = false;
                        progressDialog.hide();
                        try {
                            // If the loaded data still makes no adapter, NoDataFragment is shown.
                            init();
                        } catch (NoDataException e) {
                            // geladen, aber kein gültiges Angebot
                            showNoData();
                        }
                    }
                }
            }
        });
    }
}
