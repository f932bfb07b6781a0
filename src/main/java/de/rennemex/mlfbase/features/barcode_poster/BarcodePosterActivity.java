/*
 * Turns camera frames into scans. onResume opens the camera and attaches a CameraPreview, and the
 * preview callback runs ZBar on each frame while previewing is true. The first hit releases the
 * camera. A link is then stored as a URL row and opened in the browser. Any other code goes to
 * LoadPosterTask, which stores a row and opens the poster on success. On failure it shows an error
 * toast and reopens the camera. onPause releases the camera as well, so the camera is only held
 * while the activity is in front and no scan is running.
 */
package de.rennemex.mlfbase.features.barcode_poster;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BarcodePosterModel;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcode_poster.adapter.BarcodePosterListAdapter;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.PEAppStartReader;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Plakatscanner: oben die Kamera, darunter die bisherigen Scans. Ein Link-Code wird als Zeile mit
 * ArticleNumber "URL" gespeichert und im Browser geöffnet; jeder andere Code wird am Portal
 * nachgeschlagen, gespeichert und als Plakat (BarcodePosterDetailActivity) gezeigt.
 */
public class BarcodePosterActivity extends BaseActivity {

	protected String featureName;
	/**
	 * Null when Camera.open failed or after releaseCamera.
	 */
	private Camera mCamera;
	private ImageScanner scanner;
	private Handler autoFocusHandler = new Handler();
	/**
	 * Gates both frame scanning and autofocus; false whenever mCamera is null or released.
	 */
	private boolean previewing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_poster);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		setTitle(config().getString("Title"));
		// Locked to portrait, matching the 90-degree display rotation in CameraPreview.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		GA.trackView(config().getString("TitleAnalytics"), config().getString("TitleAnalytics") + MLFGaIntStrings.BarcodePoster_ScreenSuffix, config().getString("Title"));

		scanner = new ImageScanner();
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// der Adapter lädt die Zeilen nur einmal, darum nach jedem Scan ein neuer
		((ListView) findViewById(R.id.listView)).setAdapter(new BarcodePosterListAdapter(featureName));
		startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private ConfigModule config() {
		return PEConfigReader.getModuleByString(featureName);
	}

	private void startCamera() {
		try {
			// Camera.open can throw, for example when the camera is in use; the preview is still
			// added but stays empty.
			mCamera = Camera.open();
		} catch (Exception e) {
			mCamera = null;
		}
		previewing = mCamera != null;
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		// Removes the previous preview so each resume shows exactly one.
		preview.removeAllViews();
		preview.addView(new CameraPreview(this, mCamera, previewCb, autoFocusCB));
	}

	private void releaseCamera() {
		// Cleared before release so a queued autofocus runnable or a late frame does nothing.
		previewing = false;
		if (mCamera != null) {
			// The preview callback is detached before release so no frame reaches the callback
			// after the camera is gone.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Without this check a delayed runnable could call autoFocus on a camera that is
			// already released and nulled.
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	private Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus result schedules the next attempt one second later, so focusing repeats
			// for as long as previewing stays true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The Y800 format is 8-bit grey, so ZBar reads only the luminance bytes at the start
			// of the preview buffer.
			Image frame = new Image(size.width, size.height, "Y800");
			frame.setData(data);
			// Nothing happens until the scanner reports at least one symbol while previewing.
			if (!previewing || scanner.scanImage(frame) == 0)
				return;

			// ein Scan auf einmal: die Vorschau hält an, bis die Activity wieder erscheint
			releaseCamera();
			String code = "";
			// Only the first symbol's data is used, even if the frame holds several codes.
			for (Symbol sym : scanner.getResults()) {
				code = sym.getData();
				break;
			}
			GA.trackEvent(MLFGaIntStrings.BarcodePoster_Event_Scan_Category, MLFGaIntStrings.BarcodePoster_Event_Scan_Action, code);

			if (code.startsWith("http://") || code.startsWith("https://")) {
				// For links, the title is the link itself and ArticleNumber is the literal "URL".
				BarcodePosterModel row = newRow(code, "URL");
				row.setURL(code);
				App.getInstance().getDaoSession().getBarcodePosterModelDao().insert(row);
				GA.trackView(config().getString("TitleAnalytics"), config().getString("TitleAnalytics") + MLFGaIntStrings.BarcodePoster_UrlScanSuffix, code);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(code)));
			} else {
				new LoadPosterTask(code).execute();
			}
		}
	};

	private BarcodePosterModel newRow(String title, String articleNumber) {
		BarcodePosterModel row = new BarcodePosterModel();
		row.setFeatureName(featureName);
		row.setItemTitle(title);
		row.setArticleNumber(articleNumber);
		// Scan time in milliseconds since the epoch.
		row.setScanDate(System.currentTimeMillis());
		return row;
	}

	/**
	 * Schlägt den Code (EAN) am ArticleService nach; null, wenn kein Artikel gefunden wurde.
	 */
	private class LoadPosterTask extends AsyncTask<Void, Void, BarcodePosterModel> {
		private final String code;

		LoadPosterTask(String code) {
			this.code = code;
		}

		@Override
		protected BarcodePosterModel doInBackground(Void... voids) {
			try {
				String url = PEModulesUrlHelper.GetArticle(config().getString("ArticleService"), null, null, code, PEAppStartReader.getUserGuid(), PEAppStartReader.getAppName(), featureName, config().getString("Category"));
				JsonObject article = new JsonParser().parse(RequestHelper.getInstance().getResponseFromUrl(url).body().charStream()).getAsJsonObject().get("Article").getAsJsonObject();
				// The title comes from the field that ScanArticleNameField names. If the response
				// has no ArticleNumber, the scanned code is used instead.
				BarcodePosterModel row = newRow(article.get(config().getString("ScanArticleNameField")).getAsString(), article.has("ArticleNumber") ? article.get("ArticleNumber").getAsString() : code);
				row.setArticleGUID(article.get("ArticleGuid").getAsString());
				return row;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(BarcodePosterModel row) {
			// The camera was released at scan time, so after the error toast it has to be reopened
			// to allow another try.
			if (row == null) {
				Toast.makeText(BarcodePosterActivity.this, config().getString("TextScanError"), Toast.LENGTH_LONG).show();
				startCamera();
				return;
			}
			App.getInstance().getDaoSession().getBarcodePosterModelDao().insert(row);
			GA.trackView(config().getString("TitleAnalytics"), config().getString("TitleAnalytics") + MLFGaIntStrings.BarcodePoster_ScanSuffix, row.getItemTitle());

			Intent intent = new Intent(BarcodePosterActivity.this, BarcodePosterDetailActivity.class);
			intent.putExtra("CALLER_FEATURENAME", featureName);
			// The adapter is built after the insert, so its count includes the new row; count
			// minus one is the last position.
			intent.putExtra("SELECTEDINDEX", new BarcodePosterListAdapter(featureName).getCount() - 1);
			intent.putExtra("ARTICLEGUID", row.getArticleGUID());
			intent.putExtra("ARTICLENUMBER", row.getArticleNumber());
			startActivity(intent);
		}
	}
}
