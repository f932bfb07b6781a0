/*
 * Builds the meal list from the cached MealOfTheDay module into a list view. If the cache is
 * empty, it starts PEDataService and waits for dataLoaded on the bus. Each row shows the
 * DetailsTitleField of one cached article and opens the detail screen with that article's GUID.
 * The listen flag ties each event to the load this activity started.
 */
package de.rennemex.mlfbase.features.meal_of_the_day;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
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
 * Lists the meals of the cached MealOfTheDay module named by CALLER_FEATURENAME; a meal opens
 * MealOfTheDayDetailActivity. With no cached data, it loads through PEDataService when online and
 * shows NoDataFragment when offline.
 */
public class MealOfTheDayActivity extends BaseActivity {

    /**
     * Uses the list of the grouped-table details layout that this screen loads.
     */
    ACKListView listView;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    /**
     * Set by callServiceShowProgress and cleared by the first null or matching event.
     */
    boolean listen = false;
    protected String featureName;
    /**
     * Sent as MODULETYPE and compared with each loaded model's type.
     */
    Feature featureType = Feature.MealOfTheDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtabledetails);

        // Must be read before the title and tracking calls, which look up the module by this name.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        trackView();

        listView = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);
        try {
            listView.setAdapter(new MealOfTheDayListAdapter(featureName));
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
        // Passes the TitleAnalytics value, the same value plus the meal-of-the-day suffix, and the
        // Title.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    /**
     * Sets listen first so that the coming result is accepted.
     */
    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Stopping first means a running instance is stopped and a fresh one handles this module's
        // extras.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Bus events can come from a background thread, so the handling runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events that arrive when no load is waiting are dropped.
                if (!listen) return;
                // A null model ends the wait and shows NoDataFragment, whichever module the event
                // was for.
                if (event.model == null) {
                    listen = false;
                    progressDialog.hide();
                    getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                    // Only reached for this module's type and name; if the adapter still fails,
                    // the list stays empty and no NoDataFragment is shown.
                    try {
                        listView.setAdapter(new MealOfTheDayListAdapter(featureName));
                    } catch (NoDataException e) {
                        // still no data; the progress dialog is closed below
                    } finally {
                        progressDialog.hide();
                        listen = false;
                    }
                }
            }
        });
    }

    /**
     * One row per cached meal, titled by the DetailsTitleField of the module config.
     */
    static class MealOfTheDayListAdapter extends BaseAdapter {
        /**
         * The cached "articles" array; positions index it directly.
         */
        JsonArray items;
        String featureName;

        /**
         * A missing row, a null or non-JSON value, or a missing "articles" key all end in
         * NoDataException, and the first matching row is used.
         */
        MealOfTheDayListAdapter(String featureName) throws NoDataException {
            try {
                this.featureName = featureName;
                CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                        .where(CacheModelDao.Properties.FeatureType.eq(Feature.MealOfTheDay.name()))
                        .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
                items = new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
            } catch (Exception e) {
                throw new NoDataException();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; rows read items by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so position 0 has id 0.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated and tinted only when no view is recycled; the tint stays on the
                // recycled view.
                convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_groupedtabledetails_rowlayout, parent, false);
                ((ImageView) convertView.findViewById(R.id.image1)).setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
            }
            // Applied on every bind, since a recycled row may carry another row's colouring.
            App.getInstance().processTableItemsTextColor(convertView);

            // Final so that the click listener opens the article bound at this position.
            final JsonObject item = items.get(position).getAsJsonObject();
            // An article without the configured title key gets an empty label.
            String titleField = PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField");
            ((TextView) convertView.findViewById(R.id.mainText)).setText(item.has(titleField) ? item.get(titleField).getAsString() : "");

            // The listener is replaced on every bind so that a recycled row does not open the
            // article it held before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(App.getInstance(), MealOfTheDayDetailActivity.class);
                    // Required because the detail is started from the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("CALLER_FEATURENAME", featureName);
                    // Only the feature name and the GUID are passed; no position is sent.
                    intent.putExtra("ARTICLEGUID", item.get("ArticleGuid").getAsString());
                    App.getInstance().startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
