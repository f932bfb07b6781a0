/*
 * Backs a navigation list of app modules taken from PEConfigReader. With no submodule name, it
 * lists first-level modules with table icons; otherwise it lists that submodule's items. Each row
 * shows the module's "Title" and an "Icon" drawable resolved by name, plus an arrow tinted with
 * the App module's "ListItemAccessoryColor". Tapping a row maps the module name to its Feature
 * type and asks AppRouter for the activity to open. It starts that activity with the name in
 * "CALLER_FEATURENAME", the extra FlyerActivity reads.
 */
package de.rennemex.mlfbase.features.generic.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class NavigationTableAdapter extends BaseAdapter {
    /**
     * Points at the arrow of the most recently inflated row only. The arrow is not part of the
     * ViewHolder.
     */
    public ImageView arrowImage;
    /**
     * Null selects the first-level module list; any other value selects that submodule's item
     * list.
     */
    String subModuleName;

    public NavigationTableAdapter(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    @Override
    public int getCount() {
        if (subModuleName == null) {
            // The conditional yields the list size when it is positive and 0 otherwise. For
            // example, 4 modules give 4 rows and an empty list gives 0.
            return PEConfigReader.firstLevelModulesWithTableIcons.size() > 0 ? PEConfigReader.firstLevelModulesWithTableIcons.size() : 0;
        } else {
            return PEConfigReader.getSubModuleItems(subModuleName).size() > 0 ? PEConfigReader.getSubModuleItems(subModuleName).size() : 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.fragment_dashboard_table_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.fragment_dashboard_table_image);
            holder.textView = (TextView) convertView.findViewById(R.id.fragment_dashboard_table_text);
            arrowImage = (ImageView) convertView.findViewById(R.id.image1);

            // The tint is applied only when a row is inflated. Recycled rows keep the tint they
            // already have.
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text colour is applied on every bind, so recycled rows are styled too.
        App.getInstance().processTableItemsTextColor(convertView);

        // The same position-to-name lookup as getTag, so the label and the click target always
        // agree.
        String module = "";
        if (subModuleName == null) {
            module = PEConfigReader.firstLevelModulesWithTableIcons.get(position);
        } else {
            module = PEConfigReader.getSubModuleItems(subModuleName).get(position);
        }

        holder.textView.setText(PEConfigReader.getModuleByString(module).getString("Title"));

        //Set the icon image of a item
        String icon = PEConfigReader.getModuleByString(module).getString("Icon");
        // A module without an icon name gets an invisible, not gone, image view, so row layout
        // stays aligned.
        if (!"".equals(icon)) {
            try {
                // The anonymous listener can capture only a final local, and holder is assigned in
                // two branches, so it is copied first.
                final ViewHolder holder1 = holder;
                ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().getResources().getIdentifier(icon, "drawable", App.getInstance().getPackageName()), holder.imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder1.imageView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Visibility is set back to VISIBLE on success because a recycled row may
                        // have been hidden by an earlier failure.
                        holder1.imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } catch (Exception e) {
                // Any exception from resolving the resource or starting the load hides the icon
                // instead of failing the row.
                holder.imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
        }
        // A new listener each bind ties the click to the row's current position after recycling.
        convertView.setOnClickListener(getOnclickListener(position));

        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
        return (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feature f = null;

                // A linear scan of all modules by name. If several pairs share the name, the last
                // match wins. With no match, the click does nothing.
                for (PEConfigReader.ACKFeaturePair p : PEConfigReader.allModules) {
                    if (p.FeatureName.equals(getTag(position))) {
                        f = p.FeatureType;
                    }
                }
                if (f != null) {
                    // The Intent targets the runtime class of the object the router returns for
                    // this feature type.
                    Intent i = new Intent(App.getInstance(), (AppRouter.getActivityClassByFeatureKey(f)).getClass());
                    i.putExtra("CALLER_FEATURENAME", getTag(position));
                    // Starting an activity from the application context rather than from an
                    // Activity requires FLAG_ACTIVITY_NEW_TASK.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    App.getInstance().startActivity(i);
                }
            }
        });
    }

    /**
     * Returns the module name shown at this position, read from the same list that getCount sizes.
     */
    public String getTag(int position) {

        if (subModuleName == null) {
            return PEConfigReader.firstLevelModulesWithTableIcons.get(position);
        } else {
            return PEConfigReader.getSubModuleItems(subModuleName).get(position);
        }
    }

    public static class ViewHolder {//Holds the item's views so recycled items need no new lookups
        public ImageView imageView;
        public TextView textView;
    }
}
