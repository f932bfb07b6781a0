/*
 * Shows one article from the cached GroupedTable_Details data of the feature named in
 * "CALLER_FEATURENAME", picked from the "articles" array by the "SELECTEDINDEX" extra (default 0).
 * Module config keys choose which JSON fields fill the title, the body and the image caption.
 * processDetailText joins the configured body fields into HTML, which is shown with clickable
 * links. The image URL at the same index is loaded asynchronously by ImageLoader, and the sponsor
 * text and icon come from module config. onRestart reports the view to analytics with the
 * article's "ArticleNumber", so it relies on item being set in onCreate.
 */
package de.rennemex.mlfbase.features.groupedtable.details;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

public class GroupedTableDetailsDetailActivity extends BaseActivity {

	private ImageView mainImageView;
	private TextView textTitle;
	private TextView textContent;
	private TextView textimagetitle;
	private TextView sponsorText;
	private ImageView sponsorImage;
	/**
	 * The selected article, set in onCreate; the image listener and onRestart read it later.
	 */
	private JsonObject item;
	private String featureName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_detail);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		this.featureName=getIntent().getStringExtra("CALLER_FEATURENAME");

		this.setTitle(PEConfigReader.getModuleByString(featureName)
				.getString("Title"));
		
		textTitle = (TextView) this.findViewById(R.id.textMaintitle);

		mainImageView = (ImageView) this.findViewById(R.id.imageView);

		textContent = (TextView) this.findViewById(R.id.textView);
		
		textimagetitle = (TextView) this.findViewById(R.id.textImageTitle);
		
		sponsorText = (TextView) this.findViewById(R.id.sponsorText);

		sponsorImage = (ImageView) this.findViewById(R.id.imageSponsorIcon);

		// Uses the first cached row matching the type and feature name; at least one must exist,
		// since get(0) throws on an empty result.
		CacheModel model = App.getInstance().getDaoSession()
				.getCacheModelDao().queryBuilder()
				.where(CacheModelDao.Properties.FeatureType.eq(Feature.GroupedTable_Details.name()))
				.where(CacheModelDao.Properties.FeatureName.eq(featureName))
				.list().get(0);

		JsonParser parser = new JsonParser();
		// The cached value must be a JSON object with an "articles" array, and SELECTEDINDEX must
		// lie within that array's bounds.
		JsonObject o = parser.parse(model.getValue()).getAsJsonObject();
		this.item=o.get("articles").getAsJsonArray()
				.get(getIntent().getIntExtra("SELECTEDINDEX", 0)).getAsJsonObject();

		// The ItemTextField config value names the JSON key that holds the title.
		textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName)
				.getString("ItemTextField")).getAsString());

		// Render the detail text as HTML with clickable links
		if(processDetailText(featureName, item)!=null&&!processDetailText(featureName, item).isEmpty())
		{

			this.textContent.setMovementMethod(LinkMovementMethod.getInstance());
			this.textContent.setText(Html.fromHtml(processDetailText(featureName, item)));
			Pattern pattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
			Linkify.addLinks(textContent, pattern, "http://");
		}

		// The URL list is indexed like the articles, and an empty string means no image, in which
		// case the image view is hidden.
		String url = PEImageUrlGenerator.getImageUrlsForModel(model).get(getIntent().getIntExtra("SELECTEDINDEX", 0));
		
			if(!url.equals("")){	
				ImageLoader.getInstance().displayImage(url, mainImageView, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					// On failure both the image and its caption are hidden, so no caption shows
					// without an image.
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						mainImageView.setVisibility(View.GONE);
						textimagetitle.setVisibility(View.GONE);
					}

					// The caption is set only after the image loads, and only when the item has
					// the key named by DetailsImageText with non-empty text.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						//set imageTitle
						if(item.get(PEConfigReader.getModuleByString(featureName)
								.getString("DetailsImageText")) != null
								&& !item.get(PEConfigReader.getModuleByString(featureName)
										.getString("DetailsImageText")).getAsString().isEmpty()){
							textimagetitle.setText(item.get(PEConfigReader.getModuleByString(featureName)
									.getString("DetailsImageText")).getAsString());
						}    		
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}else{
				mainImageView.setVisibility(View.GONE);
			}

		

		// An empty SponsorText config value hides the sponsor text view.
		if (!PEConfigReader.getModuleByString(featureName).getString("SponsorText").isEmpty()) {
			sponsorText.setText(PEConfigReader.getModuleByString(featureName)
					.getString("SponsorText"));
		} else {
			sponsorText.setVisibility(View.GONE);
		}

		if (!PEConfigReader.getModuleByString(featureName).getString("SponsorIcon")
				.isEmpty()) {

			String drawablename = PEConfigReader.getModuleByString(featureName)
					.getString("SponsorIcon").replace(".png", "");

			int id = getResources().getIdentifier(drawablename, "drawable",
					getPackageName());

			ImageLoader.getInstance().displayImage(("drawable://" + id),
					sponsorImage);
		} else {
			sponsorImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The screen name is TitleAnalytics plus the suffix; the label is Title, the suffix, "-"
		// and the article's ArticleNumber.
		GA.trackView(
				PEConfigReader.getModuleByString(featureName).getString(
						"TitleAnalytics"),
				PEConfigReader.getModuleByString(featureName).getString(
						"TitleAnalytics")
						+ MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix,
				PEConfigReader.getModuleByString(featureName).getString("Title")
						+ MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix
						+ "-" + item.get("ArticleNumber").getAsString());
	}

	/**
	 * DetailsTextFields is a comma-separated list of JSON keys. With one key,
	 * JsonUtils.getString's result is returned as is and may be null, which the caller checks.
	 * With several keys, the first value (null becomes "") is followed by each later present,
	 * non-null value. For "Intro,Body" with Intro "a" and Body "b", the result is "ab".
	 */
	private String processDetailText(String featureName, JsonObject item) {
		String processedText = "";

		String[] textFields = PEConfigReader.getModuleByString(featureName)
				.getString("DetailsTextFields").split(",");

		// Split yields no elements only when the config string holds nothing but commas, e.g. ",".
		if (textFields.length == 0) {
			processedText = "";
		} else if (textFields.length == 1) {
			processedText = JsonUtils.getString(item, textFields[0]);
		} else if (textFields.length > 1) {
			processedText = JsonUtils.getString(item, textFields[0]);

			if (processedText == null) {
				processedText = "";
			}

			// Later fields that the item lacks or that hold JSON null are skipped.
			for (int x = 1; x < textFields.length; x++) {
				if (textFields[x] != null && item.has(textFields[x]) && !item.get(textFields[x]).isJsonNull()) {
					processedText += item.get(textFields[x]).getAsString();
				}
			}
		}

		return processedText;
	}
}
