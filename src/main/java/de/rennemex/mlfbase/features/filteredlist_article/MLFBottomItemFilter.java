package de.rennemex.mlfbase.features.filteredlist_article;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Field;

/**
 * Filter panel at the bottom of the filtered article list (a SlidingUpPanelLayout whose drag view
 * toggles the panel on a tap).
 */
public class MLFBottomItemFilter extends SlidingUpPanelLayout {

    /** Set by the drag view's touch listener. */
    public boolean intercept = false;

    public MLFBottomItemFilter(Context context) {
        super(context);
    }

    public MLFBottomItemFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLFBottomItemFilter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shadow above the panel; null draws none.
     */
    public void setShadowDrawable(Drawable drawable) {
        try {
            Field shadow = SlidingUpPanelLayout.class.getDeclaredField("mShadowDrawable");
            shadow.setAccessible(true);
            shadow.set(this, drawable);
            invalidate();
        } catch (Exception e) {
            // Schatten bleibt wie er ist
        }
    }
}
