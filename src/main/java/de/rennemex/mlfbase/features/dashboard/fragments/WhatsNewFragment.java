/*
 * Shows a rotating banner of articles cached locally under category "Banner". When the view is
 * created, it reads the cached JSON for the What's New feature, or its Kiosk variant when kiosk
 * mode is set in preferences. It drops expired articles and, if any remain, builds one ViewFlipper
 * page per article. Each page has an optional image, a text line that switches to a second text
 * halfway through its display time, a tap that opens the article's target feature, and an
 * analytics event. A static Timer drives the rotation; startBannerRotation replaces any earlier
 * timer, while stopBanner and onDestroy cancel it.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WhatsNewFragment extends BaseFragment {

    public ViewFlipper viewFlipper;
    /**
     * Static, so every instance shares it; startBannerRotation cancels the previous timer before
     * making a new one, which keeps one rotation running through this field.
     */
    public static Timer timer;
    /**
     * Set to true once a rotation has been started; nothing in this class sets it back to false.
     */
    public static boolean display = false;
    /**
     * This name is the key for the cache query and every config read below, including the reads
     * inside the timer and click handlers. After onViewCreated adds a prefix, all of them use the
     * new value.
     */
    private String whatsNewFeatureName = Feature.WhatsNew.name();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(getActivity());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_whats_new, container, false);
        viewFlipper = (ViewFlipper) v.findViewById(R.id.fragment_whatsnew_viewflipper);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kiosk mode is read from shared preferences with a default of false. When it is on, the
        // name becomes "Kiosk" plus the enum name, for example "KioskWhatsNew".
        if (App.preferences.getBoolean(App.KioskEnabledKey, false)) {
            whatsNewFeatureName = "Kiosk" + Feature.WhatsNew.name();
        }
        // Selects cached rows with category "Banner" and this feature name; only the first row is
        // used.
        List<CacheModel> whatsNewList = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.Category.eq("Banner")).where(CacheModelDao.Properties.FeatureName.eq(whatsNewFeatureName)).list(); //WhatsNew
        if (whatsNewList.size() > 0) {
            // A missing "articles" member, JSON that is not an object, or any other failure is
            // caught and printed, and the flipper stays empty.
            try {
                CacheModel cm = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.Category.eq("Banner")).where(CacheModelDao.Properties.FeatureName.eq(whatsNewFeatureName)).list().get(0);
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(cm.getValue());
                JsonObject rootObject = root.getAsJsonObject();
                JsonArray items = rootObject.get("articles").getAsJsonArray();
                // Expired items only decide whether a banner is built. initializeBanner parses the
                // cached JSON again and adds a page for every article still valid.
                items = JsonUtils.cleanUpExpiredItems(items, whatsNewFeatureName, "ValidFromField", "ValidUntilField");

                if (items.size() > 0) {
                    // The scaled density is passed on and used as the multiplier for the pixel
                    // sizes of padding, image and margins.
                    initializeBanner(getResources().getDisplayMetrics().scaledDensity, getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Subscribe
    public void moduleDataLoadListener(ModuleDataLoadEvent e) {
    }

    @Override
    public void onDestroy() {
        // Cancels the timer but leaves the static field set. A later startBannerRotation calls
        // stopBanner, which cancels it again, and Timer.cancel has no effect after the first call.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        super.onDestroy();
    }

    /**
     * Stops the rotation, removes the cancelled tasks from the timer's queue, and nulls the field
     * so later checks see that no rotation is running.
     */
    public void stopBanner() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Returns true once a cached row has been parsed, its pages added and rotation started. It
     * returns false when no row matches, because get(0) throws on an empty list and the exception
     * is caught, or when any later step throws.
     */
    public boolean initializeBanner(final float density, final Activity activity) {
        boolean hasWhatsNew = false;

        CacheModelDao modelDao = App.getInstance().getDaoSession().getCacheModelDao();
        CacheModel model = null;

        try {
            model = modelDao.queryBuilder().
                    where(CacheModelDao.Properties.Category.eq("Banner")).
                    where(CacheModelDao.Properties.FeatureName.eq(whatsNewFeatureName)).
                    list().get(0);

            if (model != null && model.getValue() != null) {
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(model.getValue()).getAsJsonObject();
                // Filters expired articles again on its own copy of the cached JSON, because this
                // method reads the cache itself.
                final JsonArray items = JsonUtils.cleanUpExpiredItems(obj.get("articles").getAsJsonArray(), whatsNewFeatureName, "ValidFromField", "ValidUntilField");

                for (JsonElement article : items) {

                    // An empty URL means no image. Any failure in the lookup, such as a missing
                    // article field or a missing config key, leaves it empty, and the page shows
                    // text only.
                    String _img = "";
                    String targetMenuItemValue;

                    try {
                        // model.getFeatureName() equals whatsNewFeatureName here because the query
                        // filtered on that name, so the image settings come from the same config
                        // module as the text settings.
                        String targetImageServiceField = PEConfigReader.getModuleByString(model.getFeatureName()).getString("BannerImageField");

                        _img = PEModulesUrlHelper.getImageUrlForPEImageService(PEConfigReader.getModuleByString(model.getFeatureName()).
                                        getString("ImageService"),
                                article.getAsJsonObject().get(targetImageServiceField).getAsString(), 200, 200);


                    } catch (Exception ignore) {

                    }

                    // The target is the article field named by "TargetFeatureField". It stays null
                    // when the field or the config key is missing, and then a tap does nothing.
                    try {
                        targetMenuItemValue = article.getAsJsonObject().get(PEConfigReader.getModuleByString(model.getFeatureName()).
                                getString("TargetFeatureField")).getAsString();
                    } catch (Exception _e) {
                        targetMenuItemValue = null;
                    }
                    // Copied into a final local so the anonymous click listener can capture it.
                    final String targetMenuItem = targetMenuItemValue;

                    LinearLayout rootView = new LinearLayout(getActivity());
                    // The rotation code finds each page's container through the "roottext" tag on
                    // the flipper's current view.
                    rootView.setTag("roottext");

                    LinearLayout.LayoutParams vpr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    // Pads left, top and bottom by 5 times the density, and the right by nothing;
                    // at density 2.0 that is 10 px on three sides.
                    rootView.setPadding((int) (5f * density), (int) (5f * density), 0, (int) (5f * density));

                    rootView.setLayoutParams(vpr);

                    rootView.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout view = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    view.setLayoutParams(vp);

                    view.setPadding(0, 0, 0, 0);

                    view.setOrientation(LinearLayout.VERTICAL);

                    view.setGravity(Gravity.CENTER_VERTICAL);

                    final ImageView imageView = new ImageView(getActivity());

                    // The image stays GONE until its load completes, so a missing or failed image
                    // takes no space, even though the view is always added.
                    imageView.setVisibility(View.GONE);

                    if (_img != null && !_img.trim().equals("")) {
                        final String imgUrl = _img;
                        // The image box is 30 by 30 times the density with a right margin of 15
                        // times the density; at density 2.0 that is 60 by 60 px with a 30 px gap
                        // before the text.
                        LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams((int) (30f * density), (int) (30f * density));

                        ivp.setMargins(0, 0, (int) (15f * density), 0);

                        Logger.Log("WhatsNewFragment: Loading banner image : " + imgUrl);

                        // Universal Image Loader fetches the image asynchronously. Only
                        // onLoadingComplete makes the view visible; a failed or cancelled load
                        // leaves it hidden.
                        ImageLoader.getInstance().displayImage(imgUrl, imageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String uri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String uri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                                imageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String uri, View view) {

                            }
                        });

                        imageView.setLayoutParams(ivp);

                        imageView.setAdjustViewBounds(true);

                    }

                    rootView.addView(imageView);

                    // Each page stacks three text views: a visible one tagged "text", a hidden
                    // copy of it tagged "origText", and a hidden one tagged "subtext". Rotation
                    // swaps content between them instead of showing the hidden views.
                    final TextView textView = new TextView(getActivity());

                    textView.setTextColor(Color.WHITE);

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_ads));

                    // Looks up the article field named by "BannerTextField" and uses an empty
                    // string when the article lacks it.
                    textView.setText(article.getAsJsonObject().has(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField")) ? article.getAsJsonObject().get(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField")).getAsString() : ""); //ifexists

                    textView.setTag("text");

                    textView.setOnClickListener(null);

                    textView.setOnTouchListener(null);

                    textView.setClickable(false);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setGravity(Gravity.CENTER_VERTICAL);

                    view.addView(textView);

                    // The rotation overwrites "text" with the second line, so this hidden copy
                    // keeps the first line for restoring it the next time the page is shown.
                    final TextView tvorig = new TextView(getActivity());

                    tvorig.setTextColor(Color.WHITE);

                    tvorig.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_ads));

                    tvorig.setText(article.getAsJsonObject().has(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField")) ? article.getAsJsonObject().get(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField")).getAsString() : ""); //ifexists

                    tvorig.setTag("origText");

                    tvorig.setVisibility(View.GONE);

                    tvorig.setOnClickListener(null);

                    tvorig.setOnTouchListener(null);

                    tvorig.setGravity(Gravity.CENTER_VERTICAL);

                    tvorig.setClickable(false);

                    view.addView(tvorig);

                    // This second line is never shown itself; halfway through each display period
                    // its text is copied into the visible "text" view.
                    final TextView textView2 = new TextView(getActivity());

                    textView2.setTextColor(Color.WHITE);

                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_ads));

                    textView2.setText(article.getAsJsonObject().has(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField2")) ? article.getAsJsonObject().get(PEConfigReader.getModuleByString(whatsNewFeatureName).
                            getString("BannerTextField2")).getAsString() : ""); //ifexists

                    textView2.setTag("subtext");

                    textView2.setVisibility(View.GONE);

                    textView2.setGravity(Gravity.CENTER_VERTICAL);

                    textView2.setClickable(false);

                    textView2.setOnClickListener(null);

                    view.addView(textView2);

                    // On a tap, targetMenuItem is matched by name against
                    // PEConfigReader.allModules to get a Feature, and AppRouter maps that Feature
                    // to an activity. If no module matches or no activity is returned, nothing
                    // happens.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (targetMenuItem != null) {
                                Feature f = null;
                                for (PEConfigReader.ACKFeaturePair fp : PEConfigReader.allModules) {
                                    if (fp.FeatureName.equals(targetMenuItem)) {
                                        f = fp.FeatureType;
                                        break;
                                    }
                                }

                                if (f != null) {

                                    // AppRouter returns an Activity object; only its class is used
                                    // to build the Intent.
                                    Activity _activity = AppRouter.getActivityClassByFeatureKey(f);
                                    if (_activity != null) {
                                        Intent featureActivityIntent = new Intent(activity, _activity.getClass());
                                        // Starts the activity in a new task and passes the target
                                        // feature name as "CALLER_FEATURENAME".
                                        featureActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        featureActivityIntent.putExtra("CALLER_FEATURENAME", targetMenuItem);

                                        WhatsNewFragment.this.startActivity(featureActivityIntent);
                                    }
                                }
                            }

                        }
                    });

                    rootView.addView(view);

                    // First points the analytics screen and feature fields at the banner's
                    // analytics title plus suffix. It then sends a banner-pressed event labelled
                    // with both text lines and restores the main menu values. Later tracking is
                    // therefore attributed to the main menu again.
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GA.featureTitle = PEConfigReader.getModuleByString(whatsNewFeatureName).getString("TitleAnalytics");
                            GA.screenName = PEConfigReader.getModuleByString(whatsNewFeatureName).getString("TitleAnalytics") + MLFGaIntStrings.WhatsNewBannerSuffix;
                            GA.screenTitle = PEConfigReader.getModuleByString(whatsNewFeatureName).getString("TitleAnalytics") + MLFGaIntStrings.WhatsNewBannerSuffix;

                            GA.trackEvent(MLFGaIntStrings.MainMenuEvent_BannerPressed_Category,
                                    MLFGaIntStrings.MainMenuEvent_BannerPressed_Action, (textView.getText() + " " + textView2.getText()));

                            GA.screenName = MLFGaIntStrings.MainMenuScreenName;
                            GA.featureTitle = MLFGaIntStrings.MainMenuFeatureType;
                            GA.screenTitle = PEConfigReader.getModule(Feature.App).getString("MainMenuTitle");
                        }
                    });

                    // Pages are added in article order, and the flipper shows them in that order.
                    viewFlipper.addView(rootView);

                }

                // Rotation starts only after all pages have been added, so the first showNext has
                // every page to move through.
                startBannerRotation();

                hasWhatsNew = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasWhatsNew;
    }



    //This is setting the timer for rotating the Banner
    public void startBannerRotation() {
        // Period is BannerDuration seconds, e.g. 6 gives 6000 ms. With delay 0 the first showNext
        // runs immediately, so display starts on the second article, or stays on the only one. A
        // zero or negative duration makes Timer throw. A rotation still running from an earlier
        // view of this fragment stops first.
        stopBanner();
        // Each call creates a new Timer with its own background thread; the previous one was
        // cancelled by stopBanner just above.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread, so flipping pages and changing text are
                // posted to the UI thread through the activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewFlipper.showNext();


                        // Restores the first text line from the hidden copy, because the previous
                        // visit to this page may have replaced it with the second line.
                        final LinearLayout _rv = (LinearLayout) viewFlipper.getCurrentView().findViewWithTag("roottext");
                        final TextView tv = (TextView) _rv.findViewWithTag("text");
                        final TextView tvorig = (TextView) _rv.findViewWithTag("origText");
                        if (tv != null) {
                            tv.setText(tvorig.getText());
                        }

                        int _duration = PEConfigReader.getModuleByString(whatsNewFeatureName).getInt("BannerDuration");
                        // The countdown lasts half the display period, for example 3000 ms when
                        // BannerDuration is 6, and then onFinish switches to the second line.
                        // onTick does nothing, so the 1000 ms interval has no effect.
                        new CountDownTimer(_duration * 1000 / 2, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    LinearLayout _rve = (LinearLayout) viewFlipper.getCurrentView().findViewWithTag("roottext");
                                    TextView tve = (TextView) _rve.findViewWithTag("text");
                                    TextView tv2e = (TextView) _rve.findViewWithTag("subtext");

                                    // Copies the second line over the first only when they differ;
                                    // when the article has no second text, the visible line
                                    // becomes empty for the rest of the period.
                                    if (!tve.getText().toString().equals(tv2e.getText().toString())) { //if not equals subtext
                                        tve.setText(tv2e.getText());

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }
                });
            }
        }, 0, PEConfigReader.getModuleByString(whatsNewFeatureName).getInt("BannerDuration")*1000);
        // Set after scheduling, so it is true only when the timer was created without throwing.
        display = true;
    }


}
