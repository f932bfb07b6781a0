package de.rennotia.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads the store's header image through the app's image loader, with a progress bar meanwhile.
 */
public final class ImageLoader2 {

    private ImageLoader2() {
    }

    /**
     * Without a url, or when loading fails, the fallback is shown (the image is hidden when there
     * is none). stretch scales the image to the view's width.
     */
    public static void load(Context ctx, final ImageView view, final ProgressBar progress, String url,
            final Drawable fallback, boolean stretch) {
        view.setAdjustViewBounds(stretch);
        if (TextUtils.isEmpty(url)) {
            progress.setVisibility(View.GONE);
            showFallback(view, fallback);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(url, view, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                progress.setVisibility(View.GONE);
                showFallback(view, fallback);
            }
        });
    }

    private static void showFallback(ImageView view, Drawable fallback) {
        if (fallback != null)
            view.setImageDrawable(fallback);
        else
            view.setVisibility(View.GONE);
    }
}
