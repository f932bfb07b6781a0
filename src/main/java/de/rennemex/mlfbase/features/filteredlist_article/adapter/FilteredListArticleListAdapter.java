/*
 * Lists the articles cached for one FilteredList_Article module, and lets each row open
 * ArticleDetailActivity or toggle the article in the shopping list table. The constructor loads
 * and sorts allItems once. reinit derives filteredItems from the filter preference, and the search
 * Filter derives items from filteredItems, so every search starts from the current filter result.
 * getView binds from items, decides on a header by comparing each title with the row before it,
 * and queries ShoppingListModel on each bind to set the button icon.
 */
package de.rennemex.mlfbase.features.filteredlist_article.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Adapter over the cached "articles" of one FilteredList_Article module, sorted by ItemTextField.
 * reinit() drops the articles hit by a selected filter (selectedfilters "1,3" = 1-based positions in
 * FilterFields; an article is hidden when that field is true), the Filter narrows by the search text.
 * Rows show a letter header when their first letter differs from the previous row's.
 */
public class FilteredListArticleListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

    /**
     * Config module key for this list; also passed to the detail screen and stored with shopping
     * list entries.
     */
    String featureName;
    SharedPreferences prefs;
    boolean isKioskMode;
    String titleField;
    /**
     * Every article with a non-empty title, sorted in the constructor and not changed afterwards.
     */
    List<JsonObject> allItems = new ArrayList<>();
    /**
     * allItems minus the articles hidden by selected filters; performFiltering searches this list,
     * not allItems.
     */
    List<JsonObject> filteredItems = new ArrayList<>();
    /**
     * The rows actually shown: filteredItems itself after reinit, or a search result taken from
     * it.
     */
    List<JsonObject> items = new ArrayList<>();
    private Filter searchFilter;

    public FilteredListArticleListAdapter(String featureName, SharedPreferences prefs, boolean isKioskMode) throws NoDataException {
        this.featureName = featureName;
        this.prefs = prefs;
        this.isKioskMode = isKioskMode;
        try {
            // Must be set before the loop below, because getTitle reads titleField.
            titleField = config().getString("ItemTextField");
            // get(0) throws when no cached row exists, and the catch turns that into
            // NoDataException, just like a value without an "articles" array.
            CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.FilteredList_Article.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);
            JsonArray articles = new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
            for (JsonElement article : articles) {
                // Empty titles are dropped, so every kept row has a first character, which the
                // header and section lookups read with charAt(0).
                if (!getTitle(article.getAsJsonObject()).equals(""))
                    allItems.add(article.getAsJsonObject());
            }
        } catch (Exception e) {
            throw new NoDataException();
        }
        // Cached data without a single titled article is treated the same as having no data.
        if (allItems.isEmpty())
            throw new NoDataException();
        // A German collator orders accented letters with their base letters, so "Äpfel" sorts next
        // to "Apfel" instead of after every plain letter as raw char codes would.
        final Collator collator = Collator.getInstance(Locale.GERMAN);
        Collections.sort(allItems, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return collator.compare(getTitle(a), getTitle(b));
            }
        });
        // Fills filteredItems and items before the list first asks for getCount.
        reinit();
    }

    private ConfigModule config() {
        return PEConfigReader.getModuleByString(featureName);
    }

    private String getTitle(JsonObject item) {
        JsonElement title = item.get(titleField);
        // A missing or JSON-null title counts as "", and surrounding whitespace is trimmed, so "
        // Apfel " sorts and displays as "Apfel".
        return title == null || title.isJsonNull() ? "" : title.getAsString().trim();
    }

    /**
     * Baut die Liste aus allen Artikeln neu auf und lässt die Artikel weg, deren Feld eines gewählten Filters true ist.
     */
    public void reinit() {
        List<String> fields = new ArrayList<>();
        String filterFields = config().getString("FilterFields");
        // With no FilterFields configured the array is empty, so every selected number falls into
        // the catch and nothing is hidden.
        String[] allFields = filterFields == null ? new String[0] : filterFields.split(",");
        // With FilterFields "x,y,z" and selectedfilters "1,3", the numbers 1 and 3 map to indexes
        // 0 and 2, which selects fields x and z. The default "" splits into one empty string whose
        // parse fails and is skipped.
        for (String id : prefs.getString("selectedfilters", "").split(",")) {
            try {
                // Numbers out of range, such as 0 or 4 with three fields, throw and are ignored
                // just like non-numeric entries.
                fields.add(allFields[Integer.parseInt(id.trim()) - 1].trim());
            } catch (Exception e) {
                // leer oder unbekannte Filternummer: kein Filter
            }
        }
        filteredItems = new ArrayList<>();
        for (JsonObject item : allItems) {
            boolean hidden = false;
            for (String field : fields) {
                JsonElement value = item.get(field);
                // An article is hidden as soon as one selected field holds a primitive that Gson
                // reads as true. A missing field, JSON null or a non-primitive value keeps the
                // article visible.
                if (value != null && value.isJsonPrimitive() && value.getAsBoolean())
                    hidden = true;
            }
            if (!hidden)
                filteredItems.add(item);
        }
        // This replaces any search result currently in items, so an active search has to be run
        // again through the Filter to stay applied.
        items = filteredItems;
    }

    /**
     * Recomputes the rows after reinit/filter; notify tells the list to redraw.
     */
    public void requeryTable(boolean notify) {
        if (notify)
            notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and then reused, so repeated searches share one Filter
        // instance.
        if (searchFilter == null) {
            searchFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // The search text and the titles are both lowercased with the German locale,
                    // making the match a case-insensitive substring test. A null or blank search
                    // matches every row, because every string contains "".
                    String search = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.GERMAN);
                    List<JsonObject> result = new ArrayList<>();
                    // Android's Filter runs performFiltering on a worker thread and only builds a
                    // new list here, while items is swapped later in publishResults.
                    for (JsonObject item : filteredItems) {
                        if (getTitle(item).toLowerCase(Locale.GERMAN).contains(search))
                            result.add(item);
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // publishResults runs on the UI thread, so items changes only there before the
                    // list is told to redraw.
                    items = (List<JsonObject>) results.values;
                    requeryTable(true);
                }
            };
        }
        return searchFilter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_filteredlistarticle_rowlayout, parent, false);
        App.getInstance().processTableItemsTextColor(convertView);

        final JsonObject item = items.get(position);
        final String title = getTitle(item);
        ((TextView) convertView.findViewById(R.id.mainText)).setText(title);

        LinearLayout header = (LinearLayout) convertView.findViewById(R.id.section);
        // For the titles "apfel", "Anis", "Birne" the first row gets header "A" as position 0, the
        // second row none because its first letter is also A, and the third row "B".
        if (position == 0 || getTitle(items.get(position - 1)).toUpperCase(Locale.GERMAN).charAt(0) != title.toUpperCase(Locale.GERMAN).charAt(0)) {
            ((TextView) header.findViewById(R.id.sectionTextView)).setText(title.substring(0, 1).toUpperCase(Locale.GERMAN));
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        // An article without ArticleGuid still opens the detail screen and builds a shopping list
        // key, with "" as its GUID.
        final String articleGuid = item.has("ArticleGuid") ? item.get("ArticleGuid").getAsString() : "";
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getInstance(), ArticleDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ARTICLEGUID", articleGuid);
                intent.putExtra("CALLER_FEATURENAME", featureName);
                intent.putExtra("CALLER_FEATURETYPE", Feature.FilteredList_Article.name());
                App.getInstance().startActivity(intent);
            }
        });

        // Merkliste: im Kioskmodus gibt es keine persönliche Einkaufsliste
        final ImageView listButton = (ImageView) convertView.findViewById(R.id.shoppingListButton);
        // The early return skips all shopping list wiring when the module's ShoppingListEnabled
        // flag is off.
        if (isKioskMode || !config().getBool("ShoppingListEnabled")) {
            listButton.setVisibility(View.GONE);
            return convertView;
        }
        listButton.setVisibility(View.VISIBLE);
        // For example "G1###Apfel". The key is stored in the ArticleGuid column, so two articles
        // with the same GUID but different titles get separate entries.
        final String key = articleGuid + "###" + title;
        // Set from the table on every bind, because a recycled row still carries the icon of the
        // article it showed before.
        listButton.setImageResource(findShoppingListItem(key) == null ? R.drawable.filter_list_add : R.drawable.filter_list_added);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingListModelDao dao = App.getInstance().getDaoSession().getShoppingListModelDao();
                // Queried on each tap rather than remembered, so a second tap finds the row just
                // inserted and deletes it.
                ShoppingListModel found = findShoppingListItem(key);
                if (found != null) {
                    dao.delete(found);
                    GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.FilteredListArticle_Event_Action_Remove, title);
                    listButton.setImageResource(R.drawable.filter_list_add);
                } else {
                    ShoppingListModel model = new ShoppingListModel();
                    model.setItemName(title);
                    model.setQuantity(1);
                    model.setMinQuantity(1);
                    model.setMaxQuantity(9999);
                    model.setQuantityStep(1);
                    // findShoppingListItem filters by Origin, so without this value the new entry
                    // would not be found again for toggling.
                    model.setOrigin(Feature.FilteredList_Article.name());
                    model.setCellMode(1);
                    model.setArticleGuid(key);
                    model.setFromModule(featureName);
                    dao.insert(model);
                    GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.FilteredListArticle_Event_Action_Add, title);
                    listButton.setImageResource(R.drawable.filter_list_added);
                }
            }
        });
        return convertView;
    }

    private ShoppingListModel findShoppingListItem(String key) {
        // Matches both the origin and the combined key, and if several rows match, the first one
        // is the entry that gets toggled.
        List<ShoppingListModel> found = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.FilteredList_Article.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(key)).list();
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * section is a letter's char code (66 = 'B'); returns the first row starting with it, -1 if none.
     */
    @Override
    public int getPositionForSection(int section) {
        // Scans the visible rows in order and compares each uppercased first letter with the given
        // char code. For rows "apfel", "Birne" and section 66, the method returns 1.
        for (int i = 0; i < items.size(); i++) {
            if (getTitle(items.get(i)).toUpperCase(Locale.GERMAN).charAt(0) == section)
                return i;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
