/*
 * Lists the feature kinds a config can declare; PEConfigReader matches config type strings against
 * these constant names, and getModule uses each name as the key of that feature's config section.
 */
package de.rennemex.mlfbase.types;

public enum Feature {
    App,
    Settings,
    FilteredList_Article,
    Offers,
    Honestly,
    SubMenu,
    Lens,
    GroupedTable_App,
    Branches,
    Events,
    MealOfTheDay,
    Recipes,
    ShoppingList,
    Barcode_Poster,
    Flyer,
    WhatsNew,
    IndexedList_Poster,
    IndexedList_Details,
    GroupedTable_Recipe,
    GroupedTable_Details,
    Beacons,
    WebApp,
    GroupedTable_Web,
    GoogleAnalytics,
    Kiosk,
    ArticleDetail,
    User,
}
