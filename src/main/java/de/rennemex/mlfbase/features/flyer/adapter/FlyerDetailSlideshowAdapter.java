/*
 * Pages through the flyer's photos at medium size, one zoomable page per photo. The constructor
 * loads the cached record for this Flyer feature name and parses its "photos"."photo" array once.
 * getCount and each page position index into that array. instantiateItem inflates a page, starts
 * an image load with a spinner, and returns the page view itself as the key. isViewFromObject and
 * destroyItem rely on that key.
 */
package de.rennemex.mlfbase.features.flyer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.types.Feature;

public class FlyerDetailSlideshowAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    protected JsonArray items;
    String featureName;
    /**
     * First cached row matching feature type Flyer and this feature name. Its value holds the raw
     * photo JSON.
     */
    CacheModel model;

    public FlyerDetailSlideshowAdapter(String featureName) {
        this.featureName = featureName;

        // If no row matches, get(0) throws IndexOutOfBoundsException out of the constructor.
        // Nothing here catches it.
        model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.Flyer.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName))
                .list().get(0);

        // Expects JSON shaped like {"photos":{"photo":[{"url_m":...}, ...]}}. A missing key throws
        // from the constructor.
        items = new JsonParser().parse(model.getValue()).getAsJsonObject().get("photos").getAsJsonObject().get("photo").getAsJsonArray();
    }

    // Items Count
    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the inflated page, so the page layout's root must be a RelativeLayout.
        // Otherwise this cast and the one in destroyItem throw.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ProgressBar spinner;

        // The inflater comes from the application context and is fetched again for every page.
        inflater = (LayoutInflater) App.getInstance().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View viewLayout = inflater.inflate(R.layout.fragment_flyer_detail_slideshow_page, container,
                false);
        TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

        // Page N shows photo N's "url_m". For example, position 2 reads items[2].url_m.
        String imageUrl = items.get(position).getAsJsonObject().get("url_m").getAsString();
        // An empty URL skips loading entirely, so the page keeps whatever image and spinner state
        // its layout starts with.
        if (!imageUrl.equals(""))
        {
            spinner = (ProgressBar) viewLayout.findViewById(R.id.progressBar1);
            // The spinner shows when the load starts and hides on every way it can end: failure,
            // success or cancellation.
            ImageLoader.getInstance().displayImage(imageUrl, imgDisplay, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    spinner.setVisibility(View.GONE);
                }
            });
        }
        ((ViewPager) container).addView(viewLayout);
        // Returning the page view, rather than a separate model object, lets isViewFromObject use
        // an identity comparison.
        return viewLayout;
    }

    /**
     * Removes exactly the view created for this position, keeping the pager's children in step
     * with its keys.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

}
