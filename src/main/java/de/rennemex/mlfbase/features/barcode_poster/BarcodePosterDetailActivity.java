/*
 * Opens the poster for one scanned article. The module name and the article number come from the
 * intent. The poster URL is built from the module's PosterService and Vorlage settings plus the
 * ARTICLEGUID extra. A progress spinner shows while the image loads. Tracking runs in onCreate and
 * again in onRestart, so coming back to the screen counts as a new view.
 */
package de.rennemex.mlfbase.features.barcode_poster;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Zeigt das Plakat des gescannten Artikels (PosterService mit ARTICLEGUID und Vorlage). Es gibt
 * keine zwischengespeicherten Daten zu Plakat-Scans, darum reichen die Extras.
 */
public class BarcodePosterDetailActivity extends BaseActivity {

	private String featureName;
	private String articleNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_poster_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		articleNumber = getIntent().getStringExtra("ARTICLENUMBER");
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
		trackView();

		final ImageView imageView = (ImageView) findViewById(R.id.mainImageView);
		final ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar1);
		// Both PosterService and Vorlage come from the module config; the article guid comes from
		// the scan screen.
		String imageUrl = PEModulesUrlHelper.getImageUrlForPEPosterService(PEConfigReader.getModuleByString(featureName).getString("PosterService"), getIntent().getStringExtra("ARTICLEGUID"), PEConfigReader.getModuleByString(featureName).getString("Vorlage"));
		// With no URL the spinner is hidden and the image view stays empty.
		if (imageUrl.equals("")) {
			spinner.setVisibility(View.GONE);
			return;
		}
		// The spinner is hidden on both success and failure, so it never stays visible after
		// loading ends.
		ImageLoader.getInstance().displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		trackView();
	}

	private void trackView() {
		// The label is Title, then the detail suffix, then "-" and the article number, so each
		// scanned article gets its own label.
		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.BarcodePosterDetail_ScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.BarcodePosterDetail_ScreenSuffix + "-" + articleNumber);
	}
}
