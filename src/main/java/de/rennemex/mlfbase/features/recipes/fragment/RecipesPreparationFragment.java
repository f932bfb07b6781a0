/*
 * Shows the preparation page of one recipe. It loads the feature's cached JSON from the database,
 * finds the article by the guid in the fragment arguments, and fills a title, an HTML text built
 * from configured fields, and an image. The image view is hidden when there is no URL or loading
 * fails. A view is tracked in analytics on each onCreateView.
 */
package de.rennemex.mlfbase.features.recipes.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class RecipesPreparationFragment extends RecipesFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments must be set by whoever creates the fragment.
        final String featureName = getArguments().getString("featureName");
        String articleGuid = getArguments().getString("ARTICLEGUID");

        // Takes the first cache row for the Recipes type with this feature name; its value is JSON
        // with an "articles" array.
        CacheModel cacheModel = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.Recipes.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);

        JsonArray articles = new JsonParser().parse(cacheModel.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        final JsonObject item = JsonUtils.findItemByArticleGuid(articles, articleGuid);

        View rootView = inflater.inflate(R.layout.activity_recipes, container, false);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textMaintitle);
        // The config key "Name" gives the name of the JSON field that holds the recipe title.
        textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());

        TextView textContent = (TextView) rootView.findViewById(R.id.textView);
        textContent.setText(Html.fromHtml(processDetailText(featureName, item)));

        // Set image
        final ImageView mainImageView = (ImageView) rootView.findViewById(R.id.imageView);
        // The URL comes from the cache model, not from the item, and only the first generated URL
        // is used.
        String imageUrl = PEImageUrlGenerator.getImageUrlsForModel(cacheModel).get(0);
        // An empty URL or a failed load hides the view, so no empty image area stays on screen.
        if (!imageUrl.equals("")) {
            ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mainImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            mainImageView.setVisibility(View.GONE);
        }

        // Google Analytics hook
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableRecipesPreparationSuffix,
                PEConfigReader.getModuleByString(featureName).getString("TextPreparation") + " - " + item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString()
        );

        return rootView;
    }

    /**
     * Concatenates the item's configured preparation fields, with no separator, into HTML source.
     * Fields that the item lacks or that hold JSON null are skipped. E.g. fields "Step1,Step2"
     * holding "<p>a</p>" and "<p>b</p>" give "<p>a</p><p>b</p>".
     */
    String processDetailText(String _featureName, JsonObject item) {
        String output = "";
        String[] fields = PEConfigReader.getModuleByString(_featureName).getString("PreparationFields").split(",");
        // split returns an empty array only when the configured string is made up only of commas;
        // the output then stays "".
        if (fields.length == 0) {

        } else if (fields.length == 1) {
            // The first field goes through JsonUtils.getString, while the later fields are checked
            // here for presence and JSON null.
            output = JsonUtils.getString(item, fields[0]);
        } else if (fields.length > 1) {
            output = JsonUtils.getString(item, fields[0]);
            for (int i = 1; i < fields.length; i++) {
                if (fields[i] != null && item.has(fields[i]) && !item.get(fields[i]).isJsonNull()) {
                    output += item.get(fields[i]).getAsString();
                }
            }
        }
        return output;
    }
}
