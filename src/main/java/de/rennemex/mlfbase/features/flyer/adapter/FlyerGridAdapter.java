/*
 * Backs the flyer thumbnail grid. The constructor loads the cached Flyer record for the feature
 * name and parses its photo array. It then evicts every photo's thumbnail and medium-size image
 * from the image loader's disc and memory caches, so they are downloaded again. Any failure during
 * this setup becomes a NoDataException. Each grid cell loads the photo's "url_t" thumbnail with a
 * spinner. A tap posts a FlyerChangeImageEvent with the cell position, which FlyerActivity turns
 * into the slideshow at that index.
 */
package de.rennemex.mlfbase.features.flyer.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.FlyerChangeImageEvent;
import de.rennemex.mlfbase.types.Feature;

import java.io.File;

public class FlyerGridAdapter extends BaseAdapter {
    protected JsonArray items;
    protected String featureName;
    CacheModel model;

    public FlyerGridAdapter(String featureName) throws NoDataException {
        this.featureName = featureName;
        // Catching every Exception turns all setup failures into the one NoDataException callers
        // handle. These include no matching row (get(0)), unparsable JSON and a missing "photos",
        // "photo", "url_t" or "url_m".
        try {
            model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                    .where(CacheModelDao.Properties.FeatureType.eq(Feature.Flyer.name()))
                    .where(CacheModelDao.Properties.FeatureName.eq(featureName))
                    .list().get(0);
            items = new JsonParser().parse(model.getValue()).getAsJsonObject().get("photos").getAsJsonObject().get("photo").getAsJsonArray();

            // Each photo causes two disc lookups and two memory evictions. For example, 3 photos
            // mean 6 of each.
            for (int i = 0; i < items.size(); i++) {
                // The disc cache maps a URL to its cache file. The exists check skips photos that
                // were never downloaded.
                File imageFile = ImageLoader.getInstance().getDiscCache().get(items.get(i).getAsJsonObject().get("url_t").getAsString());
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                // Memory eviction runs whether or not a disc file existed, so a stale bitmap is
                // not shown from memory.
                MemoryCacheUtils.removeFromCache(items.get(i).getAsJsonObject().get("url_t").getAsString(), ImageLoader.getInstance().getMemoryCache());

                // The medium image is evicted here too, so the slideshow built later from the same
                // record also reloads its images.
                imageFile = ImageLoader.getInstance().getDiscCache().get(items.get(i).getAsJsonObject().get("url_m").getAsString());
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                MemoryCacheUtils.removeFromCache(items.get(i).getAsJsonObject().get("url_m").getAsString(), ImageLoader.getInstance().getMemoryCache());
            }

        } catch (Exception e) {
            throw new NoDataException();
        }
    }

    // Grid Items Count
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Cells are identified by the position captured in getView's click listener, not through
        // getItem or getItemId.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The holder caches the ImageView lookup per recycled cell. The spinner is not in the
        // holder and is looked up on every bind.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.fragment_flyer_grid_image, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A cell shows the small "url_t" image, whereas the slideshow uses "url_m" for the same
        // index.
        String imageUrl = items.get(position).getAsJsonObject().get("url_t").getAsString();
        // An empty URL starts no load. A recycled cell may then still show the image it had
        // before.
        if (!imageUrl.equals("")) {
            final ProgressBar spinner;

            spinner = (ProgressBar) convertView.findViewById(R.id.progressBar1);
            ImageLoader.getInstance().displayImage(imageUrl, holder.imageView, new ImageLoadingListener() {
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

        // The listener is replaced on every bind, so a recycled cell posts its current position,
        // not the one it was first created for.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new FlyerChangeImageEvent(position));
            }
        });
        return convertView;
    }

    static class ViewHolder {//Holds the item's views so recycled items need no new lookups
        ImageView imageView;
    }
}
