/*
 * Builds the rows of an alphabetically sectioned list from cached poster articles, and opens a
 * detail screen when a row is tapped. The constructor loads the "articles" array once from the
 * first cached IndexedList_Poster row for the given feature name. getView, getPositionForSection
 * and the click listener all read that shared array by position. Each row's label comes from the
 * item field named by the feature's "Name" config value. A letter header is shown wherever the
 * label's first letter differs from the previous row's.
 */
package de.rennemex.mlfbase.features.indexedlist.poster.adapter;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.List;

public class IndexListPosterListAdapter extends BaseAdapter implements SectionIndexer {

    JsonArray items;
    String featureName;
    private ImageView arrowImage;

    public IndexListPosterListAdapter(String featureNameIn) throws NoDataException {
        featureName = featureNameIn;
        JsonParser parser = new JsonParser();
        try {
            // Any failure is reported as NoDataException: no matching row (models.get(0) throws),
            // unparsable JSON or a missing "articles" key.
            List<CacheModel> models = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(de.rennemex.mlfbase.types.Feature.IndexedList_Poster.name())).where(CacheModelDao.Properties.FeatureName.eq(featureNameIn)).list();
            CacheModel model = models.get(0);
            items = parser.parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        } catch (Exception e) {
            throw new NoDataException();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(App.getInstance());
            convertView = inflater.inflate(R.layout.activity_indexlistposter_rowlayout, viewGroup, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.mainText);
            holder.header = (LinearLayout) convertView.findViewById(R.id.section);
            convertView.setTag(holder);
            arrowImage = (ImageView) convertView.findViewById(R.id.image1);
            // The accessory tint is applied only when a row is newly inflated, so recycled rows
            // keep the tint they already have.
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text colour is applied on every bind, so a recycled row is restyled too.
        App.getInstance().processTableItemsTextColor(convertView);

        // The JSON key for the label is looked up in the feature's config on each call.
        String label = items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString();
        if (label != null && !label.equals("")) {
            holder.textView.setText(label);
        } else {
            holder.textView.setText("");
        }

        // An empty label gets a blank header letter.
        char firstChar = label.isEmpty() ? ' ' : label.toUpperCase().charAt(0);
        // Example with labels "Apfel", "Birne", "Brot": row 0 shows "A", row 1 shows "B" because
        // 'B' != 'A', and row 2 hides its header because 'B' == 'B'.
        if (position == 0) {
            setSection(holder.header, label);
            holder.header.setVisibility(View.VISIBLE);
        } else {

            String preLabel = items.get(position - 1).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString();
            char preFirstChar = preLabel.isEmpty() ? ' ' : preLabel.toUpperCase().charAt(0);
            if (firstChar != preFirstChar) {
                setSection(holder.header, label);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }

        // The listener is reset on every bind because a recycled view may now stand for a
        // different position.
        convertView.setOnClickListener(getOnclickListener(position));

        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(App.getInstance(), IndexListPosterDetailActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ARTICLEGUID", items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
                intent.putExtra("CALLER_FEATURENAME", featureName);
                App.getInstance().startActivity(intent);
            }
        };
    }

    /**
     * The header text is the label's first character in upper case, or empty for an empty label.
     */
    private void setSection(LinearLayout header, String label) {
        TextView textView = (TextView) header.findViewById(R.id.sectionTextView);
        textView.setText(label.isEmpty() ? "" : label.substring(0, 1).toUpperCase());
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {

        for (int i = 0; i < items.size(); i++) {
            String label = items.get(i).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString();
            char firstChar = label.isEmpty() ? ' ' : label.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    public static class ViewHolder {
        public LinearLayout header;
        public TextView textView;
    }

}
