/*
 * Main menu screen of the app, showing either a dashboard or a navigation table in one frame and a
 * What's New banner in another. onCreate reads the kiosk preference into whatsNewFeatureName, sets
 * up analytics and stores the display density. onStart then builds the menu, the optional bottom
 * web-app image and the banner, and both WhatsNew lookups use that name. Otto bus events drive
 * later updates: module data can open a full-screen splash for an unseen article or refresh the
 * banner. A config reload rebuilds the menu and layout, and a network change rebuilds the menu.
 */
package de.rennemex.mlfbase.features.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.features.dashboard.fragments.DashboardFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.WhatsNewFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.WhatsNewSplashFragment;
import de.rennemex.mlfbase.features.generic.fragments.NavigationTableFragment;
import de.rennemex.mlfbase.features.imprint.ImpressumActivity;
import de.rennemex.mlfbase.features.settings.PinActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Erste Ansicht der Applikation, Dashboard oder Navigationstabelle.
 */
public class DashboardActivity extends BaseFragmentActivity {

    /**
     * Config module name and cache feature name for What's New. onCreate may prefix it with
     * "Kiosk", so both the splash query and the banner checks read the kiosk variant when kiosk is
     * enabled.
     */
    private String whatsNewFeatureName = Feature.WhatsNew.name();

    /**
     * Frame that holds the WhatsNew banner fragment; it is sized to 40 dp whenever the banner is
     * enabled.
     */
    FrameLayout whatsNewBanner;
    FrameLayout dashboardFrame;
    /**
     * Display density set in onCreate, used to turn 40 dp into pixels; onStart and the bus
     * listeners run after it is set.
     */
    float scale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Must run before onStart, which reads the module named here through initializeBanner.
        if (App.preferences.getBoolean(App.KioskEnabledKey, false))
            whatsNewFeatureName = "Kiosk" + Feature.WhatsNew.name();

        // Any config lookup failure in the analytics block is printed and skipped, so the view
        // lookups below still run.
        try {
            // Analytics follow the Settings default until switched. On a test device they stay off
            // unless the app name is "superstore", compared case-insensitively.
            if (App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("AnalyticsDefaultValue")) && !(App.preferences.getBoolean(App.TestDeviceEnabledKey, false) && !App.getInstance().AppName.toLowerCase().equals("superstore"))) {
                // Only GA initialisation depends on the condition; the tracking calls below run
                // either way.
                GA.initializeGa(App.getInstance(), PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId"), PEConfigReader.getModule(Feature.GoogleAnalytics).getInt("DispatchInterval"));
            }

            GA.screenName = MLFGaIntStrings.MainMenuScreenName;
            GA.featureTitle = MLFGaIntStrings.MainMenuFeatureType;
            GA.screenTitle = PEConfigReader.getModule(Feature.App).getString("MainMenuTitle");

            GA.trackView(MLFGaIntStrings.MainMenuFeatureType, MLFGaIntStrings.MainMenuScreenName, PEConfigReader.getModule(Feature.App).getString("MainMenuTitle"));
            // Start time comes from the launching intent's "StartTime" extra, and is 0 when the
            // extra is absent.
            GA.trackTime(MLFGaIntStrings.MainMenuScreenName, PEConfigReader.getModule(Feature.App).getString("MainMenuTitle"), getIntent().getLongExtra("StartTime", 0));
            // Starting without a connection is recorded as a network event.
            if (!NetworkStateUtil.isOnline(this)) {
                GA.trackEvent(MLFGaIntStrings.NetworkCategory, MLFGaIntStrings.NetworkActionConnect, MLFGaIntStrings.NetworkNoConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        whatsNewBanner = findViewById(R.id.dashboard_frame_whatsnewplaceholder);
        dashboardFrame = findViewById(R.id.dashboard_frame_dashboardplaceholder);

        // Stored for initializeBanner and configLoadCompleteListener, which do the dp-to-pixel
        // conversion.
        scale = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onCreate does not run again when the activity is restarted, so the main menu view is
        // tracked again here.
        GA.trackView(MLFGaIntStrings.MainMenuFeatureType, MLFGaIntStrings.MainMenuScreenName, PEConfigReader.getModule(Feature.App).getString("MainMenuTitle"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, including a return from another activity or dialog, as a broadcast
        // with this custom action and the default category.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("de.rennemex.intent.action.MESSAGE_SHOWPUSHDIALOG");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start, so a title changed in config shows once the activity is started
        // again.
        setTitle(PEConfigReader.getModule(Feature.App).getString("MainMenuTitle"));

        showMenu();

        final ImageView bottomWebAppImageView = (ImageView) findViewById(R.id.dashboard_imageview_additionalimage);
        // The bottom image is wired only when MainMenuBottomWebApp is a non-empty string;
        // otherwise its max height is set to 0 to collapse it.
        if (PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp") != null && !PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp").equals("")) {
            try {
                // The drawable is resolved by the name "mainmenu_bottom" at runtime; a failure
                // here is printed and the click listener below is still set.
                ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().
                                getResources().getIdentifier("mainmenu_bottom", "drawable", App.getInstance().getPackageName())
                        , bottomWebAppImageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            bottomWebAppImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(App.getInstance(), WebAppActivity.class);
                    // The web-app feature name is read at click time, so a config change made
                    // after onStart is used.
                    i.putExtra("CALLER_FEATURENAME", PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp"));
                    startActivity(i);
                }
            });
        } else {
            bottomWebAppImageView.setMaxHeight(0);
        }

        // Runs after the menu is placed; if BannerEnabled is off the banner frame is left
        // untouched.
        initializeBanner();
    }

    private void showMenu() {
        // Design name is compared in lower case, so "Dashboard" also matches. The dashboard goes
        // through the support fragment manager, and any other value puts a NavigationTableFragment
        // in through the platform fragment manager. commitAllowingStateLoss lets bus callbacks run
        // this after the state is saved without an IllegalStateException.
        if (PEConfigReader.getModule(Feature.App).getString("MainMenuDesign").toLowerCase().equals("dashboard")) {
            getSupportFragmentManager().beginTransaction().replace(R.id.dashboard_frame_dashboardplaceholder, DashboardFragment.getInstance()).commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.dashboard_frame_dashboardplaceholder, NavigationTableFragment.getInstance(null)).commitAllowingStateLoss();
        }
    }

    /**
     * Replaces whatever fragment the banner frame holds with the given one, using a plain commit.
     */
    protected void replaceFragment(int containerViewId, @NonNull Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.dashboard_frame_whatsnewplaceholder, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.root, menu);
        return true;
    }

