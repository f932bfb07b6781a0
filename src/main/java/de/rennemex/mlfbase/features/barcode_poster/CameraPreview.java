package de.rennemex.mlfbase.features.barcode_poster;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.rennemex.mlfbase.utility.Logger;

/**
 * Kamera-Vorschau (Hochformat). Sobald die Fläche steht, startet die Vorschau, jedes Bild geht an
 * den Vorschau-Callback, und ein erster Fokus-Lauf beginnt. Ohne Kamera (null) bleibt sie leer.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// die Vorschau startet in surfaceChanged, wenn die Größe feststeht
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		try {
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			if (autoFocusCallback != null)
				mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			// Kamera schon freigegeben oder nicht nutzbar: keine Vorschau
			Logger.LogError("CameraPreview: " + e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// die Kamera gibt die Activity frei
	}
}
