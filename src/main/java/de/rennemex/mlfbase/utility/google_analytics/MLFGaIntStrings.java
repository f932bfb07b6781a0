/*
 * Holds German text values for Google Analytics reporting as public static String fields, grouped
 * by screen or feature: screen names, event categories, actions and labels, and suffixes. The
 * class has no methods and no state beyond these fields. The fields are not final, so they are not
 * compile-time constants: other classes read the current value at run time, and any assignment
 * made at run time is seen by every reader.
 */
package de.rennemex.mlfbase.utility.google_analytics;

/**
 * Class that contains the German Strings for Google Analytics
 *
 */
public class MLFGaIntStrings {

    /**
     * The feature type and the screen name hold the same text but are separate fields, so changing
     * one leaves the other unchanged.
     */
    public static String MainMenuFeatureType = "Hauptmenü";
    public static String MainMenuScreenName = "Hauptmenü";
    public static String MainMenuEvent_MenuButtonPressed_Category = "Seitenmenü";
    public static String MainMenuEvent_MenuButtonPressed_Action = "Öffnen";
    public static String MainMenuEvent_MenuButtonPressed_Title = "Seitenmenü";

    public static String MainMenuEvent_BannerPressed_Category = "Banner";
    public static String MainMenuEvent_BannerPressed_Action = "Touch";


    /**
     * Each field whose name ends in Suffix begins with a space, and this one wraps its tag in
     * parentheses. Appending it to a name such as "Hauptmenü" gives "Hauptmenü (Splash)"; without
     * the leading space the words would run together.
     */
    public static String WhatsNewBannerSuffix = " (Splash)";

    public static String MainMenuEvent_Splash_Category = "Splash";
    public static String MainMenuEvent_Splash_DoNotShowAction = "Nicht mehr anzeigen";


    /**
     * Category "Bildschirm" is paired with the timing variable "Hauptmenü", which has the same
     * text as MainMenuScreenName but is stored in its own field.
     */
    public static String MainMenuTimer_MainMenuVisibleCategory = "Bildschirm";
    public static String MainMenuTimer_MainMenuTimingVar = "Hauptmenü";


    public static String PasscodeSuffix = " (PIN-Code)";
    public static String SettingsAdvancedModeSuffix = " (Geschützt)";

    /**
     * PasscodeEntryInvalidValue is a label, not a suffix, so it carries no leading space.
     */
    public static String PasscodeEntryAction = "Eingeben";
    public static String PasscodeEntryInvalidValue = "Ungültiger Wert";

    /**
     * This group has separate action texts for switching on and off, plus label texts for each
     * state. Unlike the kiosk labels below, these labels are complete phrases.
     */
    public static String Settings_GoogleAnalyticsOnOffCategory = "Google Analytics";
    public static String Settings_GoogleAnalyticsOnOffSetOn = "Aktivieren";
    public static String Settings_GoogleAnalyticsOnOffSetOff = "Deaktivieren";
    public static String Settings_GoogleAnalyticsOnLabel = "Google Analytics aktiviert";
    public static String Settings_GoogleAnalyticsOffLabel = "Google Analytics deaktiviert";

    /**
     * The kiosk labels start with a space and a lowercase word, so they only read correctly after
     * another text, for example a mode name followed by " aktiviert".
     */
    public static String Settings_KioskModeOnLabel = " aktiviert";
    public static String Settings_KioskModeOffLabel = " deaktiviert";

    public static String ImpressumFeatureType = "Impressum";
    public static String ImpressumScreenName = "Impressum";

    /**
     * " (Übersicht)" and " (Detail)" recur in many groups below as distinct fields, so changing
     * the wording of one tag means editing every copy.
     */
    public static String Branches_Events_ScreenSuffix = " (Übersicht)";
    public static String Branches_Details_ScreenSuffix = " (Detail)";
    public static String Branches_Email_ScreenSuffix = " (E-Mail)";
    public static String Branches_Feedback_ScreenSuffix = " (Honestly)";
    public static String Branches_CallPhone_ScreenSuffix = " (Telefon)";
    public static String Branches_Directions_ScreenSuffix = " (Navigation)";
    public static String Branches_Homepage_ScreenSuffix = " (Homepage)";

    /**
     * Map, photo and menu events each have their own category and action, and all three actions
     * hold "Öffnen".
     */
    public static String Branches_Events_Map_Category = "Karte";
    public static String Branches_Events_Map_Action = "Öffnen";
    public static String Branches_Events_Photo_Map_Category = "Marktfoto";
    public static String Branches_Events_Photo_Map_Action = "Öffnen";
    public static String Branches_Events_Menu_Category = "Seitenmenü";
    public static String Branches_Events_Menu_Action = "Öffnen";
    public static String Branches_Events_Menu_Label = "Seitenmenü";


