/*
 * Lists the "articles" array of the first cached CacheModel row whose feature type and name match,
 * one row per article labelled by the module's ItemTextField. Tapping a row starts the detail
 * activity with the feature name, the article's ArticleGuid and its position. The public
 * constructor uses GroupedTable_Details and its detail activity, and the protected one lets a
 * subclass pass its own feature type and target. items is filled once in the constructor and then
 * read by getCount, getView and every row's click listener.
 */
package de.rennemex.mlfbase.features.groupedtable.details.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Rows for the articles of the cached GroupedTable_Details module named featureName, in their
 * cached order: the detail picks the article and its image by the SELECTEDINDEX position. The
 * recipe table uses the same rows for its own feature and detail.
 */
public class GroupedTableDetailsListAdapter extends BaseAdapter {
    /**
     * The cached "articles" array in stored order; a row's position indexes it directly and is
     * sent as SELECTEDINDEX.
     */
    JsonArray items;
    String featureName;
    /**
     * Activity class started by every row click; set before the try so it is assigned even when
     * loading fails.
     */
    private final Class<? extends Activity> detailActivity;

    /**
     * Stored as the row's tag, so a recycled row finds its TextView without another findViewById.
     */
    public static class ViewHolder {
        public TextView textView;
    }

    /**
     * Throws NoDataException when nothing usable is cached for the module.
     */
    public GroupedTableDetailsListAdapter(String featureName) throws NoDataException {
        this(featureName, Feature.GroupedTable_Details, GroupedTableDetailsDetailActivity.class);
    }

    /**
     * Every failure is caught and rethrown as NoDataException, so callers handle a single case: no
     * matching row (get(0) on an empty list), a null or non-JSON value, or a missing "articles"
     * key. If several rows match, the first in query order is used.
     */
    protected GroupedTableDetailsListAdapter(String featureName, Feature feature, Class<? extends Activity> detailActivity) throws NoDataException {
        super();
        this.detailActivity = detailActivity;
        try {
            this.featureName = featureName;
            CacheModel model = App.getInstance().getDaoSession()
                    .getCacheModelDao().queryBuilder()
                    .where(CacheModelDao.Properties.FeatureType.eq(feature.name()))
                    .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
            // For a value {"articles":[{…},{…}]} the list shows two rows, at positions 0 and 1.
            items = new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        } catch (Exception e) {
            throw new NoDataException();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; rows are read from items by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so position 2 has id 2.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its accessory image tinted only once, because the tint stays
        // on the view when it is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_groupedtabledetails_rowlayout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.mainText);
            convertView.setTag(viewHolder);
            ((ImageView) convertView.findViewById(R.id.image1)).setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        } else {
            // A recycled row already carries its ViewHolder from the branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind, because a recycled row may have been coloured for another row.
        App.getInstance().processTableItemsTextColor(convertView);

        // The label field is looked up in the module config on each bind; an article without that
        // key shows an empty label.
        String textField = PEConfigReader.getModuleByString(featureName).getString("ItemTextField");
        JsonObject item = items.get(position).getAsJsonObject();
        viewHolder.textView.setText(item.has(textField) ? item.get(textField).getAsString() : "");

        // The list view has no item click listener, so each row handles its own click.
        convertView.setOnClickListener(new View.OnClickListener() {
            // The listener is replaced on each bind, so a recycled view opens the article at its
            // current position, not at the one it was first built for.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getInstance(), detailActivity);
                // Needed because the activity is started from the application context, not from an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CALLER_FEATURENAME", featureName);
                // The GUID is read at click time from items at this row's position.
                intent.putExtra("ARTICLEGUID", items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
                intent.putExtra("SELECTEDINDEX", position);
                App.getInstance().startActivity(intent);
            }
        });

        return convertView;
    }
}
