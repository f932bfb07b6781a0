/*
 * Shows the back camera's live preview magnified. Each onResume opens the camera, zooms it to its
 * maximum or, where zoom is unsupported, scales the preview view by two, and puts a fresh preview
 * into the frame. onPause releases the camera, so it is held only while the screen is in front.
 * The screen is fixed to portrait.
 */
package de.rennemex.mlfbase.features.lens;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcode_poster.CameraPreview;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;

/**
 * Lupe: die Vorschau der Rückkamera, vergrößert (Kamera-Zoom, sonst die Vorschau selbst).
 */
public class LensActivity extends BaseActivity {

	protected String featureName;
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lens);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
		// Fixed to portrait for the preview.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("Title"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// die Kamera wird bei jedem Zurückkehren neu geöffnet (onPause gibt sie frei)
		try {
			// If opening fails, the error is logged and mCamera stays null (onPause left it null),
			// so no zoom is set.
			mCamera = Camera.open();
		} catch (Exception e) {
			Logger.LogError("LensActivity: no camera " + e.getMessage());
		}
		// The preview is built even without a camera, so the frame still gets a view.
		CameraPreview preview = new CameraPreview(this, mCamera, null, null);
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters.isZoomSupported()) {
				// Uses the largest zoom step the camera reports.
				parameters.setZoom(parameters.getMaxZoom());
				mCamera.setParameters(parameters);
			} else {
				// Without camera zoom, the preview view itself is drawn at twice its size.
				preview.setScaleX(2);
				preview.setScaleY(2);
			}
		}
		FrameLayout frame = (FrameLayout) findViewById(R.id.cameraPreview);
		// Clears the previous resume's preview so they do not pile up.
		frame.removeAllViews();
		frame.addView(preview);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// Released so that other apps can use the camera, and nulled so the next onResume
			// starts again.
			mCamera.release();
			mCamera = null;
		}
	}
}
