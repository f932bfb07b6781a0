/*
 * Fills one dashboard page's grid with module icons, labels and push-notification overlays. Each
 * cell's position is mapped to a global module index with pageIndex * maxitems + position, and
 * that index gives the label, the overlay tag and the module looked up on click. The push rows
 * loaded in the constructor decide which overlays are made visible. A click clears that module's
 * push rows and starts the activity routed for its feature.
 */
package de.rennemex.mlfbase.features.dashboard.fragments.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.PushModel;
import de.rennemex.mlfbase.PushModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DashboardPageImagesAdapter extends BaseAdapter {

    private final int pageIndex;
    List<String> imagesList = new ArrayList<String>();

    Context mContext;
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");;
    private int lastPosition = -1;

    /**
     * Used as the stride between pages. For example, with 9 per page, page 1 at position 2 maps to
     * module index 11.
     */
    int maxitems = PEConfigReader.getMaxItemsPerPage();

    List<PushModel> itemsWithStars;

    public DashboardPageImagesAdapter(Context c, List<String> imagesList, int pageIndex) {

        this.imagesList = imagesList;
        this.mContext = c;
        this.pageIndex = pageIndex;
        // A snapshot of all push rows. It is reloaded only after a click deletes rows.
        itemsWithStars = App.getInstance().getDaoSession().getPushModelDao().queryBuilder().list();

        BusProvider.getInstance().register(this);

    }

    /**
     * Shows the overlay of each snapshot push row whose feature name is a dashboard module. The
     * overlay is found by tag inside v alone, so when called from getView only that cell can
     * change.
     */
    public void updatePushOverlayIcons(View v) {
        Logger.LogDebug("DasboardPageImagesAdapter: updatePushOverlayIcons");

        for(PushModel pm : itemsWithStars) {
            for(String itemOnMainMenu : PEConfigReader.firstLevelModulesWithDashboardIcons) {
                if(pm.getFeatureName() != null && pm.getFeatureName().equals(itemOnMainMenu)) {
                    ImageView overlay= (ImageView) v.findViewWithTag(pm.getFeatureName());
                    if(overlay!=null) {
                        overlay.setVisibility(View.VISIBLE);

                        String imageName = PEConfigReader.getModule(Feature.App).getString("PushOverlayIcon");
                        // The "bottom" config value is mapped to the dashboard_overlay_plus
                        // drawable, and any other value is used as a drawable name as is.
                        if(imageName.equals("bottom")) {
                            imageName = "dashboard_overlay_plus";
                        }
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(false)
                                .considerExifParams(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();

                        ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().getResources().getIdentifier(imageName, "drawable", App.getInstance().getPackageName()), overlay, options);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return imagesList.size() > 0 ? imagesList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates a new cell only when the grid has no view to recycle.
        if(convertView == null) {
            vi= LayoutInflater.from(mContext).inflate(R.layout.fragment_dashboard_page_image, null);
        }
        ImageView imageView = ((ImageView) vi.findViewById(R.id.image));
        ImageView imageOverlay = ((ImageView) vi.findViewById(R.id.image_overlay));
        final TextView textView = ((TextView) vi.findViewById(R.id.tag));

        // Same "bottom" mapping as in updatePushOverlayIcons.
        ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().getResources().getIdentifier(PEConfigReader.getModule(Feature.App).getString("PushOverlayIcon").replaceFirst("^bottom$", "dashboard_overlay_plus"), "drawable", App.getInstance().getPackageName()), imageOverlay);

        lastPosition = position;

        // getIdentifier returns 0 when no drawable has that name, and the cell then shows
        // dashboard_neu instead.
        int id = App.getInstance().getResources().getIdentifier(imagesList.get(position), "drawable", App.getInstance().getPackageName());

        if (id == 0){
            try {
                id = App.getInstance().getResources().getIdentifier("dashboard_neu", "drawable", App.getInstance().getPackageName());
                imageView.setImageResource(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            imageView.setImageResource(id);
        }

        // Uses the same index mapping as getTag, so the label, the overlay tag and the click
        // lookup all refer to one module.
        textView.setText(PEConfigReader.firstLevelModulesWithDashboardIcons.get(pageIndex * maxitems + position));
        // the overlay is found again by this tag in updatePushOverlayIcons
        imageOverlay.setTag(PEConfigReader.firstLevelModulesWithDashboardIcons.get(pageIndex * maxitems + position));
        Logger.Log("ACTION_UPDATEDASHBOARD: Setting tag for image overlay => "+imageOverlay.getTag());
        vi.setOnClickListener(getOnclickListener(position, textView));

        // This must run after the tag is set, because it looks the overlay up by that tag.
        updatePushOverlayIcons(vi);



        return vi;
    }

    private View.OnClickListener getOnclickListener(final int position, final TextView textView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Feature selectedFeature = null;

                // The loop does not stop at the first match, so if several pairs share the name,
                // the last one wins.
                for(PEConfigReader.ACKFeaturePair thisFeaturePair : PEConfigReader.allModules) {
                    if(thisFeaturePair.FeatureName.equals(getTag(position))) {
                        selectedFeature = thisFeaturePair.FeatureType;
                    }
                }

                // If the name matches no module, the click does nothing.
                if(selectedFeature != null) {
                    ImageView imageOverlay = (ImageView) v.findViewById(R.id.image_overlay);
                    imageOverlay.setVisibility(View.GONE);
                    // Failures while deleting are only printed, and navigation still goes ahead.
                    try {
                        List<PushModel> pushItems = App.getInstance().getDaoSession().getPushModelDao().queryBuilder().where(PushModelDao.Properties.FeatureName.eq(getTag(position))).list();
                        for(PushModel pm : pushItems) {
                            App.getInstance().getDaoSession().getPushModelDao().delete(pm);
                        }
                        itemsWithStars = App.getInstance().getDaoSession().getPushModelDao().queryBuilder().list();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The intent targets the runtime class of the object AppRouter returns for the
                    // feature.
                    Intent intent = new Intent(App.getInstance(), AppRouter.getActivityClassByFeatureKey(selectedFeature).getClass());
                    intent.putExtra("CALLER_FEATURENAME", textView.getText());
                    // NEW_TASK is required because the activity is started from the application
                    // context and not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(intent);
                }

            }

        };


    }

    /**
     * Maps a position on this page to its dashboard module name. An index past the list's end
     * throws IndexOutOfBoundsException.
     */
    public String getTag(int position) {

        return PEConfigReader.firstLevelModulesWithDashboardIcons.get(pageIndex * maxitems + position);

    }

    private static class ViewHolder {
        public ImageView icon;
        public ImageView iconOverlay;
    }




}