    public static String Flyer_Overview_ScreenSuffix = " (Übersicht)";
    public static String Flyer_Detail_ScreenSuffix = " (Detail)";


    /**
     * The filter category has one action text for each state, "Aktiviert" and "Deaktiviert".
     */
    public static String FilteredListArticle_Filter_Category = "Filter";
    public static String FilteredListArticle_Filter_Action_Activated = "Aktiviert";
    public static String FilteredListArticle_Filter_Action_Deactivated = "Deaktiviert";

    public static String FilteredListArticle_Search_Category = "Suche";


    public static String FilteredListArticle_Overview_ScreenSuffix = " (Übersicht)";
    public static String FilteredListArticle_Detail_ScreenSuffix = " (Detail)";


    /**
     * The network category has two action texts and two outcome texts, one for no connection and
     * one for no items found.
     */
    public static String NetworkCategory = "Netzwerk";
    public static String NetworkActionConnect = "Verbinden";
    public static String NetworkActionLoad = "Laden";
    public static String NetworkNoConnection = "Keine Verbindung";
    public static String NetworkNoItemsFound = "Keine Artikel";

    public static String RemoteNotification_Event_Category = "Remote Notification";
    public static String RemoteNotification_Event_Action_RegistrationSucceeded = "Registrierung erfolgreich";
    public static String RemoteNotification_Event_Action_RegistrationFailed = "Registrierung fehlgeschlagen";
    public static String RemoteNotification_Event_Action_MessageRecieved = "Empfangen";
    public static String RemoteNotification_Event_Action_DialogShown = "Dialog";

    /**
     * The barcode scan category and action have the same texts as
     * ShoppingListEventsScanBarcodeCategory and ShoppingListEventsScanBarcodeAction further down.
     */
    public static String BarcodePoster_Event_Scan_Category = "Barcode";
    public static String BarcodePoster_Event_Scan_Action = "Scannen";

    public static String BarcodePoster_ScreenSuffix = " (Übersicht)";
    public static String BarcodePoster_ScanSuffix = " (Scan)";
    public static String BarcodePoster_UrlScanSuffix = " (Browser)";


    public static String BarcodePosterDetail_ScreenSuffix = " (Detail)";

    public static String IndexedListPosterScreenSuffix = " (Übersicht)";
    public static String IndexedListPosterDetailScreenSuffix = " (Detail)";

    /**
     * The indexed list and grouped table detail groups use the same two suffix texts under
     * separate names.
     */
    public static String IndexedListDetailsScreenSuffix = " (Übersicht)";
    public static String GroupedTableDetailsScreenSuffix = " (Übersicht)";
    public static String IndexedListDetailsDetailScreenSuffix = " (Detail)";
    public static String GroupedTableDetailsDetailScreenSuffix = " (Detail)";

    public static String GroupedTableAppScreenSuffix = " (Übersicht)";
    public static String GroupedTableAppItemSuffix = " (App)";

    public static String GroupedTableWebScreenSuffix = " (Übersicht)";
    public static String GroupedTableWebItemSuffix = " (Web-App)";

    /**
     * Add-all combines an action, a category and the fixed value "Alle". The single-ingredient
     * fields below reuse the same category and action texts.
     */
    public static String GroupedTableRecipesEventsIngredientsAddAllAction = "Hinzufügen";
    public static String GroupedTableRecipesEventsIngredientsAddAllCategory = "Zutaten";
    public static String GroupedTableRecipesEventsIngredientsAddAllValue = "Alle";

    public static String GroupedTableRecipesSuffixShare = " (E-Mail)";

    public static String GroupedTableRecipesEventsIngredientsAddIngredientCategory = "Zutaten";
    public static String GroupedTableRecipesEventsIngredientsAddIngredientAction = "Hinzufügen";

    public static String GroupedTableRecipesScreenSuffix = " (Übersicht)";
    public static String GroupedTableRecipesPreparationSuffix = " (Zubereitung)";
    public static String GroupedTableRecipesIngredientsSuffix = " (Zutaten)";



    /**
     * The Recipes group repeats every GroupedTableRecipes value under its own name, so the two
     * groups only differ if one is edited alone.
     */
    public static String RecipesScreenSuffix = " (Übersicht)";
    public static String RecipesPreparationSuffix = " (Zubereitung)";
    public static String RecipesIngredientsSuffix = " (Zutaten)";

    public static String RecipesEventsIngredientsAddAllAction = "Hinzufügen";
    public static String RecipesEventsIngredientsAddAllCategory = "Zutaten";
    public static String RecipesEventsIngredientsAddAllValue = "Alle";

    public static String RecipesSuffixShare = " (E-Mail)";

    public static String RecipesEventsIngredientsAddIngredientCategory = "Zutaten";
    public static String RecipesEventsIngredientsAddIngredientAction = "Hinzufügen";

