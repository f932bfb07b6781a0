/*
 * Maps a Feature to a newly constructed object of the Activity subclass that shows it. It returns
 * null for features without a mapping and when construction throws.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;

import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterActivity;
import de.rennemex.mlfbase.features.branches.BranchesActivity;
import de.rennemex.mlfbase.features.events.EventsActivity;
import de.rennemex.mlfbase.features.filteredlist_article.FilteredListArticleActivity;
import de.rennemex.mlfbase.features.flyer.FlyerActivity;
import de.rennemex.mlfbase.features.groupedtable.app.GroupedTableAppActivity;
import de.rennemex.mlfbase.features.groupedtable.details.GroupedTableDetailsActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeActivity;
import de.rennemex.mlfbase.features.groupedtable.web.GroupedTableWebActivity;
import de.rennemex.mlfbase.features.honestly.HonestlyActivity;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterActivity;
import de.rennemex.mlfbase.features.lens.LensActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.recipes.RecipesActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.features.submenu.SubMenuActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.types.Feature;

public class AppRouter {
    /**
     * Each call runs the no-argument constructor again and caches nothing, so two calls for the
     * same feature return distinct objects.
     */
    public static Activity getActivityClassByFeatureKey(Feature feature) {
        try {
            // Six constants have no case: App, WhatsNew, Beacons, GoogleAnalytics, Kiosk and User,
            // and they reach the final return null. A null feature makes the switch throw a
            // NullPointerException, which the catch below also turns into null.
            switch (feature) {
                // A Feature constant added to the enum without a matching case here is routed to
                // null without any error.
                case IndexedList_Poster:
                    return new IndexListPosterActivity();
                case IndexedList_Details:
                    return new IndexListDetailsActivity();
                case MealOfTheDay:
                    return new MealOfTheDayActivity();
                case GroupedTable_App:
                    return new GroupedTableAppActivity();
                case Branches:
                    return new BranchesActivity();
                case Flyer:
                    return new FlyerActivity();
                case Events:
                    return new EventsActivity();
                case ShoppingList:
                    return new ShoppingListActivity();
                case Recipes:
                    return new RecipesActivity();
                case GroupedTable_Recipe:
                    return new GroupedTableRecipeActivity();
                case GroupedTable_Details:
                    return new GroupedTableDetailsActivity();
                case SubMenu:
                    return new SubMenuActivity();
                case Barcode_Poster:
                    return new BarcodePosterActivity();
                case Lens:
                    return new LensActivity();
                case WebApp:
                    return new WebAppActivity();
                case GroupedTable_Web:
                    return new GroupedTableWebActivity();
                case Offers:
                    return new OffersActivity();
                case Honestly:
                    return new HonestlyActivity();
                case Settings:
                    return new SettingsActivity();
                case FilteredList_Article:
                    return new FilteredListArticleActivity();
                case ArticleDetail:
                    return new ArticleDetailActivity();
            }
        }catch (Exception runException){
            return null;
        }
        // Reached by the unmapped constants listed above the switch.
        return null;
    }
}
