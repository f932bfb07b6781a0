/*
 * Shows the link articles of a grouped-table module and opens them in this screen's own web view.
 * onCreate builds the inner adapter from the cache; if that throws NoDataException, it starts
 * PEDataService while online and otherwise shows NoDataFragment. dataLoaded receives the bus
 * result on the UI thread and, while listen is set, builds the adapter again or shows
 * NoDataFragment. A row tap calls openPage, which swaps the list for the web view; onBackPressed
 * walks the page history and then swaps back. featureName, listen, listView and webView are shared
 * by all of these steps.
 */
package de.rennemex.mlfbase.features.groupedtable.web;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
 * Lists the web links of a grouped-table module. A row opens the page held in its WebUrlField in
 * the web view of this screen; back leaves the page (or its history) and shows the list again.
 */
public class GroupedTableWebActivity extends BaseActivity {
    /**
     * True only from callServiceShowProgress until the first null or matching event, so later or
     * unrelated events are ignored.
     */
    boolean listen = false;
    protected String featureName;
    /**
     * Sent to the service as MODULETYPE and compared with the type of each loaded model.
     */
    Feature featureType = Feature.GroupedTable_Web;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    ACKListView listView;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupedtableweb);
        // Every config lookup below uses this name, so it has to be read before the title and
        // tracking calls.
        this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        trackView();
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ACKListView) findViewById(R.id.activity_groupedtabledetails_listview);
        webView = (WebView) findViewById(R.id.webview);
        // Pages run their scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links inside the page stay in this web view
        webView.setWebViewClient(new WebViewClient());

        try {
            // The adapter constructor throws NoDataException when nothing usable is cached for
            // this module.
            listView.setAdapter(new GroupedTableWebAdapter(featureName));
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                // Offline with no cache: the NoDataFragment replaces the screen content.
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackView();
    }

    /**
     * Sends the module's TitleAnalytics, the same value plus the web screen suffix, and the Title.
     */
    private void trackView() {
        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableWebScreenSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    /**
     * Called from a row click with the row text and the trimmed URL. It tracks the item with the
     * item suffix, titles the screen with the row text, then hides the list and loads the URL into
     * the now visible web view.
     */
    void openPage(String title, String url) {
        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableWebItemSuffix,
                title);
        setTitle(title);
        listView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // While a page is shown, back never leaves the activity: it goes back in the web history,
        // and only on the first page does it return to the list.
        if (webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.setVisibility(View.GONE);
                // Loading about:blank replaces the page that is being hidden.
                webView.loadUrl("about:blank");
                listView.setVisibility(View.VISIBLE);
                // Restores the module title that openPage replaced.
                setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Sets listen before starting the load so that dataLoaded accepts its result.
     */
    public void callServiceShowProgress() {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", this.featureName);
        dataServiceIntent.putExtra("MODULETYPE", this.featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Stopping first means a running instance is stopped and a fresh one handles these extras.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Bus events can arrive off the UI thread, so all view changes run through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!listen) return;
                // A null model counts as a failed load for whatever load is waiting, whichever
                // module it came from.
                if (event.model == null) {
                    listen = false;
                    progressDialog.hide();
                    getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                    try {
                        listView.setAdapter(new GroupedTableWebAdapter(featureName));
                    } catch (NoDataException e) {
                        // still no data; the progress dialog is closed below
                    } finally {
                        // Runs even if the adapter still fails; the list then stays without an
                        // adapter and no NoDataFragment is shown.
                        progressDialog.hide();
                        listen = false;
                    }
                }
            }
        });
    }

    /**
     * Rows for the articles with a non-blank WebUrlField value; the others are left out.
     */
    class GroupedTableWebAdapter extends BaseAdapter {
        /**
         * Only the articles that pass the URL filter; positions index this filtered array, not the
         * cached one.
         */
        JsonArray items = new JsonArray();
        String featureName;

        /**
         * Uses the same first-row cache lookup as the other lists, and any exception becomes
         * NoDataException.
         */
        GroupedTableWebAdapter(String featureName) throws NoDataException {
            try {
                this.featureName = featureName;
                CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                        .where(CacheModelDao.Properties.FeatureType.eq(Feature.GroupedTable_Web.name()))
                        .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
                String urlField = PEConfigReader.getModuleByString(featureName).getString("WebUrlField");
                for (JsonElement elem : new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray()) {
                    JsonObject item = elem.getAsJsonObject();
                    // An article is kept only if the URL field exists, is not JSON null and is not
                    // blank after trimming. For articles A (URL " ") and B (URL "x"), only B is
                    // kept, at position 0.
                    if (item.has(urlField) && !item.get(urlField).isJsonNull() && !item.get(urlField).getAsString().trim().isEmpty()) {
                        items.add(item);
                    }
                }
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Only a newly inflated row is tinted; a recycled row keeps its tint.
                convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_groupedtabledetails_rowlayout, parent, false);
                ((ImageView) convertView.findViewById(R.id.image1)).setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
            }
            App.getInstance().processTableItemsTextColor(convertView);

            // item and text are final so that the click listener uses the values bound for this
            // position.
            final JsonObject item = items.get(position).getAsJsonObject();
            String textField = PEConfigReader.getModuleByString(featureName).getString("ItemTextField");
            final String text = item.has(textField) ? item.get(textField).getAsString() : "";
            ((TextView) convertView.findViewById(R.id.mainText)).setText(text);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL field name is read again at click time, and the value is trimmed, as
                    // in the filter, so it is non-blank while the config stays the same.
                    openPage(text, item.get(PEConfigReader.getModuleByString(featureName).getString("WebUrlField")).getAsString().trim());
                }
            });
            return convertView;
        }
    }
}