    /**
     * Delete-all pairs the action "Löschen" with the label "Alle Einträge".
     * ShoppingListEventsItemsLoadedSuffix starts with a space, so the count 5 followed by it reads
     * "5 Einträge".
     */
    public static String ShoppingListEventsDeleteAllAction = "Löschen";
    public static String ShoppingListEventsItemsLoadedSuffix = " Einträge";
    public static String ShoppingListEventsDeleteAllLabel = "Alle Einträge";

    public static String ShoppingListEventsStrikeThroughAction = "Durchstreichen";
    public static String ShoppingListEventsReactivateAction = "Reaktivieren";
    public static String ShoppingListEventsDeleteItemAction = "Löschen";


    public static String ShoppingListScreenShareEmailSuffix = " (E-Mail)";
    public static String ShoppingListScreenOrganizeSuffix = " (Organisieren)";

    public static String ShoppingListEventsItemIncreaseAmountAction = "Anzahl erhöhen";
    public static String ShoppingListEventsItemDecreaseAmountAction = "Anzahl verringern";

    public static String ShoppingListEventsScanBarcodeAddAction = "Hinzufügen";

    public static String ShoppingListScreenScanSuffix = " (Scan)";

    public static String ShoppingListScreenManualEditSuffix = " (Manuell)";

    /**
     * Manual edit has separate actions for changing an entry and for creating one; creating shares
     * "Hinzufügen" with the scan add action.
     */
    public static String ShoppingListEventsManualEditEditAction = "Ändern";
    public static String ShoppingListEventsManualEditCreateAction = "Hinzufügen";

    public static String ShoppingListEventsScanBarcodeCategory = "Barcode";
    public static String ShoppingListEventsScanBarcodeAction = "Scannen";


    // EventsScreen

    public static String EventsScreenSuffix = " (Übersicht)";
    public static String EventsScreenDetailSuffix = " (Detail)";
    /**
     * This suffix differs from EventsScreenDetailSuffix only by the plural "Details", so the two
     * give distinct strings for the same screen.
     */
    public static String EventsScreenDetailTitleSuffix = " (Details)";

    public static String EventsScreenEmailSuffix = " (E-Mail)";
    public static String EventsScreenDetailEmailSuffix = " (E-Mail)";

    public static String EventsScreenDetailHomepageSuffix = " (Homepage)";

    public static String EventsScreenDetailEventsCalendarAction = "Eintragen";
    /**
     * This suffix starts with a space and a lowercase verb, so appended to the title "Fest" it
     * reads "Fest eingetragen".
     */
    public static String EventsScreenDetailEventsCalendarActionCreateSuffix = " eingetragen";


    // MESSAGE OF THE DAY

    public static String MOTDScreenSuffix = " (Übersicht)";
    /**
     * The message-of-the-day group repeats the EventsScreen group value for value under its own
     * names.
     */
    public static String MOTDScreenDetailSuffix = " (Detail)";
    public static String MOTDScreenDetailTitleSuffix = " (Details)";

    public static String MOTDScreenEmailSuffix = " (E-Mail)";
    public static String MOTDScreenDetailEmailSuffix = " (E-Mail)";

    public static String MOTDScreenDetailHomepageSuffix = " (Homepage)";

    public static String MOTDScreenDetailEventsCalendarAction = "Eintragen";
    public static String MOTDScreenDetailEventsCalendarActionCreateSuffix = " eingetragen";


    /**
     * Offer events have an overview suffix plus opposite actions for adding and removing.
     */
    public static String Offers_Events_ScreenSuffix = " (Übersicht)";
    public static String Offers_Events_Add= "Hinzufügen";
    public static String Offers_Events_Remove = "Entfernen";



    public static String RecipesEmailSuffix = " (E-Mail)";
    public static String OffersScreenSuffix = " (Übersicht)";
    public static String ArticleDetail_Detail_ScreenSuffix = " (Detail)";
    public static String ArticleDetail_Email_ScreenSuffix = " (E-Mail)";
    /**
     * These are add, remove and print actions for filtered article lists, plus two outcome texts
     * for a print attempt.
     */
    public static String FilteredListArticle_Event_Action_Add = "Hinzufügen";
    public static String FilteredListArticle_Event_Action_Remove = "Entfernen";
    public static String FilteredListArticle_Event_Action_Print = "Drucken";
    public static String FilteredListArticle_Event_Action_Print_Succeeded = "Erfolgreich";
    public static String FilteredListArticle_Event_Action_Print_Failed = "Fehlgeschlagen";
    public static String Settings_KioskModeOnOffCategory = "";
    /**
     * ShoppingListName is a plain name with no leading space, unlike the suffixes.
     */
    public static String ShoppingListName = "Einkaufszettel";
}
