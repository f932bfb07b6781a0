/*
 * Backs the list of apps in a grouped-table module. The constructor loads the cached "articles"
 * array for the module, keeping only items with a non-blank string in the field named by
 * "AndroidAppPackageField". getView shows each item's "ItemTextField" value in a recycled row. A
 * tap opens the installed app for that package, or else its store page.
 */
package de.rennemex.mlfbase.features.groupedtable.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.Iterator;

public class GroupedTableAppAdapter extends BaseAdapter {
    /**
     * The application context, not an activity, which is why every started intent adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    Context mContext = App.getInstance();
    JsonArray items;
    /**
     * Set only when a row is inflated; it refers to the arrow of the most recently inflated row.
     */
    private ImageView arrowImage;

    String featureName;

    /**
     * Stored as the row's tag, so recycled rows skip findViewById for the text.
     */
    public static class ViewHolder {
        // Layout
        public TextView textView;
    }

    public GroupedTableAppAdapter(String featureName) throws NoDataException {
        super();

        // Any failure becomes NoDataException, including a missing cache row (get(0) on an empty
        // list) and bad JSON. An array that is empty after filtering does not throw.
        try {
            this.featureName = featureName;
            CacheModel model = App.getInstance().getDaoSession()
                    .getCacheModelDao().queryBuilder()
                    .where(CacheModelDao.Properties.FeatureType.eq(Feature.GroupedTable_App.name()))
                    .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
            JsonParser parser = new JsonParser();
            items = parser.parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();

            String configItem = PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField");
            System.out.println("\n==> Iterator Example...");
            // Removal goes through the iterator so the array can shrink while it is being walked.
            // Examples: " " trims to empty and is removed. A missing field makes get return null,
            // and a JSON null or a non-object element makes Gson's accessors throw; the catch
            // removes these items too.
            Iterator<JsonElement> it = items.iterator();
            while (it.hasNext()) {
                JsonElement elem = it.next();
                try {
                    if (elem.getAsJsonObject().get(configItem).getAsString().trim().equals("")) {
                        it.remove();
                    }
                } catch (Exception e) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            throw new NoDataException();
        }
    }

    @Override
    public int getCount() {
        int itemCount;
        itemCount = items.size();
        if (itemCount > 0) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, since items have no separate key.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The inflated layout and arrow tint are set up only for new rows; recycled rows keep the
        // tint they already have.
        if (convertView == null) {
            // Inflate the views
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            convertView = mInflater.inflate(R.layout.activity_groupedtabledetails_rowlayout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textView = ((TextView) convertView.findViewById(R.id.mainText));
            convertView.setTag(viewHolder);

            arrowImage = (ImageView) convertView.findViewById(R.id.image1);
            // The tint comes from the App module's "ListItemAccessoryColor" and is multiplied onto
            // the arrow image.
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        } else {
            // Recycled view
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Applied to every row, new or recycled, so each gets the configured text color.
        App.getInstance().processTableItemsTextColor(convertView);

        // Without the else branch, a recycled row whose item lacks the text field would keep the
        // previous item's text.
        if (items.get(position).getAsJsonObject().has(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"))) {
            viewHolder.textView.setText(items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());
        } else {
            viewHolder.textView.setText("");
        }

        // The listener is rebound on each bind, so a recycled row opens the item now at its
        // position.
        convertView.setOnClickListener(getOnclickListener(position));

        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JsonObject item = items.get(position).getAsJsonObject();

                if( item.has(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField")) ){
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity.
                    final Intent launchIntent =  mContext.getPackageManager().getLaunchIntentForPackage(item.get(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField")).getAsString()	);
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(launchIntent);
                    } else {
                        Intent intent;

                        try {
                            intent =  new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + item.get(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField")).getAsString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                            // Returning here skips the start below, which is reached only through
                            // the catch.
                            return;
                        }catch(Exception e){
                            // The web store address is used when no app handles the market
                            // address (ActivityNotFoundException).
                            intent =  new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + item.get(PEConfigReader.getModuleByString(featureName).getString("AndroidAppPackageField")).getAsString()));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            }
        };
    }

    public String getTag(int position) {
        return PEConfigReader.firstLevelModulesWithTableIcons.get(position);
    }
}
