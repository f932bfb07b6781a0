/*
 * Shows one article's poster image, chosen by the "ARTICLEGUID" and "CALLER_FEATURENAME" extras.
 * When online, onCreate reads the cached IndexedList_Poster JSON and picks the article with that
 * guid. onPostCreate, under the same online check, reports the view and loads the poster image
 * with a spinner. The image URL is built from the module's "PosterService" and "Vorlage" settings
 * and the article guid. Offline, onCreate shows an alert whose closing ends the activity, and
 * nothing is loaded or reported. onRestart reports the view again only if an article was loaded.
 */
package de.rennemex.mlfbase.features.indexedlist.poster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class IndexListPosterDetailActivity extends BaseActivity {

    /**
     * Variables
     */
    private TouchImageView mainImageView;
    private String featureName;
    /**
     * The selected article; it stays null when the screen opened offline.
     */
    private JsonObject item;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexlistposter_detail);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        if (NetworkStateUtil.isOnline(this)) {
            // The article list comes from the local cache; the online check only decides whether
            // the screen tries to show it at all.
            CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.IndexedList_Poster.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
            // Looks up the article whose "ArticleGuid" matches the guid passed in the intent.
            item = JsonUtils.findItemByArticleGuid(new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray(), getIntent().getStringExtra("ARTICLEGUID"));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(
                    "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK closes the screen.
                            finish();
                        }
                    });
            // The German message says the server could not be reached and asks the user to check
            // the mobile or WLAN connection and try again.
            builder.setMessage("Der Server konnte nicht erreicht werden. Bitte stellen Sie sicher, dass eine Verbindung per Mobilfunk oder WLAN besteht und versuchen Sie es noch einmal.");
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the dialog any other way also ends the activity, so the screen never
                    // stays open without an article.
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Uses the same online check as onCreate, because the item is loaded only on that path.
        if (NetworkStateUtil.isOnline(this)) {
            mainImageView = (TouchImageView) findViewById(R.id.mainImageView);
            // The label is built from the title, the suffix, "-" and the article's ArticleNumber,
            // and it matches the one sent from onRestart.
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix + "-" + item.get("ArticleNumber").getAsString());

            String imageUrl = PEModulesUrlHelper.getImageUrlForPEPosterService(PEConfigReader.getModuleByString(featureName).getString("PosterService"), item.get("ArticleGuid").getAsString(), PEConfigReader.getModuleByString(featureName).getString("Vorlage"));

            // An empty URL means there is no poster to load, so the image view is hidden instead.
            if (!imageUrl.equals("")) {
                final ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);

                // The spinner shows while loading and is hidden on completion, failure and
                // cancellation.
                ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                        // On failure the image view is hidden as well, so no empty frame stays on
                        // screen.
                        mainImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        spinner.setVisibility(View.GONE);
                    }
                });
            } else {
                mainImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reports the view again when the user returns to this screen. The label matches the one
        // sent from onPostCreate; offline no item was loaded and nothing was reported.
        if (item != null) GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix + "-" + item.get("ArticleNumber").getAsString());
    }
}
