/*
 * Shows one article of an indexed list: title, HTML detail text with clickable links, an optional
 * image with caption, sponsor text and icon, then logs a screen view. The article is found by the
 * ARTICLEGUID extra inside the "articles" array of the cached JSON stored for this feature in the
 * cache database. Which JSON fields supply title, detail text and caption is read from the
 * feature's config module, so layout content follows configuration rather than fixed field names.
 */
package de.rennemex.mlfbase.features.indexedlist.details;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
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
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.regex.Pattern;

public class IndexListDetailsDetailActivity extends BaseActivity {

    private TextView textTitle;
    private ImageView mainImageView;
    private TextView textContent;
    private TextView textimagetitle;
    /**
     * The selected article; held as a field because the image-load callback and onRestart read
     * from it after onCreate returns.
     */
    private JsonObject item;
    private String featureName;
    private TextView sponsorText;
    private ImageView sponsorImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Key for all config lookups and the cache query below.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        textTitle = (TextView) findViewById(R.id.textMaintitle);
        mainImageView = (ImageView) findViewById(R.id.imageView);
        textContent = (TextView) findViewById(R.id.textView);
        textimagetitle = (TextView) findViewById(R.id.textImageTitle);
        sponsorText = (TextView) findViewById(R.id.sponsorText);
        sponsorImage = (ImageView) findViewById(R.id.imageSponsorIcon);

        // Takes the first cache row whose type is IndexedList_Details and whose name is
        // featureName, so such a row must already exist when this screen opens.
        CacheModel m = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.IndexedList_Details.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
        JsonParser parser = new JsonParser();
        // The cached value is parsed as a JSON object whose "articles" array holds the items
        // searched by guid.
        JsonObject complete = parser.parse(m.getValue()).getAsJsonObject();
        JsonArray items = complete.get("articles").getAsJsonArray();

        item = JsonUtils.findItemByArticleGuid(items, getIntent().getStringExtra("ARTICLEGUID"));

        // ItemTextField in the config names the article field used as the title.
        textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());

        // The detail text is computed up to three times; when it is null or empty, textContent
        // keeps its layout content.
        if (processDetailText(featureName, item) != null && !processDetailText(featureName, item).isEmpty()) {
            //this command is necessary to make the link href- tag clickable
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(Html.fromHtml(processDetailText(featureName, item)));
            Pattern sPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            //this command is necessary to make the link href- tag clickable. the text must contain a link href tag!
            Linkify.addLinks(textContent, sPattern, "http://");
        }

        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.IndexedList_Details, featureName, item,
                getIntent().getStringExtra("ARTICLEGUID"));

        // An empty URL hides only the image view; the caption view stays as laid out.
        if (!imageUrl.equals("")) {
            ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure both image and caption are hidden, so no caption shows without an
                    // image.
                    mainImageView.setVisibility(View.GONE);
                    textimagetitle.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The caption is set only after a successful load and only when the
                    // DetailsImageText field exists and is non-empty; otherwise it keeps its
                    // layout text.
                    if (item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")) != null && !item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString().isEmpty()) {
                        textimagetitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString());
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            mainImageView.setVisibility(View.GONE);
        }

        // An empty SponsorText hides the text view.
        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorText").isEmpty())
            sponsorText.setText(PEConfigReader.getModuleByString(featureName).getString("SponsorText"));
        else
            sponsorText.setVisibility(View.GONE);

        if (!PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").isEmpty())
            ImageLoader.getInstance().displayImage("drawable://" + getResources().getIdentifier(PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").replace(".png", "").toLowerCase(), "drawable", getPackageName()), sponsorImage);
        else
            sponsorImage.setVisibility(View.GONE);

        // The label appends "-" and the item's ArticleNumber, so every article must carry that
        // field.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix + "-" + item.get("ArticleNumber").getAsString());
    }


    /**
     * Joins, without separator, the values of the comma-separated field names in
     * DetailsTextFields, in order. Fields that the item lacks or that hold JSON null are skipped.
     * split drops trailing empty strings, so an empty setting yields one empty name and ","
     * yields none.
     */
    private String processDetailText(String featureName, JsonObject item) {
        String detailText;
        // Example: DetailsTextFields "Intro,Body" with an item holding Intro "A" and Body "B"
        // yields "AB".
        String[] fields = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields").split(",");

        // With one field the result of JsonUtils.getString is returned as is, so it may be null;
        // the caller checks for null before use.
        if (fields.length == 0)
            detailText = "";
        else if (fields.length == 1)
            detailText = JsonUtils.getString(item, fields[0]);
        else if (fields.length > 1) {
            // With several fields a null first value becomes "", so the later fields are appended
            // to a string rather than to null.
            detailText = JsonUtils.getString(item, fields[0]);
            if (detailText == null)
                detailText = "";
            for (int i = 1; i < fields.length; i++) {
                // Unlike the first field, later fields are read directly, and the has and
                // isJsonNull checks skip absent or null values.
                if (fields[i] != null && item.has(fields[i]) && !item.get(fields[i]).isJsonNull()) {
                    detailText += item.get(fields[i]).getAsString();
                }
            }
        } else
            detailText = "";

        return detailText;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-logs the same view as onCreate, using the item found there.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix + "-" + item.get("ArticleNumber").getAsString());
    }
}
