/*
 * Builds a sectioned offers list for one offers feature from cached JSON and keeps each row's
 * shopping-list counter in step with the database. The constructor reads the cache entry, drops
 * expired articles and turns each article into an OffersDataModel using field names from the
 * feature's module config. It then sorts the models and groups them into sections whose keys carry
 * "###" or "##" markers. getSectionHeaderView later decodes these markers to pick the header
 * layout. getRowView styles each row from the same config and shows the stored quantity. The plus
 * and minus handlers write quantities to the shopping-list DAO and refresh the static badge on
 * OffersActivity.
 */
package de.rennemex.mlfbase.features.offers.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.offers.OffersDataModel;
import de.rennemex.mlfbase.features.offers.comparator.Group1Comparator;
import de.rennemex.mlfbase.features.offers.comparator.Group2Comparator;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.RecipeIngredient;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handels Listenansicht aller Angebote eines Marktes
 */

public class OffersListAdapter extends SectionAdapter {

    /**
     * Section key to that section's offers, in insertion order; the constructor replaces this
     * empty initial map with the result of getTableData.
     */
    LinkedHashMap<String, List<OffersDataModel>> tableData = new LinkedHashMap<>();
    Drawable placeholder = null;
    String configSection = null;
    public boolean allImagesLoaded = false;
    /**
     * Inflater taken from the application context; used for both row and header layouts.
     */
    LayoutInflater li = (LayoutInflater) App.getInstance().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Module name passed to PEConfigReader.getModuleByString for every config lookup, and stored
     * with each shopping-list entry as its source module.
     */
    protected String featureName;

    @Override
    public int numberOfSections() {
        return sections.length;
    }

