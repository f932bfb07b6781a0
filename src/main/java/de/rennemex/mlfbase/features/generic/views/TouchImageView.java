/*
 * Pinch gestures go through a ScaleGestureDetector that multiplies a running scale and applies
 * each step to a Matrix around the pinch focus, and one-finger moves translate that matrix while
 * zoomed in. On the first pinch the view switches from its layout scale type to MATRIX, copying
 * the current image matrix so the picture does not jump. resetZoom returns the view to FIT_CENTER
 * when the scale is back at 1 or a new drawable is set.
 */
package de.rennemex.mlfbase.features.generic.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView, das sich mit zwei Fingern zoomen (1- bis 4-fach) und im Zoom verschieben lässt.
 * Ungezoomt wird das Bild eingepasst angezeigt.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    /**
     * Total zoom relative to the fitted image, kept between 1 and MAX_SCALE by the clamp in
     * onScale.
     */
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Faktor so begrenzen, dass der Gesamtzoom zwischen 1 und MAX_SCALE bleibt
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                if (getScaleType() != ScaleType.MATRIX) {
                    // Copying the image matrix keeps the fitted position and size as the starting
                    // point for scaling.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // At scale 3 with a gesture factor of 2, the factor is clamped to 4/3, so scale
                // becomes exactly 4. At scale 1 a factor of 0.5 is clamped to 1, which leaves the
                // image unchanged.
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is up to date when the move case
        // checks it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed in and not during a pinch, so a two-finger
                // gesture does not also shift the image.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last position is updated even when no pan happens, so a pan that follows a
                // pinch starts from the current finger position without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After pinching back down to exactly 1 the matrix mode is dropped, and the image
                // returns to FIT_CENTER once the finger is lifted.
                if (scale <= 1f) {
                    resetZoom();
                }
                break;
        }
        // Im Zoom soll ein umgebender ViewPager nicht weiterblättern
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        // Returning true keeps the whole gesture coming to this view, which the move and up
        // handling need.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Wird schon vom Konstruktor der Oberklasse gerufen, bevor die Felder stehen
        if (scaleDetector != null) {
            resetZoom();
        }
    }

    private void resetZoom() {
        scale = 1f;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }
}
