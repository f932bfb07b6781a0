/*
 * Displays one recipe article taken from cached module data, split into a preparation tab and an
 * ingredients tab, with action-bar items to mail the recipe, add all its ingredients to the
 * shopping list and open the shopping list under a count badge. onCreate calls init, which reads
 * the cache row for this module and builds the tabs. If that fails, PEDataService is asked once
 * for fresh data, and the listen flag makes dataLoaded react only to the matching
 * ModuleDataLoadEvent by recreating the activity. Otherwise the no-data fragment is shown and the
 * noData flag empties the menu. Titles, colours, field names and item visibility all come from the
 * module configuration looked up by featureName.
 */
package de.rennemex.mlfbase.features.recipes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;
import de.rennemex.mlfbase.features.recipes.fragment.RecipesIngredientsFragment;
import de.rennemex.mlfbase.features.recipes.fragment.RecipesPreparationFragment;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.RecipesHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataSupportFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecipesActivity extends BaseFragmentActivity
{
    // #########################################################################
    // VARS:
    // #########################################################################
    private boolean noData = false;
    /**
     * True only while a data request started by callServiceShowProgress is waiting for its
     * ModuleDataLoadEvent; dataLoaded ignores every event while it is false.
     */
    boolean listen = false;
    /**
     * Kept so the same intent can be passed to both stopService and startService.
     */
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    /**
     * Sent to the service as MODULETYPE and compared against each incoming event's feature type,
     * so only Recipes data for this module ends a wait.
     */
    Feature featureType = Feature.Recipes;
    /**
     * The first article of the cached module data, set by init and read by the share action, the
     * add-all action and onRestart; it stays null if init fails before the article is read.
     */
    JsonObject detailItem;
    private FragmentTabHost mTabHost;
    protected String featureName;
    private View actionBarCustomView;
    private Button badgeCounter;

    // #########################################################################
    // OVERRIDES:
    // #########################################################################
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groupedtable_recipes);
        // GET THE FEATURENAME
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        // featureName comes from the CALLER_FEATURENAME extra and keys every later configuration
        // lookup, so the module must exist in the configuration for the title to resolve.
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        try
        {
            init();
        }
        catch(Exception e)
        {
            // Any failure in init (no cache row, null value, unparsable JSON or date, future
            // article) ends here. Online, the module data is fetched once and the activity
            // recreated; offline or after that reload, the no-data view is shown.
            RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.wrapper);
            wrapper.removeAllViews();
            if(NetworkStateUtil.isOnline(this) && !getIntent().getBooleanExtra("RELOADED", false))
            {
                callServiceShowProgress();
            }
            else
            {
                showNoData();
            }

        }
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Rebuilding the menu on each start makes onPrepareOptionsMenu recount the badge and
        // recheck item visibility, for example after returning from the shopping list.
        invalidateOptionsMenu();
    }

    private void showNoData()
    {
        // Set before the menu is invalidated, so onPrepareOptionsMenu returns false and no action
        // items are shown over the empty view.
        noData = true;
        invalidateOptionsMenu();
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.wrapper);
        wrapper.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        NoDataSupportFragment fragment = new NoDataSupportFragment();
        // The no-data fragment replaces whatever the wrapper holds, and the wrapper is made
        // visible just above so the fragment can be seen.
        fragmentTransaction.replace(R.id.wrapper, fragment);
        fragmentTransaction.commit();
    }

    public void init() throws Exception
    {
        // Only the first cache row matching both the Recipes type and this module name is used; an
        // empty result throws from get(0), and onCreate handles that.
        CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.Recipes.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);

        // fehlerhaft
        if(model.getValue() == null)
            throw new Exception();

        // The cached value must be a JSON object holding an "articles" array. An empty array or a
        // non-object entry throws, which leads to the same reload-or-no-data path in onCreate.
        JsonObject root = new JsonParser().parse(model.getValue()).getAsJsonObject();
        detailItem = root.get("articles").getAsJsonArray().get(0).getAsJsonObject();

        // reject articles dated in the future
        String timeOfArticle = detailItem
              .get(PEConfigReader.getModuleByString(featureName).getString("TimeField"))
              .getAsString();
        // The configured TimeField of the article must hold a date in day.month.year form, for
        // example "05.03.2019" with dots as separators; any other text fails in parse and throws.
        boolean notInFuture = false;
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date itemStamp = dateFormat.parse(timeOfArticle);
        Calendar calToday = Calendar.getInstance();
        Calendar calItem = Calendar.getInstance();
        calToday.setTime(new Date());
        calItem.setTime(itemStamp);
        // The stamp parses to midnight of its day, so an article dated today is earlier than now
        // and passes, while one dated tomorrow throws. Any past date also passes.
        if(calToday.getTimeInMillis() >= calItem.getTimeInMillis()) notInFuture = true;

        if(!notInFuture)
            throw new Exception();

        // The same bundle is handed to both tab fragments. The position is -1 when the caller gave
        // no SELECTEDINDEX, and ArticleGuid must be present on the article or the lookup throws.
        Bundle bundle = new Bundle();
        bundle.putString("featureName", featureName);
        bundle.putInt("position", getIntent().getIntExtra("SELECTEDINDEX", -1));
        bundle.putString("ARTICLEGUID",
              detailItem.get("ArticleGuid").getAsString());

        // The layout is set again before any view is looked up, so the tab host and wrapper found
        // below belong to the content that is shown now.
        setContentView(R.layout.activity_groupedtable_recipes);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab, because it binds the host to this fragment manager and to
        // the tabcontent container where each tab's fragment is placed.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        TabHost.TabSpec spec1;
        spec1 = mTabHost.newTabSpec("tab1").setIndicator(
              PEConfigReader.getModuleByString(featureName).getString("TextPreparation"),
              getResources().getDrawable(R.drawable.actionbar_tab_indicator));
        // Tab order matters: preparation is tab 0, so it is the tab painted as selected below, and
        // ingredients is tab 1.
        mTabHost.addTab(spec1, RecipesPreparationFragment.class, bundle);

        TabHost.TabSpec spec2;
        spec2 = mTabHost.newTabSpec("tab2").setIndicator(
              PEConfigReader.getModuleByString(featureName).getString("TextIngredients"),
              getResources().getDrawable(R.drawable.actionbar_tab_indicator));
        mTabHost.addTab(spec2, RecipesIngredientsFragment.class, bundle);

        // Every tab is first painted in the unselected colours, and then tab 0 is repainted in the
        // selected colours; the tab-change listener repeats the same two steps for whichever tab
        // becomes current.
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
        {
            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(
                  PEConfigReader.getModuleByString(featureName)
                        .getColorAsInt("IngredientsTabBackgroundColor"));
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(
                  android.R.id.title);
            tv.setTextColor(PEConfigReader.getModuleByString(featureName)
                  .getColorAsInt("IngredientsTabFontColor"));
        }

        // Marks the first indicator as selected so the selected colours applied next match what
        // the widget shows.
        mTabHost.getTabWidget().setCurrentTab(0);
        mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(
              PEConfigReader.getModuleByString(featureName)
                    .getColorAsInt("IngredientsTabSelectedBackgroundColor"));
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(
              android.R.id.title);
        tv.setTextColor(PEConfigReader.getModuleByString(featureName)
              .getColorAsInt("IngredientsTabSelectedFontColor"));

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override public void onTabChanged(String tabId)
            {
                // All tabs are reset to the unselected background and font colour before the
                // current one is highlighted, so a tab left behind never keeps its highlight.
                for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
                {
                    mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(
                          PEConfigReader.getModuleByString(featureName)
                                .getColorAsInt("IngredientsTabBackgroundColor"));
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(
                          android.R.id.title);
                    tv.setTextColor(PEConfigReader.getModuleByString(featureName)
                          .getColorAsInt("IngredientsTabFontColor"));
                }
                // getCurrentTab already holds the newly chosen index when this listener runs, so
                // that is the child given the selected colours.
                mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
                      .setBackgroundColor(
                            PEConfigReader.getModuleByString(featureName).getColorAsInt(
                                  "IngredientsTabSelectedBackgroundColor"));
                TextView tv = (TextView) mTabHost.getTabWidget()
                      .getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.title);
                tv.setTextColor(PEConfigReader.getModuleByString(featureName)
                      .getColorAsInt("IngredientsTabSelectedFontColor"));
            }
        });
        // The wrapper is shown only after init has succeeded, so a failed init never shows the
        // half-built tabs.
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.wrapper);
        wrapper.setVisibility(View.VISIBLE);
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // detailItem is still null when init failed before reading the article, and the tracking
        // call below needs its configured Name field.
        if(detailItem == null) return;
        GA.trackView(MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory,
              PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
              detailItem.get(PEConfigReader.getModuleByString(featureName).getString("Name"))
                    .getAsString());
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recipes, menu);
        // for custom handling of custom ActionBar items
        actionBarCustomView = menu.getItem(1).getActionView();
        ImageView linkToShoppingList = (ImageView) actionBarCustomView.findViewById(
              R.id.actionbar_linktoshoppinglist);

        // fix color of custom action items
        App.changeColorOfItem(menu.findItem(R.id.action_share));
        App.changeColorOfItem(menu.findItem(R.id.action_gotoshoppinglist));

        linkToShoppingList.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(),
                      ShoppingListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The shopping list opens under the shopping-list module named in this recipe
                // module's configuration, and DONOTLINKITEMS is passed as true.
                intent.putExtra("CALLER_FEATURENAME",
                      PEConfigReader.getModuleByString(featureName)
                            .getString("ShoppingListFeatureName"));
                intent.putExtra("DONOTLINKITEMS", true);
                startActivity(intent);
            }
        });
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false keeps the menu hidden while the no-data view is shown.
        if(noData) return false;

        {
            // The shopping-list link is hidden when the module names no shopping-list feature or
            // when the caller asked for it to be hidden through HIDESHOPPINGLIST.
            if(PEConfigReader.getModuleByString(featureName)
                  .getString("ShoppingListFeatureName").isEmpty() ||
                  getIntent().getBooleanExtra("HIDESHOPPINGLIST", false))
                menu.findItem(R.id.action_gotoshoppinglist).setVisible(false);

            // Adding all ingredients needs both a configured shopping-list feature and the
            // AddAllIngredientsEnabled flag; if either is missing, the item is hidden.
            if(PEConfigReader.getModuleByString(featureName)
                  .getString("ShoppingListFeatureName").isEmpty() || 
                  !PEConfigReader.getModuleByString(featureName)
                        .getBool("AddAllIngredientsEnabled"))
                menu.findItem(R.id.action_addalltoshoppinglist).setVisible(false);

            if(!PEConfigReader.getModuleByString(featureName)
                  .getBool("MailEnabled"))
                menu.findItem(R.id.action_share).setVisible(false);

            // The action view is fetched again on every prepare because the menu is rebuilt after
            // each invalidateOptionsMenu.
            actionBarCustomView = menu.getItem(1).getActionView();
            badgeCounter = (Button) actionBarCustomView.findViewById(R.id.actionbar_notifcation_textview);
            if(badgeCounter != null)
            {
                // The badge counts every row in the shopping list, whatever module the row came
                // from. With three rows it shows "3"; with none it is left as it is.
                int count = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size();
                if(count > 0)
                {
                    badgeCounter.setText(String.valueOf(count));
                    badgeCounter.setVisibility(View.VISIBLE);
                }
            }
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if(item.getItemId() == R.id.action_share)
        {
            String subject = PEConfigReader.getModuleByString(featureName)
                  .getString("MailSubject");

            // The configured Name value is both a placeholder and an article key. With Name
            // "title", the subject "Recipe: {title}" and the article field "title" set to
            // "Pancakes", the subject becomes "Recipe: Pancakes". If the article lacks that field,
            // the placeholder stays in the text.
            if(PEConfigReader.getModuleByString(featureName)
                  .getString("Name") != null && subject.contains("{" +
                  PEConfigReader.getModuleByString(featureName).getString("Name") + "}"))
            {
                if(detailItem.has(PEConfigReader.getModuleByString(featureName).getString("Name")))
                {
                    subject = subject.replace("{" +
                          PEConfigReader.getModuleByString(featureName).getString("Name") +
                          "}", detailItem.get(PEConfigReader.getModuleByString(featureName)
                          .getString("Name")).getAsString());
                }
            }

            final Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The body is built as HTML text, with ingredients joined by <br/>, and Html.fromHtml
            // turns it into styled text for the mail app.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(processMailContent(detailItem)));

            // The message/rfc822 type narrows the chooser to apps that handle mail, and the
            // chooser title comes from the App module's configuration rather than this recipe
            // module's.
            email.setType("message/rfc822");
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(email,
                  PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));

        }
        else if(item.getItemId() == R.id.action_addalltoshoppinglist)
        {
            // Tracking
            GA.trackEvent(
                  MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllCategory,
                  MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllAction,
                  MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllValue);

            // The ingredients are added only when the user confirms. The negative button has no
            // listener, so it just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setPositiveButton(
                  PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsYes"),
                  new DialogInterface.OnClickListener()
                  {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          GroupedTableRecepieIngredientsListAdapter adapter = new GroupedTableRecepieIngredientsListAdapter(
                                featureName, detailItem);

                          // Each ingredient's articleGuid is looked up among shopping-list rows
                          // that came from Recipes. An ingredient that appears twice in one recipe
                          // is inserted the first time and only increased by its step the second
                          // time.
                          for(GroupedTableRecepieIngredientsListAdapter.Ingredient ingredient : adapter.getIngredientsList(featureName,
                                detailItem))
                          {
                              ShoppingListModel item = getShoppingListItemByArticleGuid(
                                    ingredient.articleGuid);
                              if(item != null)
                              {
                                  // An existing row grows by one step; with quantity 2 and step 2
                                  // it becomes 4. The maximum is not checked here.
                                  item.setQuantity(item.getQuantity() + item.getQuantityStep());
                                  App.getInstance().getDaoSession()
                                        .getShoppingListModelDao()
                                        .update(item);
                              }
                              else
                              {
                                  ShoppingListModel sdm = new ShoppingListModel();
                                  sdm.setItemName(ingredient.text);
                                  // The parsed quantity becomes the starting quantity, the minimum
                                  // and the step all at once. An ingredient reading "200"
                                  // therefore starts at 200 and moves in steps of 200.
                                  sdm.setQuantity(RecipesHelper.getQuantityFromString(
                                        ingredient.quantity));
                                  sdm.setMinQuantity(RecipesHelper.getQuantityFromString(
                                        ingredient.quantity));
                                  sdm.setMaxQuantity(9999);
                                  sdm.setQuantityStep(RecipesHelper.getQuantityFromString(
                                        ingredient.quantity));
                                  sdm.setQuantityUnit(ingredient.unit);
                                  sdm.setOrigin(Feature.Recipes.name());
                                  sdm.setCellMode(1);
                                  sdm.setArticleGuid(ingredient.articleGuid);
                                  sdm.setFromModule(featureName);

                                  App.getInstance().getDaoSession()
                                        .getShoppingListModelDao()
                                        .insert(sdm);
                              }
                          }
                          // refresh the badge, as the single add does through ShoppingListChangeEvent
                          invalidateOptionsMenu();
                          Toast toast = Toast.makeText(getApplicationContext(), PEConfigReader.getModuleByString(featureName).getString("AddAllIngredientsSuccessMsg"), Toast.LENGTH_LONG);
                          toast.show();
                      }
                  });
            builder.setNegativeButton(
                  PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsNo"),
                  null);
            builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredients"));
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // Any other item, such as the home-up arrow enabled in onCreate, is left to the base
            // activity.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
              "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    private String processIngredients(JsonObject item)
    {
        // The three lists are read in parallel by index up to the length of the text-field list,
        // so the quantity and unit lists need at least as many entries as the text list.
        List<String> quantities = PEConfigReader.getModuleByString(featureName).getStringList(
              "IngredientQuantityFields");
        List<String> textfields = PEConfigReader.getModuleByString(featureName).getStringList(
              "IngredientTextFields");
        List<String> unitfields = PEConfigReader.getModuleByString(featureName).getStringList(
              "IngredientUnitFields");

        String ingredients = "";
        for(int i = 0; i < textfields.size(); i++)
        {
            String ingredient = "";
            int fieldCount = 0;
            // Each of the three parts is added only when the article has that field. With quantity
            // "200", unit "g" and text "flour" the line reads "200 g flour"; with only the text
            // present it reads " flour" with a leading space.
            if(item.has(quantities.get(i)))
            {
                ingredient = ingredient + item.get(quantities.get(i)).getAsString();
                fieldCount++;
            }
            if(item.has(unitfields.get(i)))
            {
                ingredient = ingredient + " " + item.get(unitfields.get(i)).getAsString();
                fieldCount++;
            }
            if(item.has(textfields.get(i)))
            {
                ingredient = ingredient + " " + item.get(textfields.get(i)).getAsString();
                fieldCount++;
            }

            // Wenn dies nicht das letzte Feld ist, dann mache ein <br/>
            if(i + 1 < textfields.size() && fieldCount > 0)
            {
                ingredient = ingredient + "<br/>";
            }

            // When no field of an entry exists, the entry adds nothing at all, not even a line
            // break.
            ingredients = ingredients + ingredient;
        }

        return ingredients;
    }

    private String processMailContent(JsonObject item)
    {
        // The body template is filled in three passes: first the subject placeholder, then
        // {Ingredients}, then each configured preparation field.
        List<String> preparationFields = PEConfigReader.getModuleByString(featureName)
              .getStringList("PreparationFields");

        String mailSubject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
        String mainstring = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        // The raw MailSubject template is searched for in the body. When it is "{title}", the
        // braces are stripped and the article's "title" value replaces it.
        if(mainstring.contains(mailSubject))
        {
            mainstring = mainstring.replace(mailSubject, detailItem.get(
                  mailSubject.replace("{", "").replace("}", "")).getAsString());
        }
        if(mainstring.contains("{Ingredients}"))
        {
            mainstring = mainstring.replace("{Ingredients}",
                  processIngredients(item));
        }

        // A placeholder for a preparation field is replaced by the article's value, or removed
        // when the field is missing or JSON null, so no {Field} text reaches the mail.
        for(String textField : preparationFields)
        {
            if(mainstring.contains("{" + textField + "}"))
            {
                if(detailItem.has(textField) &&
                      !detailItem.get(textField).isJsonNull() && mainstring
                      .contains("{" + textField + "}"))
                {
                    mainstring = mainstring
                          .replace("{" + textField + "}", detailItem.get(textField).getAsString());
                }
                else
                {
                    mainstring = mainstring.replace("{" + textField + "}", "");
                }
            }
        }

        return mainstring;
    }

    /**
     * Returns the first Recipes-origin shopping-list row with this article GUID, or null. An empty
     * result makes get(0) throw, and the catch turns that, like any query failure, into null.
     */
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid)
    {
        ShoppingListModel model = null;
        try
        {
            model = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder()
                  .where(ShoppingListModelDao.Properties.Origin.eq(Feature.Recipes.name()))
                  .where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list()
                  .get(0);
        }
        catch(Exception e)
        {

        }
        return model;
    }

    public void callServiceShowProgress()
    {
        // listen is set before the service starts so that an event arriving quickly is not ignored
        // by dataLoaded.
        listen = true;
        // create intent for module data service
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        // set parameter
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        // initialize and show progress dialog
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        // Any running instance of the data service is stopped before it is started again with this
        // module's name and type.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    /**
     * Bus events can arrive off the UI thread, so the handling is posted to the UI thread, where
     * the views and the dialog are touched.
     */
    @Subscribe public void dataLoaded(final ModuleDataLoadEvent event)
    {
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                if(listen)
                {
                    // A null model marks a failed load, so waiting ends and the empty view is
                    // shown without a retry.
                    if(event.model == null)
                    {
                        listen = false;
                        progressDialog.hide();
                        showNoData();
                    }
                    else if(event.model.getFeatureType().equals(featureType.name()) && event.model
                          .getFeatureName().equals(featureName))
                    {
                        progressDialog.hide();
                        listen = false;
                        // recreate runs onCreate again, and init then reads the freshly cached
                        // data; if it still fails, the no-data view is shown instead of loading
                        // again. Events for other modules are ignored and listening continues.
                        getIntent().putExtra("RELOADED", true);
                        recreate();
                    }
                }
            }
        });
    }

    /**
     * Any change to the shopping list rebuilds the menu, so onPrepareOptionsMenu recounts the rows
     * and updates the badge.
     */
    @Subscribe public void updateBadge(final ShoppingListChangeEvent event)
    {
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                invalidateOptionsMenu();
            }
        });
    }
}
