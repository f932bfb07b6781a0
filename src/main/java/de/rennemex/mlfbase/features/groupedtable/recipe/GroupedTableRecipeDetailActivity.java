/*
 * Shows one recipe article, found by the intent's ARTICLEGUID in the stored JSON for this module,
 * in two tabs for preparation and ingredients. It also offers sharing the recipe by email and
 * adding all of its ingredients to the shopping-list table, with a badge counting shopping-list
 * rows. Titles, colours, field names and mail templates all come from the module configuration
 * keyed by `featureName`. The options menu is rebuilt through `invalidateOptionsMenu` on start,
 * after add-all and on `ShoppingListChangeEvent`, so `onPrepareOptionsMenu` recomputes item
 * visibility and the badge count each time.
 */
package de.rennemex.mlfbase.features.groupedtable.recipe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.features.groupedtable.recipe.adapter.GroupedTableRecepieIngredientsListAdapter;
import de.rennemex.mlfbase.features.groupedtable.recipe.fragment.GroupedTableRecipeIngredientsFragment;
import de.rennemex.mlfbase.features.groupedtable.recipe.fragment.GroupedTableRecipePreparationFragment;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RecipesHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;

public class GroupedTableRecipeDetailActivity extends BaseFragmentActivity {

	/**
	 * The article's JSON object; its field named by the config key "Name" labels the analytics
	 * view on create and on restart.
	 */
	protected JsonObject detailItem;
	private Button badgeCounter;
	private View actionBarCustomView;
	private FragmentTabHost mTabHost;
	protected String featureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupedtable_recipes);
		
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
		CacheModel article = null;
		// Takes the first stored row of recipe type for this module; `list().get(0)` throws when
		// no row exists, so this screen expects the data to have been stored before it opens.
		article = App
				.getInstance()
				.getDaoSession()
				.getCacheModelDao()
				.queryBuilder()
				.where(CacheModelDao.Properties.FeatureType
						.eq(Feature.GroupedTable_Recipe.name()))
				.where(CacheModelDao.Properties.FeatureName.eq(featureName))
				.list().get(0);
		JsonParser parser = new JsonParser();
		// The stored value is a JSON object whose "articles" array is searched for the element
		// with the intent's ARTICLEGUID.
		detailItem = JsonUtils.findItemByArticleGuid(parser.parse(article.getValue()).getAsJsonObject().get("articles")
				.getAsJsonArray(), getIntent()
				.getStringExtra("ARTICLEGUID"));
		
		GA.trackView(
				MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory,
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				detailItem.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tab host must be set up with the fragment manager and content container before any
		// tab is added.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		// Both tab fragments get the same arguments: module name, list position (SELECTEDINDEX, -1
		// when absent) and article guid.
		Bundle bundle = new Bundle();
		bundle.putString("featureName", featureName);
		bundle.putInt("position", getIntent().getIntExtra("SELECTEDINDEX", -1));
		bundle.putString("ARTICLEGUID", getIntent().getStringExtra("ARTICLEGUID"));
		mTabHost.addTab(
				mTabHost.newTabSpec("tab1").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextPreparation"),
						null), GroupedTableRecipePreparationFragment.class,
				bundle);
		mTabHost.addTab(
				mTabHost.newTabSpec("tab2").setIndicator(PEConfigReader.getModuleByString(featureName).getString("TextIngredients"),
						null), GroupedTableRecipeIngredientsFragment.class,
				bundle);
		
		// Every tab first gets the unselected colours, then tab 0 is restyled as selected,
		// matching the tab shown first.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabBackgroundColor"));
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabFontColor"));
		}
		
		mTabHost.getTabWidget().setCurrentTab(0);
		mTabHost.getTabWidget().getChildAt(0).setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabSelectedBackgroundColor"));
		TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0)
				.findViewById(android.R.id.title);
        tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabSelectedFontColor"));
        
        // Each tab change repeats the same pattern: reset all tabs to the unselected colours, then
        // highlight the current one.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String s) {
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
					mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabBackgroundColor"));
					TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabFontColor"));
				}
				mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabSelectedBackgroundColor"));
				TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.title);
		        tv.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("IngredientsTabSelectedFontColor"));
			}
		});

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Forces `onPrepareOptionsMenu` to run again, so the badge count is fresh when the screen
		// returns to the foreground.
		invalidateOptionsMenu();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GA.trackView(
				MLFGaIntStrings.MainMenuTimer_MainMenuVisibleCategory,
				PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
				detailItem.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recipes, menu);
		// Menu item index 1 must carry the custom action view holding the shopping-list icon and
		// badge, so the item order in `R.menu.recipes` matters here and in `onPrepareOptionsMenu`.
		actionBarCustomView = menu.getItem(1).getActionView();
		ImageView iv = (ImageView) actionBarCustomView
				.findViewById(R.id.actionbar_linktoshoppinglist);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						ShoppingListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Opens the shopping list of the module named by ShoppingListFeatureName, with
				// DONOTLINKITEMS set to true.
				intent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName"));
				intent.putExtra("DONOTLINKITEMS", true);
				startActivity(intent);
			}
		});
		App.changeColorOfItem(menu.findItem(R.id.action_share));
		App.changeColorOfItem(menu.findItem(R.id.action_gotoshoppinglist));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-list item is hidden when no shopping-list module is configured or the caller
		// passed HIDESHOPPINGLIST.
		if (PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty() || getIntent().getBooleanExtra("HIDESHOPPINGLIST", false)) {
			menu.findItem(R.id.action_gotoshoppinglist).setVisible(false);
		}
	    // Add-all needs both a configured shopping-list module and AddAllIngredientsEnabled.
	    if (PEConfigReader.getModuleByString(featureName).getString("ShoppingListFeatureName").isEmpty() || PEConfigReader.getModuleByString(featureName).getBool("AddAllIngredientsEnabled") == false) {
			menu.findItem(R.id.action_addalltoshoppinglist).setVisible(false);
		}
		if (PEConfigReader.getModuleByString(featureName).getBool("MailEnabled") == false) {
			menu.findItem(R.id.action_share).setVisible(false);
		}

		actionBarCustomView = menu.getItem(1).getActionView();
		badgeCounter = (Button) actionBarCustomView
				.findViewById(R.id.actionbar_notifcation_textview);
		// The badge counts every row in the shopping-list table, not only this recipe's; e.g.
		// three rows show "3". With zero rows its visibility is left as the layout set it.
		if (badgeCounter != null) {
			List<ShoppingListModel> sl = App.getInstance().getDaoSession()
					.getShoppingListModelDao().queryBuilder().list();
			if (sl.size() > 0) {
				badgeCounter.setText(String.valueOf(sl.size()));
				badgeCounter.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnvalue = true;
		CacheModel articles = null;
		// The article is looked up again from storage here; this local `detailItem` is final so
		// the add-all dialog listener can capture it.
		articles = App
				.getInstance()
				.getDaoSession()
				.getCacheModelDao()
				.queryBuilder()
				.where(CacheModelDao.Properties.FeatureType
						.eq(Feature.GroupedTable_Recipe.name()))
				.where(CacheModelDao.Properties.FeatureName.eq(featureName))
				.list().get(0);
		JsonParser parser = new JsonParser();
		
	       final JsonObject detailItem = JsonUtils.findItemByArticleGuid(parser.parse(articles.getValue()).getAsJsonObject().get("articles")
	    		   .getAsJsonArray(), getIntent()
					.getStringExtra("ARTICLEGUID"));
		
		// Subject example: MailSubject "Recipe {Title}" with ItemTextField "Title" and an item
		// whose Title is "Soup" gives "Recipe Soup"; without that field in the item the
		// placeholder stays as written.
		if (item.getItemId() == R.id.action_share) {
			GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
					PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics")
							+ MLFGaIntStrings.GroupedTableRecipesSuffixShare,
					PEConfigReader.getModuleByString(featureName).getString("Title")
							+ MLFGaIntStrings.GroupedTableRecipesSuffixShare
							+ " - "
							+ (detailItem.has(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")) ? detailItem.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString() : ""));
			String subject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");

			if (PEConfigReader.getModuleByString(featureName).getString("ItemTextField") != null && subject.contains("{" + PEConfigReader.getModuleByString(featureName).getString("ItemTextField") + "}") && detailItem.has(PEConfigReader.getModuleByString(featureName).getString("ItemTextField"))) {
				subject = subject.replace(
						"{" + PEConfigReader.getModuleByString(featureName).getString("ItemTextField") + "}",
						detailItem.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());
			}
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The body template is filled by `processMailContent` and converted from HTML; type
			// "message/rfc822" limits the chooser to mail apps, and the chooser title comes from
			// the App module's config.
			email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(processMailContent(detailItem)));
			email.setType("message/rfc822");
			email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(Intent.createChooser(email, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
		} else if (item.getItemId() == R.id.action_addalltoshoppinglist) {
			GA.trackEvent(
					MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllCategory,
					MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllAction,
					MLFGaIntStrings.GroupedTableRecipesEventsIngredientsAddAllValue);
			// Only the positive button writes anything; the negative button has no listener and
			// just dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsYes"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					GroupedTableRecepieIngredientsListAdapter adapter = null;
					
					adapter = new GroupedTableRecepieIngredientsListAdapter(featureName, detailItem);
				
					// Each ingredient is matched to an existing row by article guid and recipe
					// origin, so the same ingredient from any recipe module shares one row.
					for (GroupedTableRecepieIngredientsListAdapter.Ingredient ingredient : adapter.getIngredientsList(featureName, detailItem)) {
						ShoppingListModel item = getShoppingListItemByArticleGuid(ingredient.articleGuid);

						// an ingredient already on the list is raised by one step instead of added again
						if (item != null) {
							// For example, a row with quantity 200 and step 200 becomes 400.
							item.setQuantity(item.getQuantity()
									+ item.getQuantityStep());
							App.getInstance().getDaoSession()
									.getShoppingListModelDao().update(item);
						} else {
							ShoppingListModel sdm = new ShoppingListModel();
							sdm.setItemName(ingredient.text);
							// A new row uses the parsed ingredient quantity as its quantity,
							// minimum and step, with a cap of 9999; if the parsed value is 250,
							// later adds raise the row to 500, then 750.
							sdm.setQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
							sdm.setMinQuantity(RecipesHelper.getQuantityFromString(ingredient.quantity));
							sdm.setMaxQuantity(9999);
							sdm.setQuantityStep(RecipesHelper.getQuantityFromString(ingredient.quantity));
							sdm.setQuantityUnit(ingredient.unit);
							sdm.setOrigin(Feature.GroupedTable_Recipe.name());
							sdm.setCellMode(1);
							// Article guid and origin are the keys
							// `getShoppingListItemByArticleGuid` matches on during the next
							// add-all.
							sdm.setArticleGuid(ingredient.articleGuid);
							sdm.setFromModule(featureName);
							App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);
						}
					}
					// refresh the badge, as the single add does through ShoppingListChangeEvent
					invalidateOptionsMenu();
					Toast toast = Toast.makeText(getApplicationContext(), PEConfigReader.getModuleByString(featureName).getString("AddAllIngredientsSuccessMsg"),
							Toast.LENGTH_LONG);
					toast.show();
				}
			});
			builder.setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredientsNo"), null);
			
			builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextAddAllIngredients"));
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			returnvalue = super.onOptionsItemSelected(item);
		}
		return returnvalue;
	}

	/**
	 * Reads three config lists in parallel by index; the loop runs over the text-field list, so
	 * the quantity and unit lists need at least as many entries or `get(i)` throws. Each index
	 * yields "quantity unit text", skipping fields the item lacks; `j` counts found parts, and
	 * "<br/>" is appended only when something was found and the index is not the last. Example:
	 * quantity "2", unit "tbsp", text "sugar" at index 0 of 2 gives "2 tbsp sugar<br/>"; without
	 * the quantity field it gives " tbsp sugar<br/>".
	 */
	private String processIngredients(JsonObject item) {
		List<String> possibleIngredientsQuantityFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientQuantityFields");
		List<String> possibleIngredientsTextFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientTextFields");
		List<String> possibleIngredientsUnitFields = PEConfigReader.getModuleByString(featureName).getStringList("IngredientUnitFields");
		String ingredients = "";
		for (int i = 0; i < possibleIngredientsTextFields.size(); i++) {
			String ingredient = "";
			int j = 0;
			if (item.has(possibleIngredientsQuantityFields.get(i))) {
				ingredient += item.get(
						possibleIngredientsQuantityFields.get(i))
						.getAsString();
				j++;
			}
			if (item.has(possibleIngredientsUnitFields.get(i))) {
				ingredient += " "
						+ item.get(
								possibleIngredientsUnitFields.get(i)).getAsString();
				j++;
			}
			if (item.has(possibleIngredientsTextFields.get(i))) {
				ingredient += " "
						+ item.get(
								possibleIngredientsTextFields.get(i)).getAsString();
				j++;
			}
			if (i + 1 < possibleIngredientsTextFields.size() && j > 0) {
				ingredient += "<br/>";
			}
		
			ingredients += ingredient;
		}

		return ingredients;
	}

	/**
	 * The MailSubject value doubles as a placeholder in the body. Its braces are stripped to name
	 * the item field, so "{Name}" becomes item.get("Name"); without that field it is removed.
	 */
	String processMailContent(JsonObject item) {
		List<String> possibleTextFields = PEConfigReader.getModuleByString(featureName).getStringList("PreparationFields");
		String mailSubject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
		String mainstring = PEConfigReader.getModuleByString(featureName).getString("MailBody");

		// Replaced only when the whole MailSubject string, braces included, appears literally in
		// the body.
		if (mainstring.contains(mailSubject)) {
			mainstring = mainstring.replace(
					mailSubject,
					item.has(mailSubject.replace("{", "").replace("}", "")) ? item.get(mailSubject
							.replace("{", "").replace("}", "")).getAsString() : "");
		}
		// The "{Ingredients}" placeholder becomes the HTML lines built by `processIngredients`.
		if (mainstring.contains("{Ingredients}")) {
			mainstring = mainstring.replace("{Ingredients}",
					processIngredients(item));
		}
		// Each PreparationFields name is a placeholder: "{Steps}" becomes the item's "Steps"
		// value, or is removed when the field is absent or JSON null.
		for (String textField : possibleTextFields) {
			if (mainstring.contains("{" + textField + "}")) {
				if (item.has(textField) && !item.get(textField)
						.isJsonNull()) {
					if (mainstring.contains("{" + textField + "}")) {
						mainstring = mainstring.replace("{" + textField
								+ "}", item.get(textField)
								.getAsString());
					}
				} else {
					mainstring = mainstring.replace("{" + textField
							+ "}", "");
				}
			}
		}

		return mainstring;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // A fixed entry is written before the super call, so the saved bundle is never empty.
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Returns the first recipe-origin row with this article guid, or null; any exception from the
	 * query, including the index error when nothing matches, also yields null.
	 */
	private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid) {
		ShoppingListModel listItem = null;
		try {
			listItem = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.GroupedTable_Recipe.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
		} catch (Exception ex) {
			// no matching item yet
		}	
		
		return listItem;		
	}
	
	/**
	 * Fired by shopping-list changes made elsewhere; rebuilding the menu on the UI thread reruns
	 * `onPrepareOptionsMenu`, which recounts the badge.
	 */
	@Subscribe
	public void updateBadge(final ShoppingListChangeEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}
}
