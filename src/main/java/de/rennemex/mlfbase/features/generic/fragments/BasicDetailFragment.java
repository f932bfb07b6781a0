/*
 * Shows the detail screen for one article of a cached module. The static factory loads the article
 * once from the cached JSON of the feature's type and name; the view hook then reads it.
 * onCreateView fills the title, the HTML body, the main image with its caption, and the sponsor
 * text and icon, taking field names from the module's config entries. A gesture callback shows
 * recognized gesture names as toasts. Create instances through newInstance, because onCreateView
 * reads the item and feature it sets.
 */
package de.rennemex.mlfbase.features.generic.fragments;

import android.app.Fragment;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class BasicDetailFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener {
    private JsonObject item;
    protected String featureName;
    private Feature feature;
    private GestureLibrary gestureLib;

    public BasicDetailFragment() {
        super();
    }

    /**
     * Sets feature and featureName on the new instance, then looks up the first CacheModel row
     * with this feature type and name. It parses the row's value and searches its "articles" array
     * for the given article number. Any failure becomes NoDataException: no cached row (get(0) on
     * an empty list), unparsable JSON, a missing or non-array "articles", or no matching article.
     */
    public static BasicDetailFragment newInstance(String featureName, Feature feature, String articleNumber) throws NoDataException {
        BasicDetailFragment fragment = new BasicDetailFragment();
        fragment.feature = feature;
        fragment.featureName = featureName;

        try{
            CacheModel model = App.getInstance().getDaoSession()
                    .getCacheModelDao().queryBuilder()
                    .where(CacheModelDao.Properties.FeatureType.eq(feature.name()))
                    .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);

            JsonParser parser = new JsonParser();
            JsonArray articles = parser.parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
            fragment.item = JsonUtils.findItemByArticleNumber(articles, articleNumber);
            // Routes "article not found" into the same catch as the other failures, so callers see
            // only NoDataException.
            if (fragment.item == null) throw new Exception();

        } catch (Exception e) {
            throw new NoDataException();
        }
        return fragment;
    }

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Only predictions scoring above 1.0 are announced, one toast per prediction, so several
        // can show for one gesture.
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

            	for (Prediction prediction : predictions) {
            		if (prediction.score > 1.0) {
		                // Show the recognized gesture name
		                Toast.makeText(this.getActivity(), prediction.name, Toast.LENGTH_SHORT).show();
            		}
            	}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_detail, container, false);

        final TextView textTitle = (TextView) view.findViewById(R.id.textMaintitle);
        final ImageView mainImageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textContent = (TextView) view.findViewById(R.id.textView);
        final TextView textimagetitle = (TextView) view.findViewById(R.id.textImageTitle);

        final TextView sponsorText = (TextView) view.findViewById(R.id.sponsorText);
        final ImageView sponsorImage = (ImageView) view.findViewById(R.id.imageSponsorIcon);

        // The title comes from the item field whose name is configured under "DetailsTitleField".
        // If that field is absent, get returns null and getAsString fails.
        textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField")).getAsString());

        // The body is set only when the joined detail fields give a non-empty string; otherwise
        // the layout's own text stays. LinkMovementMethod makes links from Html.fromHtml respond
        // to taps.
        if(processDetailText(featureName, item) != null && !processDetailText(featureName, item).isEmpty()){
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(Html.fromHtml(processDetailText(featureName, item)));

            Pattern linkPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, linkPattern, "http://");
        }
        //get and show imageUrl
        String url = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(this.feature, this.featureName, item, item.get("ArticleGuid").getAsString());
        // An empty URL means the article has no image: the image view is hidden but the caption
        // view keeps its visibility.
        if (!url.equals("")){
            // The image loads asynchronously, so the listener callbacks run after onCreateView has
            // returned.
            ImageLoader.getInstance().displayImage(url, mainImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load hides both the image and its caption, so no caption remains
                    // without a picture.
                    mainImageView.setVisibility(View.GONE);
                    textimagetitle.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The caption is set only after a successful load, and only if the field
                        // configured under "DetailsImageText" exists and is non-empty.
                        if( item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText"))  != null &&
                            !item.get(PEConfigReader.getModuleByString(featureName).getString("DetailsImageText")).getAsString().isEmpty()){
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

        // The sponsor text comes from module config, not from the article; an empty value hides
        // the text view.
        if( !PEConfigReader.getModuleByString(featureName).getString("SponsorText").isEmpty() ){
            sponsorText.setText(  PEConfigReader.getModuleByString(featureName).getString("SponsorText"));
        }else{
            sponsorText.setVisibility(View.GONE);
        }

        if( !PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").isEmpty() ){
            //image
            ImageLoader.getInstance().displayImage("drawable://" +
                    getResources().getIdentifier(PEConfigReader.getModuleByString(featureName).getString("SponsorIcon").replace(".png", "").toLowerCase(), "drawable", getActivity().getPackageName()), sponsorImage);
        }else {
            sponsorImage.setVisibility(View.GONE);
        }

        return view;
    }

    /*
     * Concatenates the values of the comma-separated fields configured in "DetailsTextFields".
     */
    private String processDetailText(String featureName, JsonObject item) {
        String html = "";

        String detailsTextFields =PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields");
        // The field names are not trimmed. "title,body" gives ["title","body"], while "title,
        // body" looks up " body". A config value made only of commas splits to length 0 and yields
        // "".
        String[] allFieldNames = detailsTextFields.split(",");

        if (allFieldNames.length == 0){
            return "";
        }else if(allFieldNames.length == 1){
            // Absent fields and fields holding JSON null are skipped.
            html = JsonUtils.getString(item, allFieldNames[0]);

        }else if (allFieldNames.length > 1){
            //iterate through fields
            html = JsonUtils.getString(item, allFieldNames[0]);
            // Fields after the first are appended with no separator and skipped when absent or
            // JSON null. For example, with "title,body", title "A" and body "B", the result is
            // "AB".
            for(int i = 1; i< allFieldNames.length; i++){
               if(allFieldNames[i]!= null &&
                       item.has(allFieldNames[i]) &&
                       !item.get(allFieldNames[i]).isJsonNull()){
                    html += item.get(allFieldNames[i]).getAsString();
               }
            }
        }
        return html;
    }
}