    @Override
    public int numberOfRows(int section) {
        String currentSection = (String) sections[section];
        // Rows are counted from the list stored under this section's key, so sections and
        // tableData must come from the same map.
        return tableData.get(currentSection).size();
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Row data is read straight from tableData by index in getRowView and onRowItemClick, so
        // this getter is not on that path.
        return null;
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    /**
     * Snapshot of tableData's keys taken once in the constructor; a section index is a position in
     * the map's insertion order.
     */
    private final Object[] sections;

    /**
     * Generiert eine Liste mit Angeboten des angegebenen Features
     *
     * @param featureName Name des Angebots-Features
     */
    public OffersListAdapter(String featureName) throws NoDataException {
        // featureName must be set before getTableData, because mapJsonElementToModel reads config
        // through it.
        try {
            this.featureName = featureName;
            tableData = getTableData(featureName);
            sections = tableData.keySet().toArray();
            Logger.Log("Init OffersListAdapter");
        } catch (Exception ex) {
            // Any failure while building becomes NoDataException: no cache row, unparsable JSON,
            // or a null map from an empty article list (keySet on null throws).
            throw new NoDataException();
        }
    }

    /**
     * Generiert eine LinkedHashMap mit String als Key und einer Liste aus OffersDataModel
     *
     * @param feature Name des Features, dessen Angebote aus dem Cache gelesen werden
     * @return LinkedHashMap<String, List < OffersDataModel>> als Liste aller Angebote eines Marktes
     */
    private LinkedHashMap<String, List<OffersDataModel>> getTableData(String feature) {
        LinkedHashMap<String, List<OffersDataModel>> branches = new LinkedHashMap<>();
        // Takes the first cached row for this offers feature; with no row, get(0) throws and the
        // constructor reports NoDataException.
        CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(Feature.Offers.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(feature)).list().get(0);
        JsonElement root = new JsonParser().parse(model.getValue());

        // The cached JSON must be an object with an "articles" array; expired items are removed
        // using the dates named by the ValidFromField and ValidUntilField config keys.
        JsonArray jsonArray = root.getAsJsonObject().get("articles").getAsJsonArray();
        jsonArray = JsonUtils.cleanUpExpiredItems(jsonArray, feature, "ValidFromField", "ValidUntilField");

        //Keinerlei Angebote vorhanden
        if (jsonArray.size() == 0) {
            // A null map here makes the constructor fail, so an all-expired feature shows no list.
            branches = null;

        } else {

            // last1 and last2 are the group names of the open section. tmplast holds a sectionOne
            // only while its first section is still open; it decides between the "###" and "##"
            // key forms.
            String last1 = null;
            String last2 = null;
            String tmplast = null;

            List<OffersDataModel> subList = new ArrayList<>();

            if (jsonArray.size() == 0) {
                branches = null;
            } else {

                List<OffersDataModel> models = new ArrayList<>();
                for (JsonElement obj : jsonArray) {
                    OffersDataModel m = mapJsonElementToModel(obj);
                    if (m != null) {
                        models.add(m);
                    }
                }

                // First pass with Group1Comparator. sortSecondLevelList then rebuilds the order by
                // group-1 level, so this pass only fixes the order of ties within each level.
                Collections.sort(models, new Group1Comparator());
                // Returns a new list; items are regrouped by ascending sortLvl1 and sorted by
                // Group2Comparator inside each level.
                models = sortSecondLevelList(models);

                // Models arrive sorted by group-1 sort level, then group-2 order within each
                // level. Each run of equal sectionTwo becomes one section. The first section of a
                // new sectionOne is keyed "sectionOne###sectionTwo", and later sections under the
                // same sectionOne are keyed "sectionOne##sectionTwo" (shown as sectionTwo alone). For
                // example, fruit/apples, fruit/pears, veg/apples, veg/beans gives the keys
                // "fruit###apples", "fruit##pears", "veg###apples" and "veg##beans".
                for (OffersDataModel m : models) {
                    if (last2 == null && last1 == null) {
                        last2 = m.sectionTwo;
                        last1 = m.sectionOne;
                        subList.add(m);
                        tmplast = m.sectionOne;
                    } else if (!last1.equals(m.sectionOne)) {
                        // A new sectionOne always closes the open section, even when its first
                        // sectionTwo equals the previous one.
                        if (tmplast == null) {
                            // Keys are put into a LinkedHashMap. The sectionOne prefix keeps equal
                            // sectionTwo names of different blocks apart.
                            branches.put(last1 + "##" + last2, subList);
                        } else {
                            branches.put(tmplast + "###" + last2, subList);
                        }
                        subList = new ArrayList<>();
                        // Marks the first model of each new sectionOne after the first one; the
                        // very first model is added without this flag.
                        m.showSection = true;
                        subList.add(m);
                        last2 = m.sectionTwo;
                        last1 = m.sectionOne;
                        tmplast = m.sectionOne;
                    }
                    else {
                        if (last2 != null && last2.equals(m.sectionTwo)) {
                            subList.add(m);
                            last2 = m.sectionTwo;
                        } else {
                            if (tmplast == null)
                                branches.put(last1 + "##" + last2, subList);
                            else {
                                branches.put(tmplast + "###" + last2, subList);
                                // Clearing tmplast makes the following sections of this sectionOne
                                // use the "##" form.
                                tmplast = null;
                            }
                            last1 = m.sectionOne;
                            last2 = m.sectionTwo;
                            subList = new ArrayList<>();
                            subList.add(m);
                        }
                    }
                }


                // Closes the last open section. If the final sectionOne still has only its first
                // section, it gets "###"; otherwise it gets "##".
                if ((tmplast != null && !tmplast.equals(""))) {
                    branches.put(tmplast + "###" + last2, subList);
                }
                else {
                    branches.put(last1 + "##" + last2, subList);
                }


            }
        }
        // Either null or a map with at least one section, because the loop always ends by putting
        // the open subList.
        return branches;
    }


    /**
     * generiert einen Treffer aus Angeboten
     *
     * @param item Parameter, damit Article Bearbeitet werden kann
     * @return OffersDataModel mit Informationen über einen Artikel
     */
    private OffersDataModel mapJsonElementToModel(JsonElement item) {
        try {
            OffersDataModel ret = new OffersDataModel();
            JsonObject object;
            object = item.getAsJsonObject();
            // Group names, text, sort levels and ArticleGuid are required. A missing key makes get
            // return null, the call throws, and the outer catch drops the article by returning
            // null.
            ret.sectionOne = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup1Field")).getAsString();
            ret.sectionTwo = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup2Field")).getAsString();

            // Optional fields are copied only when present and non-empty; otherwise the model
            // field keeps its default, and getRowView hides or blanks the matching view when it is
            // null.
            if (object.has(PEConfigReader.getModuleByString(featureName).getString("ItemImageField"))) {
                if (!object.get(PEConfigReader.getModuleByString(featureName).getString("ItemImageField")).getAsString().isEmpty()) {
                    ret.imgGuid = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemImageField")).getAsString();
                }
            }
            // The URL is built even when no image field was found, passing the model's imgGuid as
            // it stands; 1000 and 1000 are passed as width and height.
            ret.imageUrl = PEModulesUrlHelper.getImageUrlForPEImageService(
                    PEConfigReader.getModuleByString(featureName).getString("ImageService")
                    , ret.imgGuid,
                    1000,
                    1000
            );

            if (object.has(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField"))) {
                if (!object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField")).getAsString().equals("")) {
                    ret.hersteller = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSuperTextField")).getAsString();
                }
            }

            // The main title drives the shopping-list key too: articleGuid plus "###" plus this
            // title when the GUID has no "###" of its own.
            ret.bigTitle = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"))
                    .getAsString();

            if (object.has(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField"))) {

                if (!object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField")).getAsString().equals("")) {
                    ret.subTitle = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub1TextField"))
                            .getAsString();
                }
            }

            if (object.has(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField"))) {
                if (!object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField")).getAsString().equals("")) {
                    ret.subTitle2 = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemSub2TextField")).getAsString();
                }
            }

            if (object.has(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField"))) {
                if (!object.get(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField")).getAsString().equals("")) {
                    ret.price = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemPriceField")).getAsString();
                }
            }

            // Input dates are day.month.year. The output patterns below have no time letters in
            // their text parts, so "23:59:59" is copied literally and validUntil covers the whole
            // last day, while validFrom gets the parsed midnight as 00:00:00.
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);

            Date dateStart = null;
            Date dateEnd = null;
            try {
                dateStart = df.parse(object.get(PEConfigReader.getModuleByString(featureName).getString("ValidFromField")).getAsString());
                dateEnd = df.parse(object.get(PEConfigReader.getModuleByString(featureName).getString("ValidUntilField")).getAsString());
                DateFormat dfNeu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat dfNeuEnd = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

                ret.validFrom = dfNeu.format(dateStart);
                ret.validUntil = dfNeuEnd.format(dateEnd);
            } catch (ParseException e) {
                // A badly formatted date only leaves validFrom and validUntil unset; the article
                // is still returned. A missing date field throws outside this catch and drops the
                // article.
                e.printStackTrace();
            }

            // Theme defaults to "1" when the field is absent; getRowView later forces any value
            // other than 1 or 2 back to "1".
            ret.theme = object.has(PEConfigReader.getModuleByString(featureName).getString("ItemThemeField")) ? object.get(PEConfigReader.getModuleByString(featureName).getString("ItemThemeField")).getAsString() : "1";

            // getAsInt throws for non-numeric values, which drops the article in the outer catch.
            ret.sortLvl1 = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup1SortField")).getAsInt();
            ret.sortLvl2 = object.get(PEConfigReader.getModuleByString(featureName).getString("ItemGroup2SortField")).getAsInt();
            // ArticleGuid is read by a fixed name, not a config key; it feeds the detail screen
            // and the shopping-list key.
            ret.articleGuid = object.get("ArticleGuid").getAsString();
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * Sortiert die Angebote innerhalb jeder Sortierstufe von Gruppe 1 nach Gruppe 2
     */
    private List<OffersDataModel> sortSecondLevelList(List<OffersDataModel> inList) {
        List<OffersDataModel> ret = new ArrayList<>();
        // cms stays -1 and is only compared, so the loop just gathers the distinct sortLvl1 values
        // in first-seen order.
        int cms = -1;
        List<Integer> parents = new ArrayList<>();
        for (OffersDataModel m : inList) {
            if (cms != m.sortLvl1) {
                if (!parents.contains(m.sortLvl1))
                    parents.add(m.sortLvl1);
            }
        }
        // Sorting the levels ascending sets the section order, e.g. levels 3, 1, 3, 2 give 1, 2,
        // 3.
        Collections.sort(parents);
        for (Integer i : parents) {
            // Scans the whole input once per level, so the work grows with levels times items.
            ret.addAll(sortSecondLevelListSection(inList, i));
        }
        return ret;
    }

    private List<OffersDataModel> sortSecondLevelListSection(List<OffersDataModel> inList, Integer lvl) {
        // Keeps the items of one group-1 level in their incoming order before the stable
        // Group2Comparator sort, so ties stay in Group1Comparator order.
        List<OffersDataModel> tmpList = new ArrayList<>();
        for (OffersDataModel m : inList) {
            if (m.sortLvl1 == lvl) {
                tmpList.add(m);
            }
        }
        Collections.sort(tmpList, new Group2Comparator());
        return tmpList;
    }


    /**
     * Wird verwendet um ListView zu befüllen
     **/

    @SuppressLint("NewApi")
    @Override
    public View getRowView(int section, final int row, View convertView, ViewGroup parent) {
        OffersViewHolder holder;
        // Section keys come from the constructor's snapshot; row is the position inside that
        // section's list.
        String currentSection = (String) sections[section];
        final OffersDataModel model = tableData.get(currentSection).get(row);

        // Views are found and styled once per inflated row. Recycled rows skip this block and only
        // get the per-item data set below, so styling here must not depend on the model.
        if (convertView == null) {
            holder = new OffersViewHolder();
            convertView = li.inflate(App.getInstance().getResources().getLayout(R.layout.activity_offers_rowlayout), parent, false);
            if (PEConfigReader.getModuleByString(featureName).getBool("ShoppingListEnabled")) {
            }

            holder.imageView = (ImageView) convertView.findViewById(R.id.offerItemImage);
            // These tags are written only when the row is first inflated, from the model shown at
            // that time.
            holder.imageView.setTag(R.string.offers_broadcast_imgguid, model.imgGuid);
            holder.imageView.setTag(R.string.offers_broadcast_articleguid, model.articleGuid);
            holder.plusButton = (ImageView) convertView.findViewById(R.id.offerItemRowPlusBtn);
            holder.minusButton = (ImageView) convertView.findViewById(R.id.offerItemRowBtnMinus);
            holder.minusButtonTxt = (ImageView) convertView.findViewById(R.id.offerItemRowMinusTxt);
            holder.bigTitle = (TextView) convertView.findViewById(R.id.txtBigTitle);
            holder.bigTitle.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemTextFontColor"));
            holder.bigTitle.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemTextFontSize"));
            // Config paddings, like the image width and top margin below, are multiplied by
            // App.getInstance().scale before use.
            holder.bigTitle.setPadding(0, 0, 0, (int) (PEConfigReader.getModuleByString(featureName).getInt("ItemTextBottomPadding") * App.getInstance().scale));
            holder.hersteller = (TextView) convertView.findViewById(R.id.txtHersteller);
            holder.hersteller.setPadding(0, 0, 0, 0);
            if ((PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsBold")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsItalic"))) {
                holder.hersteller.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsBold")) {
                holder.hersteller.setTypeface(null, Typeface.BOLD);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSuperIsItalic")) {
                holder.hersteller.setTypeface(null, Typeface.ITALIC);
            }
            holder.subtitle1 = (TextView) convertView.findViewById(R.id.txtSubTitle);
            holder.subtitle1.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSub1FontColor"));
            holder.subtitle1.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemSub1FontSize"));
            holder.subtitle1.setPadding(0, 0, 0, (int) (PEConfigReader.getModuleByString(featureName).getInt("ItemSub1BottomPadding") * App.getInstance().scale));
            if ((PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsBold")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsItalic"))) {
                holder.subtitle1.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsBold")) {
                holder.subtitle1.setTypeface(null, Typeface.BOLD);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSub1IsItalic")) {
                holder.subtitle1.setTypeface(null, Typeface.ITALIC);
            }
            holder.subtitle2 = (TextView) convertView.findViewById(R.id.txtSubTitle2);
            holder.subtitle2.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSub2FontColor"));
            holder.subtitle2.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemSub2FontSize"));
            if ((PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsBold")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsItalic"))) {
                holder.subtitle2.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsBold")) {
                holder.subtitle2.setTypeface(null, Typeface.BOLD);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemSub2IsItalic")) {
                holder.subtitle2.setTypeface(null, Typeface.ITALIC);
            }
            holder.price = (TextView) convertView.findViewById(R.id.offerItemRowPriceLabel);
            holder.plusIcon = (ImageView) convertView.findViewById(R.id.offerItemRowPlusTxt);
            holder.itemSeperator = (LinearLayout) convertView.findViewById(R.id.offerItemSeperator);
            holder.priceBox = (LinearLayout) convertView.findViewById(R.id.offerItemRowPrice);
            holder.price.setVisibility(View.VISIBLE);
            holder.priceBox.setVisibility(View.VISIBLE);

            // Tints the plus and minus icons with the configured colours by multiplying them with
            // the drawable's pixels.
            Drawable plusBgDrawable = holder.plusButton.getDrawable();
            plusBgDrawable.setColorFilter(PEConfigReader.getModuleByString(featureName).getColorAsInt("PlusBackColor"), PorterDuff.Mode.MULTIPLY);
            holder.plusButton.setImageDrawable(plusBgDrawable);
            Drawable minusBgDrawable = holder.minusButton.getDrawable();
            holder.minusButton.getDrawable().setColorFilter(PEConfigReader.getModuleByString(featureName).getColorAsInt("MinusBackColor"), PorterDuff.Mode.MULTIPLY);
            holder.minusButton.setImageDrawable(minusBgDrawable);

            // The image width comes from config, and its height wraps the loaded image.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (PEConfigReader.getModuleByString(featureName).getInt("ItemImageWidth") * App.getInstance().scale)
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.imageView.setLayoutParams(params);
            holder.imageView.setPadding(holder.imageView.getPaddingLeft(),
                    (int) (PEConfigReader.getModuleByString(featureName).getInt("ItemImageTopMargin") * App.getInstance().scale),
                    holder.imageView.getPaddingRight(),
                    holder.imageView.getPaddingBottom());

            holder.itemSeperator.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemSeparatorColor"));

            // The config flag is cached in the holder, so recycled rows reuse the value read when
            // the row was inflated.
            holder.shoppingListEnabled = PEConfigReader.getModuleByString(featureName).getBool("ShoppingListEnabled");
            convertView.setTag(holder);
        } else {
            // A recycled row must carry the holder set via setTag above; the rest of this method
            // relies on it.
            holder = (OffersViewHolder) convertView.getTag();
        }


        // The counter views are not in the holder, so they are looked up and recoloured on each
        // bind.
        final TextView counterTxt = (TextView) convertView.findViewById(R.id.offerItemRowCounterText);
        final LinearLayout counterBox = (LinearLayout) convertView.findViewById(R.id.offerItemRowCounterBox);
        counterBox.setBackgroundColor( PEConfigReader.getModuleByString(featureName).getColorAsInt("BadgeBackColor"));
        counterTxt.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("BadgeFontColor"));

        // Loaded asynchronously by Universal Image Loader into the reused ImageView.
        ImageLoader.getInstance().displayImage(model.imageUrl,
                holder.imageView);

        // Visibility is set in both branches because a recycled row may have hidden the box for an
        // earlier item.
        if (model.price == null) {
            holder.priceBox.setVisibility(View.GONE);
        } else {
            holder.priceBox.setVisibility(View.VISIBLE);
            holder.price.setText(model.price);
        }


        // Stripes restart in each section, because row is the index within the section: row 0 uses
        // ItemBackColor1 and row 1 uses ItemBackColor2.
        if (row % 2 == 0)
            convertView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemBackColor1"));
        else
            convertView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemBackColor2"));


        if (model.bigTitle != null) {
            holder.bigTitle.setText((model.bigTitle));
            if ((PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsBold")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsItalic"))) {
                holder.bigTitle.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsBold")) {
                holder.bigTitle.setTypeface(null, Typeface.BOLD);
            } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemTextIsItalic")) {
                holder.bigTitle.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            holder.bigTitle.setVisibility(View.GONE);
        }

        if (model.hersteller != null) {
            holder.hersteller.setText((model.hersteller));
        } else {
            // A single space overwrites text left over from a recycled row.
            holder.hersteller.setText(" ");
        }

        if (model.subTitle != null) {
            holder.subtitle1.setText((model.subTitle));
            holder.subtitle1.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle1.setVisibility(View.GONE);
        }

        if (model.subTitle2 != null) {

            holder.subtitle2.setText((model.subTitle2));
            holder.subtitle2.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle2.setVisibility(View.GONE);
        }


        // Overwrites the plain price with a euro-prefixed one. Theme is parsed first: "2" keeps
        // the second style, while "3", "0" or "abc" are stored back into the model as "1".
        if (model.price != null) {
            if (!model.price.equals("") && !model.price.isEmpty()) {
                holder.price.setText("€ " + model.price);
                try {
                    int themeval = Integer.parseInt(model.theme);
                    if (themeval > 2 || themeval < 1 || (PEConfigReader.getModuleByString(featureName).getString("ItemThemeField")) == null) {
                        model.theme = "1";
                    }
                } catch (NumberFormatException ex) {
                    model.theme = "1";
                }
                holder.price.setTypeface(null, Typeface.NORMAL);
                // Typeface was reset to NORMAL just above, so a recycled row doesn't keep bold or
                // italic when this theme's flags are off.
                if (model.theme.equals("1")) {
                    holder.price.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceFontColor1"));
                    holder.price.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemPriceFontSize1"));

                    if ((PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold1")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic1"))) {
                        holder.price.setTypeface(null, Typeface.BOLD_ITALIC);
                    } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold1")) {
                        holder.price.setTypeface(null, Typeface.BOLD);
                    } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic1")) {
                        holder.price.setTypeface(null, Typeface.ITALIC);
                    }
                    // The price box background must be a GradientDrawable, or this cast throws;
                    // its fill colour is replaced in place.
                    GradientDrawable bgShape = (GradientDrawable) holder.priceBox.getBackground();
                    bgShape.setColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceBackColor1"));
                    holder.priceBox.setBackground(bgShape);
                } else {

                    holder.price.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceFontColor2"));
                    holder.price.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemPriceFontSize2"));

                    if ((PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold2")) && (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic2"))) {
                        holder.price.setTypeface(null, Typeface.BOLD_ITALIC);
                    } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsBold2")) {
                        holder.price.setTypeface(null, Typeface.BOLD);
                    } else if (PEConfigReader.getModuleByString(featureName).getBool("ItemPriceIsItalic2")) {
                        holder.price.setTypeface(null, Typeface.ITALIC);
                    }
                    GradientDrawable bgShape2 = (GradientDrawable) holder.priceBox.getBackground();
                    bgShape2.setColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemPriceBackColor2"));
                    holder.priceBox.setBackground(bgShape2);
                }
            }
        }


        // With the shopping list off, all quantity controls are hidden and no database query runs.
        if (!holder.shoppingListEnabled) {
            holder.minusButton.setVisibility(View.GONE);
            holder.minusButtonTxt.setVisibility(View.GONE);
            holder.plusButton.setVisibility(View.GONE);
            holder.plusIcon.setVisibility(View.GONE);
        } else {

            // Entries are matched by origin Offers and the composite key, e.g. GUID "A1" and title
            // "Milk" give "A1###Milk"; a GUID that already holds "###" is used unchanged.
            if (  App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                    .where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid + "###" + model.bigTitle))
                    .list().size() == 0) {
                holder.minusButton.setVisibility(View.GONE);
                holder.minusButtonTxt.setVisibility(View.GONE);
                counterBox.setVisibility(View.GONE);
                // The hidden counter is reset to "1" so the next plus click shows 1 instead of
                // incrementing: plusButtonClicked adds only while the counter box is visible.
                counterTxt.setText("1");
            } else {
                // Runs the same query again and uses the first match's quantity; a stored quantity
                // of 0 or less is treated like no entry.
                int foundNumber =  App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                        .where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid + "###" + model.bigTitle))
                        .list().get(0).getQuantity();
                Logger.LogDebug("GUID OFFERS       ::" + (model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid + "###" + model.bigTitle));
                if (foundNumber > 0) {
                    holder.minusButton.setVisibility(View.VISIBLE);
                    holder.minusButtonTxt.setVisibility(View.VISIBLE);
                    counterBox.setVisibility(View.VISIBLE);
                    counterTxt.setText(String.valueOf(foundNumber));
                } else {
                    holder.minusButton.setVisibility(View.GONE);
                    holder.minusButtonTxt.setVisibility(View.GONE);
                    counterBox.setVisibility(View.GONE);
                    counterTxt.setText("1");
                }
            }
        }

        // The click listeners below need an effectively final reference to the row view.
        final View finalConvertView = convertView;

        // Listeners are reassigned on each bind so a recycled row acts on its current model.
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtonClicked(finalConvertView, model);
            }
        });

        // The minus action is bound to minusButtonTxt; minusButton itself gets no listener here.
        holder.minusButtonTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                minusButtonClicked(finalConvertView, model);
            }
        });

        return convertView;
    }

    /**
     * ViewHolder Pattern
     */
    public static class OffersViewHolder {
        public TextView subtitle1;
        public TextView bigTitle;
        public ImageView imageView;
        public ImageView plusButton;
        public ImageView minusButton;
        public ImageView minusButtonTxt;
        public TextView hersteller;
        public TextView price;
        public LinearLayout priceBox;
        public TextView subtitle2;
        public LinearLayout itemSeperator;
        /**
         * Copied from the ShoppingListEnabled config when the row is inflated.
         */
        public boolean shoppingListEnabled;
        public ImageView plusIcon;
    }


    /**
     * Logik für den PlusButton
     *
     * @param view  Zeilen-View des Angebots
     * @param model Angebot, das der Einkaufsliste hinzugefügt wird
     */
    public void plusButtonClicked(View view, OffersDataModel model) {
        // Controls are looked up in the row passed in, so the handler works on the row that was
        // clicked.
        final ImageView minusButton = (ImageView) view.findViewById(R.id.offerItemRowBtnMinus);
        final TextView counterTxt = (TextView) view.findViewById(R.id.offerItemRowCounterText);
        final LinearLayout counterBox = (LinearLayout) view.findViewById(R.id.offerItemRowCounterBox);
        final ImageView minusButtonTxt = (ImageView) view.findViewById(R.id.offerItemRowMinusTxt);

        // The badge is made visible before the cap check, so a click at 99 still shows it.
        if (OffersActivity.badgeCounter != null) {
            OffersActivity.badgeCounter.setVisibility(View.VISIBLE);
        }
        // The displayed counter must hold a plain integer; getRowView and the minus handler only
        // write numbers into it.
        int counterVal = Integer.parseInt(counterTxt.getText().toString());

        /**
         * 	maximale Anzahl auf 99 Setzen
         */
        if (counterVal != 99) {
            // When the counter was hidden it already reads "1" from getRowView, so showing it is
            // the whole first step: hidden "1" shows 1, then visible 1 becomes 2.
            if (counterBox.getVisibility() == View.VISIBLE) {
                counterVal++;
                counterTxt.setText(String.valueOf(counterVal));
            }

            minusButton.setVisibility(View.VISIBLE);
            minusButtonTxt.setVisibility(View.VISIBLE);
            counterBox.setVisibility(View.VISIBLE);


            // A new entry starts with quantity, minimum and step of 1 and a maximum of 9999,
            // tagged with origin Offers and this feature's module name.
            final RecipeIngredient ingredient = new RecipeIngredient();
            ingredient.quantity = 1;
            ingredient.title = model.bigTitle;
            // Must build the same composite key as getRowView and minusButtonClicked, or the row
            // would not find its own entry.
            ingredient.articleGuid = model.articleGuid.contains("###") ? model.articleGuid :  model.articleGuid + "###" +  ingredient.title;
            Logger.LogDebug("GUID OFFERS       ::" +  ingredient.articleGuid);
            ShoppingListModel sdm = new ShoppingListModel();
            sdm.setItemName(ingredient.title);
            sdm.setQuantity(ingredient.quantity);
            sdm.setMinQuantity(ingredient.quantity);
            sdm.setMaxQuantity(9999);
            sdm.setQuantityStep(ingredient.quantity);
            sdm.setQuantityUnit(ingredient.unit);
            sdm.setOrigin( Feature.Offers.name());
            sdm.setCellMode(1);
            sdm.setArticleGuid(ingredient.articleGuid);
            sdm.setFromModule(featureName);

            // An existing entry grows by its own stored step, not by one. The new record is
            // inserted only when no entry matches.
            ShoppingListModel inItem = getShoppingListItemByArticleGuid(ingredient.articleGuid);
            if( inItem != null){
                inItem.setQuantity(inItem.getQuantity() + inItem.getQuantityStep());
                App.getInstance().getDaoSession().getShoppingListModelDao().update(inItem);
            }
            else{
                App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);
            }
            if (OffersActivity.badgeCounter != null) {
                // The badge counts shopping-list rows of every origin, not quantities: entries
                // with quantities 3 and 1 show "2".
                int count =  App.getInstance().getDaoSession().getShoppingListModelDao()
                        .queryBuilder().list().size();
                OffersActivity.badgeCounter.setText(String.valueOf(count));
            }
            // Analytics fires only when the click was accepted, that is, below the cap of 99.
            GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.Offers_Events_Add, model.bigTitle);
        }
    }


    /**
     * Logik für den Minusbutton
     *
     * @param view  Zeilen-View des Angebots
     * @param model Angebot, dessen Anzahl in der Einkaufsliste verringert wird
     */
    public void minusButtonClicked(View view, OffersDataModel model) {
        final ImageView minusButton = (ImageView) view.findViewById(R.id.offerItemRowBtnMinus);
        final TextView counterTxt = (TextView) view.findViewById(R.id.offerItemRowCounterText);
        final LinearLayout counterBox = (LinearLayout) view.findViewById(R.id.offerItemRowCounterBox);
        final ImageView minusButtonTxt = (ImageView) view.findViewById(R.id.offerItemRowMinusTxt);
        // The displayed counter, not the stored quantity, drives both the decision and the new
        // value.
        int counterVal = Integer.parseInt(counterTxt.getText().toString());

        // The entry may be gone already, e.g. removed in the shopping list while this list was open.
        ShoppingListModel foundItem = getShoppingListItemByArticleGuid(model.articleGuid.contains("###") ? model.articleGuid : model.articleGuid + "###" + model.bigTitle);
        if (foundItem != null) Logger.LogDebug("GUID OFFERS       ::" +  foundItem.getArticleGuid());

        // At a count of 1 the entry is deleted and the row's controls are hidden. The badge is
        // hidden when no shopping-list row is left (its text is the total row count).
        if (counterVal == 1) {
            counterBox.setVisibility(View.GONE);
            minusButton.setVisibility(View.GONE);
            minusButtonTxt.setVisibility(View.GONE);
            if (foundItem != null) App.getInstance().getDaoSession().getShoppingListModelDao().delete(foundItem);
        } else {
            if( foundItem != null){
                // The stored quantity is set from the displayed count, e.g. a row showing 3 stores
                // 2 and then shows 2, whatever the entry's step is.
                foundItem.setQuantity(counterVal - 1);
                App.getInstance().getDaoSession().getShoppingListModelDao().update(foundItem);
            }
            counterVal--;
            counterTxt.setText(String.valueOf(counterVal));
        }
        if (OffersActivity.badgeCounter != null) {
            int count =  App.getInstance().getDaoSession().getShoppingListModelDao()
                    .queryBuilder().list().size();
            OffersActivity.badgeCounter.setText(String.valueOf(count));
            OffersActivity.badgeCounter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.Offers_Events_Remove, model.bigTitle);
    }


    @Override
    public int getSectionHeaderViewTypeCount() {
        // Two header kinds: type 0 shows group one and group two, and type 1 shows group two only.
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        String s = (String) sections[section];
        // A "##" key has no "###", but every "###" key also contains "##", so only "###" can tell
        // the kinds apart; a null key also maps to type 0.
        if (s == null || s.contains("###"))
            return 0;
        else return 1;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        String sequenceName = (String) sections[section];

        if (sequenceName != null) {
            // A new header is inflated only without a convertView; the list passes back views of
            // the same type, so the layout matches the type handled below.
            if (convertView == null) {
                if (getSectionHeaderItemViewType(section) == 1) {
                    convertView = li.inflate(App.getInstance().getResources().getLayout(R.layout.activity_offers_subsection), null);
                } else {
                    convertView = li.inflate(App.getInstance().getResources().getLayout(R.layout.activity_offers_section), null);
                }
            }

            if (getSectionHeaderItemViewType(section) == 0) {
                TextView textView = (TextView) convertView
                        .findViewById(android.R.id.text1);
                // "fruit###apples" splits into "fruit" for the group-one line and "apples" for the
                // group-two line.
                textView.setText(sequenceName.split("###")[0]);
                textView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup1BackColor"));
                textView.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup1FontSize"));
                textView.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup1FontColor"));
                textView.setPadding(
                        (int) (10 * App.getInstance().scale), 10, 10, 10);

                TextView textView2 = (TextView) convertView
                        .findViewById(android.R.id.text2);
                // Only the left padding is scaled; the other sides stay at 10 raw pixels, as in
                // the other branches.
                textView2.setText(sequenceName.split("###")[1]);
                textView2.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2BackColor"));
                textView2.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup2FontSize"));
                textView2.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2FontColor"));
                textView2.setPadding(
                        (int) (10 * App.getInstance().scale), 10, 10, 10);

            } else {
                TextView textView = (TextView) convertView
                        .findViewById(android.R.id.text1);
                // Shows what follows the first "##", so "fruit##pears" shows "pears".
                textView.setText(sequenceName.substring(sequenceName.indexOf("##") + 2));
                textView.setPadding(
                        (int) (10 * App.getInstance().scale), 10, 10, 10);
                textView.setMinHeight(0);
                textView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2BackColor"));
                textView.setTextSize(PEConfigReader.getModuleByString(featureName).getInt("ItemGroup2FontSize"));
                textView.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("ItemGroup2FontColor"));
            }


        }

        // A null section key returns the convertView unchanged.
        return convertView;

    }


    @Override
    public void onRowItemClick(AdapterView<?> parent, final View view,
                               int section, final int rowNumber, long id) {
        // The base class handles the click first; the detail screen opens only when DetailsEnabled
        // is set.
        super.onRowItemClick(parent, view, section, rowNumber, id);

        if (PEConfigReader.getModuleByString(featureName).getBool("DetailsEnabled")) {
            Intent intent = new Intent(App.getInstance(), ArticleDetailActivity.class);
            // Started from the application context rather than an Activity, which Android allows
            // only with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passes the raw article GUID, not the composite shopping-list key.
            intent.putExtra("ARTICLEGUID", tableData.get(sections[section]).get(rowNumber).articleGuid);
            intent.putExtra("CALLER_FEATURENAME", featureName);
            intent.putExtra("CALLER_FEATURETYPE", Feature.Offers.name());
            intent.putExtra("SHOPPINGLISTORIGIN", Feature.Offers.name());

            App.getInstance().startActivity(intent);
        }
    }

    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid){
        ShoppingListModel model = null;
        try{
            // Returns the first entry with origin Offers and this key. An empty result throws on
            // get(0), and the catch turns that, or any query failure, into null.
            model =  App.getInstance().getDaoSession().getShoppingListModelDao()
                    .queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Offers.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
        }
        catch(Exception ex){
        }
        // Callers must treat null as no matching entry; both click handlers check for it before
        // update or delete.
        return model;
    }



}