    /**
     * Runs before the menu is shown. Each email item is hidden when its Enabled flag is false and
     * otherwise titled from config.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //weiterempfehlen
        if (!PEConfigReader.getModule(Feature.App).getBool("EmailOsagEnabled")) {
            menu.findItem(R.id.action_weiterempfehlen).setVisible(false);
        } else {
            menu.findItem(R.id.action_weiterempfehlen).setTitle(PEConfigReader.getModule(Feature.App).getString("EmailOsagTitle"));
        }
        //kontakt
        if (!PEConfigReader.getModule(Feature.App).getBool("EmailMerchantEnabled")) {
            menu.findItem(R.id.action_kontakt).setVisible(false);
        } else {
            menu.findItem(R.id.action_kontakt).setTitle(PEConfigReader.getModule(Feature.App).getString("EmailMerchantTitle"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toReturn = true;
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        if (item.getItemId() == R.id.action_impressum) {
            Intent intent = new Intent(this, ImpressumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(intent);
        } else if (item.getItemId() == R.id.action_kontakt) {

            // The configured menu title serves as both the screen name and the screen title for
            // tracking.
            GA.trackView(MLFGaIntStrings.MainMenuFeatureType, PEConfigReader.getModule(Feature.App).getString("EmailMerchantTitle"),
                    PEConfigReader.getModule(Feature.App).getString("EmailMerchantTitle"));

            Intent email = new Intent(Intent.ACTION_SEND);
            // EXTRA_EMAIL takes a String array. The HTML body is converted to styled text, and the
            // message/rfc822 type narrows the chooser to email apps.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{PEConfigReader.getModule(Feature.App).getString("EmailMerchantAddress")});
            email.putExtra(Intent.EXTRA_SUBJECT, PEConfigReader.getModule(Feature.App).getString("EmailMerchantSubject"));
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(PEConfigReader.getModule(Feature.App).getString("EmailMerchantBody")));

            email.setType("message/rfc822");
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(Intent.createChooser(email, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
        } else if (item.getItemId() == R.id.action_weiterempfehlen) {

            GA.trackView(MLFGaIntStrings.MainMenuFeatureType, PEConfigReader.getModule(Feature.App).getString("EmailOsagTitle"),
                    PEConfigReader.getModule(Feature.App).getString("EmailOsagTitle"));

            // Plain share with a text type, so any app that accepts text can receive the
            // recommendation.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/*");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, PEConfigReader.getModule(Feature.App).getString("EmailOsagSubject"));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(PEConfigReader.getModule(Feature.App).getString("EmailOsagBody")));

            startActivity(Intent.createChooser(sharingIntent, "Weiterempfehlen"));
        } else if (item.getItemId() == R.id.action_einstellungen) {

            Intent intent = null;

            // In active kiosk mode, settings open PinActivity with openRegularSettings false
            // instead of SettingsActivity directly.
            if (!App.getInstance().kioskModeActive) {
                intent = new Intent(this, SettingsActivity.class);
            } else {
                intent = new Intent(this, PinActivity.class);
                intent.putExtra("openRegularSettings", false);
            }
            // Required because the activity is started from the application context, not from this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(intent);

        } else {
            // Items not handled above go to the superclass, which decides the return value.
            toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    /**
     * OttoBus listener. Zeigt nach dem Laden der WhatsNew-Daten den Splashscreen bzw. das Banner an.
     */
    @Subscribe
    public void moduleDataLoadListener(final ModuleDataLoadEvent event) {
        // Splash handling runs only when full-screen ads are enabled for the module and no splash
        // has been shown yet in this App instance.
        if (PEConfigReader.getModuleByString(whatsNewFeatureName).getBool("AdFullScreenEnabled") && !App.getInstance().splashScreenAlreadyShown) {
            try {
                if (event.model != null && event.model.getFeatureType() != null) {
                    // Only WhatsNew events in the Splash category trigger the lookup; other events
                    // fall through to the banner check below.
                    if (event.model.getFeatureType().equals("WhatsNew") && event.model.getCategory().equals("Splash")) {
                        Logger.LogDebug("Trying to display splash screen");

                        SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences("WhatsNew", Context.MODE_PRIVATE);

                        JsonParser parser = new JsonParser();
                        CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
                        // Reads the first cached row for category "Splash" and the kiosk-aware
                        // feature name. An empty result or malformed JSON throws, and the outer
                        // catch prints it.
                        String resultString = dao.queryBuilder().where(CacheModelDao.Properties.Category.eq("Splash")).where(CacheModelDao.Properties.FeatureName.eq(whatsNewFeatureName)).list().get(0).getValue();

                        // The cached value must be a JSON object whose "articles" array holds
                        // objects with an "ArticleGuid" string.
                        JsonArray items = parser.parse(resultString).getAsJsonObject().get("articles").getAsJsonArray();
                        String articleGuid = null;

                        // last article not yet stored in the preferences
                        for (JsonElement elem : items) {
                            // An article counts as seen when its GUID is a key in the "WhatsNew"
                            // preferences. Each unseen match overwrites the last, so for GUIDs A,
                            // B, C with only B stored, C is chosen, and with only C stored, B is
                            // chosen.
                            if (!sharedPrefs.contains(elem.getAsJsonObject().get("ArticleGuid").getAsString()))
                                articleGuid = elem.getAsJsonObject().get("ArticleGuid").getAsString();
                        }

                        // When every article is seen, the shown flag stays false, so a later event
                        // checks again.
                        if (articleGuid == null)
                            return;

                        // Skips when the fragment returned for this GUID is already attached.
                        if (!WhatsNewSplashFragment.getInstance(articleGuid).isAdded()) {
                            final String finalArticleGuid = articleGuid;
                            // The splash image is loaded first and the fragment is added only on
                            // success. Failure or cancel leaves the flag unset, so a later event
                            // can try again.
                            ImageLoader.getInstance().loadImage(WhatsNewSplashFragment.getInstance(articleGuid).getImageUrlForSplashScreen(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Left with Back before the image came: no dashboard to add it to.
                                    if (isFinishing()) return;
                                    // Set just before the add, so further load events in this
                                    // session skip the splash branch.
                                    App.getInstance().splashScreenAlreadyShown = true;
                                    // Added without a container under the tag "dialog", through
                                    // the platform fragment manager.
                                    getFragmentManager().beginTransaction().add(WhatsNewSplashFragment.getInstance(finalArticleGuid), "dialog").commit();
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Checked for every event, whether or not the splash branch ran; a Banner-category update
        // for the What's New module re-creates the banner.
        if (event.model != null && event.model.getFeatureName() != null && event.model.getFeatureName().equals(whatsNewFeatureName) && event.model.getCategory().equals("Banner")) {
            initializeBanner();
        }
    }

    private void initializeBanner() {
        // The UI work is wrapped in runOnUiThread so this can be called from bus callbacks as well
        // as from onStart.
        if (PEConfigReader.getModuleByString(whatsNewFeatureName).getBool("BannerEnabled")) {
            Logger.LogDebug("OttoBus: WhatsNewFragment post to parent activity to show banners.");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) whatsNewBanner.getLayoutParams();
                    // actual height in dp
                    int heightInDp = 40;
                    // Convert the dps to pixels, based on density scale
                    lp.height = (int) (heightInDp * scale + 0.5f);
                    whatsNewBanner.setLayoutParams(lp);
                    whatsNewBanner.setVisibility(View.VISIBLE);
                    // The static timer from a previous banner fragment is cancelled and purged
                    // before a new fragment replaces it.
                    if (WhatsNewFragment.timer != null) {
                        WhatsNewFragment.timer.cancel();
                        WhatsNewFragment.timer.purge();
                    }
                    WhatsNewFragment f = new WhatsNewFragment();
                    replaceFragment(R.id.dashboard_frame_whatsnewplaceholder, f);
                }
            });
        }
    }

    /**
     * OttoBus listener. Verwendet um Config-Daten zu laden.
     */
    @Subscribe
    public void configLoadCompleteListener(ConfigLoadedCompleteEvent event) {
        Logger.LogWarning("configLoadCompleteListener");
        Logger.LogWarning("Config changed, reinit dashboard");

        // Config is reloaded and the static DashboardFragment.fragment field cleared before
        // showMenu asks DashboardFragment.getInstance() for the fragment it places.
        PEConfigReader.getInstance(true).reinit();
        DashboardFragment.fragment = null;

        showMenu();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloaded again on the UI thread before the title, bottom image and banner are
                // read from config.
                PEConfigReader.getInstance(true).reinit();

                setTitle(PEConfigReader.getModule(Feature.App).getString("MainMenuTitle"));

                final ImageView bottomWebAppImageView = (ImageView) findViewById(R.id.dashboard_imageview_additionalimage);
                if (PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp") != null && !PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp").equals("")) {
                    try {
                        // Made visible again, so an image hidden earlier reappears once the web
                        // app is configured.
                        bottomWebAppImageView.setVisibility(View.VISIBLE);

                        ImageLoader.getInstance().displayImage("drawable://" + App.getInstance().
                                        getResources().getIdentifier("mainmenu_bottom", "drawable", App.getInstance().getPackageName())
                                , bottomWebAppImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same click behaviour as in onStart: the feature name is read from config on
                    // each click.
                    bottomWebAppImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(App.getInstance(), WebAppActivity.class);
                            i.putExtra("CALLER_FEATURENAME", PEConfigReader.getModule(Feature.App).getString("MainMenuBottomWebApp"));
                            startActivity(i);
                        }
                    });

                } else {
                    bottomWebAppImageView.getLayoutParams().height = 0;
                }

                // A disabled banner gets height 0 and is made invisible. An enabled one gets its
                // 40 dp height back, but its fragment is not replaced here.
                if (!PEConfigReader.getModuleByString(whatsNewFeatureName).getBool("BannerEnabled")) {
                    whatsNewBanner.getLayoutParams().height = 0;
                    whatsNewBanner.setVisibility(View.INVISIBLE);
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) whatsNewBanner.getLayoutParams();
                    // actual height in dp
                    int heightInDp = 40;
                    // Convert the dps to pixels, based on density scale
                    lp.height = (int) (heightInDp * scale + 0.5f);
                    whatsNewBanner.setLayoutParams(lp);
                    whatsNewBanner.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * OttoBus listener. Verwendet um Verbindungsaenderungen zu erkennen.
     */
    @Subscribe
    public void connectivityChanged(NetworkStateChangedEvent event) {
        // Each connectivity change rebuilds the main menu in the configured design.
        showMenu();
    }
}
