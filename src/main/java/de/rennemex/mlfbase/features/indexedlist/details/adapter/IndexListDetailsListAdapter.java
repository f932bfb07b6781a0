/*
 * Shows the cached articles of one IndexedList_Details feature as a list with letter headings. The
 * constructor loads the cached JSON row for the feature name and keeps its "articles" array. If
 * anything in that load fails it throws NoDataException, so every built adapter has items set.
 * getView shows the field named by the module's "ItemTextField" setting and shows a heading only
 * where the uppercased first letter changes from the row before. A tap opens
 * IndexListDetailsDetailActivity with the article's guid and the feature name.
 * getPositionForSection finds the first row under a given letter.
 */
package de.rennemex.mlfbase.features.indexedlist.details.adapter;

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
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

public class IndexListDetailsListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Variables
     */
    JsonArray items;
    /**
     * Module name; used both for the cache lookup and to read "ItemTextField" from the module
     * config.
     */
    String featureName;

    /**
     * Holds the arrow of the most recently inflated row only; it is tinted once, when the row is
     * created.
     */
    private ImageView arrowImage;

    public IndexListDetailsListAdapter(String featureName) throws NoDataException {
        this.featureName = featureName;

        try {
            // Uses the first cache row that matches both feature type and name; with no match,
            // get(0) throws and the catch turns it into NoDataException.
            CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.IndexedList_Details.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
            items = new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        } catch (Exception e) {
            // Any failure here, such as no cache row, bad JSON or a missing "articles" key, is
            // reported as NoDataException.
            throw new NoDataException();
        }
    }

    @Override
    public int getCount() {
        // One row per article; items is always set, because a failed load throws from the
        // constructor.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexListDetailsListAdapter.ViewHolder holder;

        // Rows are inflated only when no recycled view is offered, and their views are cached in
        // the tag so later binds skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_indexlistdetails_rowlayout, parent, false);

            holder = new IndexListDetailsListAdapter.ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.mainText);
            holder.header = (LinearLayout) convertView.findViewById(R.id.section);

            convertView.setTag(holder);

            arrowImage = (ImageView) convertView.findViewById(R.id.image1);
            // The tint comes from the App module's "ListItemAccessoryColor" and is multiplied into
            // the arrow image; recycled rows keep it.
            arrowImage.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemAccessoryColor"), PorterDuff.Mode.MULTIPLY);
        } else {
            holder = (IndexListDetailsListAdapter.ViewHolder) convertView.getTag();
        }

        // Text colour is applied on every bind, so recycled rows also get it.
        App.getInstance().processTableItemsTextColor(convertView);

        /*DISPLAY MAIN TEXT DEPENDING ON CONFIGURATION*/
        String title = items.get(position).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString();
        String preTitle;
        // The row text is whichever JSON field the module config names in "ItemTextField".
        if (title != null && !title.equals("")) {
            holder.textView.setText(title);

        } else {
            holder.textView.setText("");
        }

        // The heading key is the uppercased first character, with a space for an empty title; for
        // example "apfel" gives 'A'.
        char firstChar = title.isEmpty() ? ' ' : title.toUpperCase().charAt(0);

        /*PROCESS HEADERS*/
        if (position == 0) {
            // The first row always opens a section.
            setSection(holder.header, title);
            holder.header.setVisibility(View.VISIBLE);
        } else {
            // The previous row's key is compared with this one: "Axt" after "Apfel" hides the
            // heading, while "Birne" after "Axt" shows "B".
            preTitle = items.get(position - 1).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString();
            char preHeader = preTitle.isEmpty() ? ' ' : preTitle.toUpperCase().charAt(0);
            if (firstChar != preHeader) {
                setSection(holder.header, title);
                holder.header.setVisibility(View.VISIBLE);
            } else {
                // The heading is hidden explicitly, because a recycled row may still show one from
                // its old position.
                holder.header.setVisibility(View.GONE);
            }
        }

        // The listener is set on every bind, so a recycled row opens its new position and not its
        // old one.
        convertView.setOnClickListener(getOnclickListener(position));

        return convertView;
    }

    private View.OnClickListener getOnclickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subintent = new Intent(App.getInstance(), IndexListDetailsDetailActivity.class);
                // The activity is started from the application context, not from an Activity, so
                // Android requires the new-task flag.
                subintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                subintent.putExtra("ARTICLEGUID",items.get(position).getAsJsonObject().get("ArticleGuid").getAsString());
                subintent.putExtra("CALLER_FEATURENAME",featureName);
                App.getInstance().startActivity(subintent);
            }
        };
    }

    private void setSection(LinearLayout header, String label) {
        TextView textView = (TextView) header.findViewById(R.id.sectionTextView);
        // The heading shows only the first letter, uppercased, or nothing for an empty title.
        textView.setText(label.isEmpty() ? "" : label.substring(0, 1).toUpperCase());
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        String title;

        // A linear scan compares each row's heading key with the section value as a character
        // code, so section 'B' returns the first "B…" row. The result is -1 when no row matches.
        for (int i = 0; i < items.size(); i++) {
            title = items.get(i).getAsJsonObject().get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString();
            char firstChar = title.isEmpty() ? ' ' : title.toUpperCase().charAt(0);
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

    /**
     * Caches the row's text and heading views in the row's tag.
     */
    public static class ViewHolder {
        public TextView textView;
        public LinearLayout header;
    }
}
