/*
 * Resolves the calling module from intent extras, then init reads the module's cached JSON and
 * fills the title, the HTML detail text, the image and the add button. When init throws
 * NoDataException, onCreate either starts PEDataService and shows progress (online) or shows
 * NoDataFragment (offline). The listen flag makes dataLoaded act once, on the first load event for
 * this module, and then it retries init. addToShoppingList inserts a new row or bumps an existing
 * one. It matches rows by origin and by a "guid###title" key.
 */
package de.rennemex.mlfbase.features.article_detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.List;

/**
 * Zeigt einen Artikel (Titel, Texte, Bild) aus den Daten des aufrufenden Moduls und legt ihn auf
 * Wunsch auf die Einkaufsliste. Aufgerufen aus dem Menü (Feature ArticleDetail), aus den Angeboten,
 * der gefilterten Artikelliste und aus Zeilen der Einkaufsliste.
 */
public class ArticleDetailActivity extends BaseActivity {

    /**
     * Module name used for every config lookup, the cache query and the service request.
     */
    protected String featureName;
    Feature featureType;
    /**
     * Null when opened from the menu, in which case init shows the first article.
     */
    String articleGuid;
    /**
     * The article currently shown; init sets it, and getField and addToShoppingList read it, so
     * neither may run before a successful init.
     */
    JsonObject item;
    String itemTitle;
    ProgressBarHandler progressDialog;
    Intent dataServiceIntent;
    /**
     * True only between callServiceShowProgress and the first load event that ends the wait.
     */
    boolean listen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        // Ohne CALLER_FEATURETYPE kommt der Aufruf aus dem Menü: das Modul ist selbst ein ArticleDetail
        String type = getIntent().getStringExtra("CALLER_FEATURETYPE");
        // Feature.valueOf throws IllegalArgumentException for a name that is not an enum constant.
        featureType = type != null ? Feature.valueOf(type) : Feature.ArticleDetail;
        articleGuid = getIntent().getStringExtra("ARTICLEGUID");

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // init throws NoDataException when no cache row exists or when the chosen article has no
        // ArticleGuid.
        try {
            init();
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                showNoData();
            }
        }
    }

    private void init() throws NoDataException {
        // Rows must match both the feature type and the module name; only the first match is used.
        List<CacheModel> rows = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(featureType.name()))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName)).list();
        if (rows.isEmpty()) {
            throw new NoDataException();
        }
        // The cached value must be a JSON object with an "articles" array. Only NoDataException is
        // caught by callers, so parse errors propagate.
        JsonArray items = new JsonParser().parse(rows.get(0).getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        // Ohne ARTICLEGUID (Aufruf aus dem Menü) wird der erste Artikel gezeigt
        if (articleGuid != null) {
            item = JsonUtils.findItemByArticleGuid(items, articleGuid);
        } else {
            // An empty array yields an empty object, which fails the ArticleGuid check below and
            // becomes NoDataException.
            item = items.size() > 0 ? items.get(0).getAsJsonObject() : new JsonObject();
        }
        if (!item.has("ArticleGuid")) {
            throw new NoDataException();
        }
        // The config field ItemTextField names which article field serves as the title, which is
        // also used in the shopping list key.
        itemTitle = getField(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"));

        ((TextView) findViewById(R.id.articleDetailTitle)).setText(itemTitle);

        // DetailsTextFields: Komma-Liste der Felder, die untereinander als HTML gezeigt werden
        String fields = PEConfigReader.getModuleByString(featureName).getString("DetailsTextFields");
        StringBuilder text = new StringBuilder();
        if (fields != null) {
            // For example, a DetailsTextFields value of "Name, Price" reads "Name" and "Price"
            // after trimming. Empty values are skipped, and the rest are joined with "<br>" with
            // no leading break, so values "A" and "" give just "A".
            for (String field : fields.split(",")) {
                String value = getField(field.trim());
                if (!value.isEmpty()) {
                    text.append(text.length() > 0 ? "<br>" : "").append(value);
                }
            }
        }
        ((TextView) findViewById(R.id.articleDetailText)).setText(Html.fromHtml(text.toString()));

        final ImageView image = (ImageView) findViewById(R.id.articleDetailImage);
        // An empty URL hides the image view; a failed load hides it as well.
        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(featureType, featureName, item, item.get("ArticleGuid").getAsString());
        if (imageUrl.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, image, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    image.setVisibility(View.GONE);
                }
            });
        }

        Button add = (Button) findViewById(R.id.articleDetailAdd);
        // The button is hidden when the caller passes HIDESHOPPINGLIST or the module's
        // ShoppingListEnabled is false.
        if (getIntent().getBooleanExtra("HIDESHOPPINGLIST", false) || !PEConfigReader.getModuleByString(featureName).getBool("ShoppingListEnabled")) {
            add.setVisibility(View.GONE);
        } else {
            add.setVisibility(View.VISIBLE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToShoppingList();
                }
            });
        }

        // Screen name is the module's TitleAnalytics plus the detail suffix; the label is "Title -
        // itemTitle".
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.ArticleDetail_Detail_ScreenSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + " - " + itemTitle);
    }

    private String getField(String field) {
        return JsonUtils.getString(item, field);
    }

    /**
     * Legt den Artikel auf die Einkaufsliste oder erhöht einen vorhandenen Eintrag um seine
     * Schrittweite. Schlüssel und Herkunft wie bei den Angeboten ("guid###Titel"), damit deren
     * Zähler den Eintrag finden.
     */
    private void addToShoppingList() {
        // Callers may pass their own origin; otherwise the feature type name is used, which also
        // has to match when looking up an existing row.
        String origin = getIntent().getStringExtra("SHOPPINGLISTORIGIN");
        if (origin == null) {
            origin = featureType.name();
        }
        String guid = item.get("ArticleGuid").getAsString();
        // A guid of "A1" with title "Milk" gives key "A1###Milk"; a guid that already contains
        // "###" is used unchanged.
        String key = guid.contains("###") ? guid : guid + "###" + itemTitle;

        ShoppingListModelDao dao = App.getInstance().getDaoSession().getShoppingListModelDao();
        List<ShoppingListModel> found = dao.queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(origin))
                .where(ShoppingListModelDao.Properties.ArticleGuid.eq(key)).list();
        // An existing row grows by its own step, so quantity 2 with step 1 becomes 3.
        if (!found.isEmpty()) {
            ShoppingListModel inItem = found.get(0);
            inItem.setQuantity(inItem.getQuantity() + inItem.getQuantityStep());
            dao.update(inItem);
        } else {
            // A new row starts at quantity 1 with range 1 to 9999 and step 1, and records the
            // module it came from.
            ShoppingListModel sdm = new ShoppingListModel();
            sdm.setItemName(itemTitle);
            sdm.setQuantity(1);
            sdm.setMinQuantity(1);
            sdm.setMaxQuantity(9999);
            sdm.setQuantityStep(1);
            sdm.setOrigin(origin);
            sdm.setCellMode(1);
            sdm.setArticleGuid(key);
            sdm.setFromModule(featureName);
            dao.insert(sdm);
        }
        Toast.makeText(this, R.string.articledetail_added, Toast.LENGTH_SHORT).show();
        GA.trackEvent(MLFGaIntStrings.ShoppingListName, MLFGaIntStrings.FilteredListArticle_Event_Action_Add, itemTitle);
    }

    private void showNoData() {
        findViewById(R.id.articleDetailContent).setVisibility(View.GONE);
        // Replaces whatever is in the wrapper with NoDataFragment after hiding the article
        // content.
        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
    }

    /**
     * Startet den Datenservice für das Modul und zeigt den Fortschritt, bis dataLoaded kommt
     */
    public void callServiceShowProgress() {
        // Set before the service starts so a load event that arrives quickly is not ignored.
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Stops any running instance of the service first, then starts it with this module's name
        // and type.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // The bus accepts posts from any thread, so the handler hops to the UI thread before
        // touching views or the listen flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    // A null model means the load failed, so waiting ends and the no-data view is
                    // shown.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        showNoData();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        listen = false;
                        progressDialog.hide();
                        try {
                            init();
                        } catch (NoDataException e) {
                            showNoData();
                        }
                    }
                }
            }
        });
    }
}
