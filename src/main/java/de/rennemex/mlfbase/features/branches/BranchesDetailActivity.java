/*
 * Shows one branch entry from the cached feature data. onCreate loads the cached JSON for the
 * calling feature, picks the article whose GUID came in the intent, and fills labelled sections, a
 * photo and a map from it. Every item field is read through a key name that PEConfigReader's
 * module for featureName supplies, so the JSON field names come from configuration rather than
 * from this class. A ViewSwitcher holds the photo at child 0 and the map at child 1; load failures
 * and missing coordinates remove a child, and the hasImg and mapOpened flags steer the map button
 * between them. The action buttons and options menu start dialer, browser, geo view, mail chooser
 * and a feedback form, whose reply returns through onActivityResult.
 */
package de.rennemex.mlfbase.features.branches;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennotia.android.sdk.FeedbackApi;
import de.rennotia.android.sdk.HonestlyFormActivity;
import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Views are bound once in assignPropertiesToLayoutElements, which onCreate must call before
 * fillTextElements and setUpMapIfNeeded, because both dereference these fields.
 */
public class BranchesDetailActivity extends BaseActivity {

    private RelativeLayout addressSection;
    private RelativeLayout worktimeSection;
    private RelativeLayout administrationSection;
    private RelativeLayout specialSection;
    /**
     * The article chosen in onCreate; every later read assumes it is non-null.
     */
    private JsonObject item;
    /**
     * Taken from the CALLER_FEATURENAME extra; it filters the cache query and is the lookup key
     * for every PEConfigReader.getModuleByString call.
     */
    private String featureName;

    private ViewSwitcher viewSwitcher;
    private ImageView mainImageView;

    /**
     * True while the photo is expected to occupy switcher child 0; set before the image finishes
     * loading and cleared on failure, cancel or an empty URL, and it decides whether a second map
     * tap switches back.
     */
    private boolean hasImg = false;
    /**
     * Tracks which switcher child is showing: false for the photo, true after showMap moved to the
     * map.
     */
    private Boolean mapOpened = false;
    private ImageButton buttonMap;
    private ImageButton buttonDirections;
    private ImageButton buttonWebsite;
    private ImageButton buttonCall;
    private ImageButton buttonMail;
    private TextView textAddress;
    private TextView textAddressLabel;
    private TextView textWorktime;
    private TextView textWorktimeLabel;
    private TextView textMarketAdministration;
    private TextView textMarketAdministrationLabel;
    private TextView textSpecial;
    private TextView textSpecialLabel;
    /**
     * Stays null until getMap returns a map, so setUpMapIfNeeded uses null to mean not yet set up.
     */
    private GoogleMap mMap;
    /**
     * The store name from the item, appended to the titles passed to GA so they read like "Details
     * - Center".
     */
    protected String viewName;

    /**
     * Request code handed to startActivityForResult and matched in onActivityResult; results for
     * any other code are ignored.
     */
    private static final int HONESTLY_FORM_REQUEST = 0;


    /**
     * The null check keeps repeated calls from adding a second marker; if getMap still returns
     * null, mMap stays null and a later call retries.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // The cast needs R.id.map to be a MapFragment in activity_branches_detail, otherwise
            // this throws ClassCastException.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Needs item, featureName and viewSwitcher set, so it only runs after onCreate has bound the
     * views.
     */
    private void setUpMap() {
        String lat = null;
        String lng = null;
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("Latitude"))) {
            lat = item.get(PEConfigReader.getModuleByString(featureName).getString("Latitude")).getAsString();
        }
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("Longitude"))) {
            lng = item.get(PEConfigReader.getModuleByString(featureName).getString("Longitude")).getAsString();
        }
        // Coordinates arrive as strings. Double.parseDouble throws NumberFormatException for a
        // non-numeric value, so both must be present and non-empty.
        if (hasCoordinates()) {
            // The marker title is the configured Name field, and showInfoWindow opens its label at
            // once instead of waiting for a tap.
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
                    .title(item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString())).showInfoWindow();
            // The camera jumps to the store first and then animates the zoom to level 15, so the
            // zoom runs around the marker rather than the previous view.
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(lat),
                            Double.parseDouble(lng)));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
            mMap.moveCamera(center);
            mMap.animateCamera(zoom);
        } else {
            // Without coordinates the map child (index 1) is removed, leaving only the photo so
            // showNext has nothing else to switch to.
            viewSwitcher.removeViewAt(1);
        }
    }

    /**
     * True when the item holds non-empty values for both coordinate fields.
     */
    private boolean hasCoordinates() {
        // A missing key is treated as "", so an absent field and an empty value both fail; for
        // example lat "52.1" with lng "" returns false. Only emptiness is checked, not whether the
        // text parses as a number.
        String lat = item.has(PEConfigReader.getModuleByString(featureName).getString("Latitude")) ? item.get(PEConfigReader.getModuleByString(featureName).getString("Latitude")).getAsString() : "";
        String lng = item.has(PEConfigReader.getModuleByString(featureName).getString("Longitude")) ? item.get(PEConfigReader.getModuleByString(featureName).getString("Longitude")).getAsString() : "";
        return !lat.isEmpty() && !lng.isEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branches_detail);
        //get intent for calling feature
        this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        CacheModelDao cacheDao = App.getInstance().getDaoSession().getCacheModelDao();
        // Matches rows by feature type Branches and this feature name and takes the first; this
        // activity expects the feature's data to be cached already, since list().get(0) throws
        // IndexOutOfBoundsException on an empty result.
        CacheModel data = cacheDao.queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.Branches.name())).where(CacheModelDao.Properties.FeatureName.eq(this.featureName)).list().get(0);
        JsonParser parser = new JsonParser();
        // The cached value is a JSON object whose "articles" array holds one object per branch.
        JsonObject response = parser.parse(data.getValue()).getAsJsonObject();
        JsonArray itemArray = response.get("articles").getAsJsonArray();
        // The ARTICLEGUID extra selects the branch; the title and name reads below treat the
        // result as non-null.
        item = JsonUtils.findItemByArticleGuid(itemArray, getIntent().getStringExtra("ARTICLEGUID"));

        // set the title of the action bar to the title of the store
        this.setTitle(item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());
        this.viewName = item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString();

        // GA.trackView gets TitleAnalytics, TitleAnalytics plus the details screen suffix, and
        // TitleDetails + " - " + viewName.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("TitleDetails") + " - " + viewName);

        // Binding precedes filling, and both precede setUpMapIfNeeded, which may remove a switcher
        // child through viewSwitcher.
        assignPropertiesToLayoutElements();
        fillTextElements();
        // enable the back button in the action bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        //image and map
        mainImageView = (ImageView) findViewById(R.id.imageView);
        // Runs before the image logic so that a missing-coordinate case has already removed the
        // map child when hasMap is computed.
        setUpMapIfNeeded();

        Feature type = Feature.Branches;
        // An empty string here means the article has no image, which the branch at the if below
        // relies on.
        String imageUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(type, this.featureName, this.item, getIntent().getStringExtra("ARTICLEGUID"));
        // It decides whether a failed or missing image falls back to opening the map.
        final boolean hasMap = hasCoordinates();

        LinearLayout imagewrapper = (LinearLayout) findViewById(R.id.imageWrapper);
        // The wrapper is shown in every case; only the inner image view is hidden when neither
        // photo nor map is available.
        imagewrapper.setVisibility(View.VISIBLE);

        if (!imageUrl.equals("")) {

            // Set before the asynchronous load so the map button treats the photo as present while
            // it loads; the listener resets it if loading does not succeed.
            this.hasImg = true;
            ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Removing the photo child makes the map, if it survived setUpMap, the only
                    // child of the switcher.
                    viewSwitcher.removeViewAt(0);
                    hasImg = false;

                    // With coordinates the map is opened through the same path as a tap, so
                    // mapOpened and the map event are set; since hasImg is now false, a later tap
                    // cannot switch back.
                    if (!hasMap) {
                        mainImageView.setVisibility(View.GONE);
                    } else {
                        //show map immediately
                        buttonClickAction(findViewById(R.id.buttonMap));
                    }

                }

                // Nothing to do on success: hasImg is already true and the photo child is in
                // place.
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load is handled exactly like a failed one.
                    hasImg = false;
                    viewSwitcher.removeViewAt(0);
                    if (!hasMap) {
                        mainImageView.setVisibility(View.GONE);
                    } else {
                        buttonClickAction(findViewById(R.id.buttonMap));
                    }
                }
            });

        } else {

            // No image URL: hasImg stays false, so the map button opens the map but a second tap
            // leaves it open.
            hasImg = false;
            if (!hasMap) {
                mainImageView.setVisibility(View.GONE);
            } else {
                //show map immediately
                buttonClickAction(findViewById(R.id.buttonMap));
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reports the detail screen when the user returns from the dialer, browser, mail or
        // feedback activity, reading the name from item again rather than from viewName.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix,PEConfigReader.getModuleByString(featureName).getString("TitleDetails") + " - " + item.get(PEConfigReader.getModuleByString(featureName).getString("Name")).getAsString());
    }

    /**
     * Each of the four sections is shown only when its item field holds a non-empty value and is
     * otherwise set GONE; a section label is replaced only when its configured title is non-empty,
     * else the layout's default text stays.
     */
    private void fillTextElements() {

        // Directions need both the street and city keys; only key presence is checked, and the map
        // button is anchored to the right edge to take the freed place.
        if (!item.has(PEConfigReader.getModuleByString(featureName).getString("AddressStreet")) || !item.has(PEConfigReader.getModuleByString(featureName).getString("AddressCity"))) {
            buttonDirections.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonMap.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonMap.setLayoutParams(params);
        }


        String addressText = null;
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("Adresse"))) {
            addressText = item.get(PEConfigReader.getModuleByString(featureName).getString("Adresse")).getAsString();
        }


        // A null here covers a missing Adresse key, and "" covers an empty value; both hide the
        // whole address section.
        if (addressText != null && !addressText.equals("")) {
            if (PEConfigReader.getModuleByString(featureName).getString("AddressTitle")!= null && !PEConfigReader.getModuleByString(featureName).getString("AddressTitle").isEmpty()) {
                textAddressLabel.setText(PEConfigReader.getModuleByString(featureName).getString("AddressTitle"));
            }

            if (!addressText.isEmpty()) {
                textAddress.setText(Html.fromHtml(addressText));
            }

            // The map button is hidden when the coordinates are missing or empty. It
            // lives in the address section, so it disappears together with that section when no
            // address is given.
            if (!hasCoordinates()) {
                // Hidden when either coordinate is missing or empty, matching the case where
                // setUpMap removed the map child.
                buttonMap.setVisibility(View.GONE);
            }
        } else {
            addressSection.setVisibility(View.GONE);
        }

        String worktimeText = null;
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("Oeffnungszeiten"))) {
            worktimeText = item.get(PEConfigReader.getModuleByString(featureName).getString("Oeffnungszeiten")).getAsString();
        }


        // Opening hours decide the whole worktime section, and the homepage check below only runs
        // when that section is shown.
        if (worktimeText != null && !worktimeText.equals("")) {
            textWorktime.setText(Html.fromHtml(worktimeText));
            if (PEConfigReader.getModuleByString(featureName).getString("OpeningHoursTitle")!= null && !PEConfigReader.getModuleByString(featureName).getString("OpeningHoursTitle").isEmpty()) {
                textWorktimeLabel.setText(PEConfigReader.getModuleByString(featureName).getString("OpeningHoursTitle"));
            }

            String homepageText = null;
            if (item.has(PEConfigReader.getModuleByString(featureName).getString("Homepage"))) {
                homepageText = item.get(PEConfigReader.getModuleByString(featureName).getString("Homepage")).getAsString();
            }

            // An empty or missing Homepage hides the website button, so buttonClickAction only
            // reads that field when it is present.
            if (homepageText == null || homepageText.equals("")) {
                buttonWebsite.setVisibility(View.GONE);
            }

        } else {
            worktimeSection.setVisibility(View.GONE);
        }

        String marktleiterText = null;
        if (item.has(PEConfigReader.getModuleByString(featureName).getString("Marktleiter"))) {
            marktleiterText = item.get(PEConfigReader.getModuleByString(featureName).getString("Marktleiter")).getAsString();
        }


        // The Marktleiter value decides the administration section, which also holds the call and
        // mail buttons checked below.
        if (marktleiterText != null && !marktleiterText.equals("")) {
            textMarketAdministration.setText(Html.fromHtml(marktleiterText));
            if (PEConfigReader.getModuleByString(featureName).getString("ContactTitle")!= null && !PEConfigReader.getModuleByString(featureName).getString("ContactTitle").isEmpty()) {
                textMarketAdministrationLabel.setText(PEConfigReader.getModuleByString(featureName).getString("ContactTitle"));
            }

            String telefonText = null;
            if (item.has(PEConfigReader.getModuleByString(featureName).getString("Telefon"))) {
                telefonText = item.get(PEConfigReader.getModuleByString(featureName).getString("Telefon")).getAsString();
            }
            // Hidden when Telefon is missing or empty, which guards the unchecked read in the call
            // branch of buttonClickAction.
            if (telefonText == null || telefonText.equals("")) {
                buttonCall.setVisibility(View.GONE);
            }

            String emailText = null;
            if (item.has(PEConfigReader.getModuleByString(featureName).getString("EmailAddress"))) {
                emailText = item.get(PEConfigReader.getModuleByString(featureName).getString("EmailAddress")).getAsString();
            }

            // With the mail button gone, the call button is re-anchored to the right edge so the
            // row keeps no gap.
            if (emailText == null || emailText.equals("")) {
                buttonMail.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonCall.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                buttonCall.setLayoutParams(params);
            }

        } else {
            administrationSection.setVisibility(View.GONE);
        }

        String besonterheitenText = null;
        // An empty configured key for SpecialFeatures switches the section off before the item is
        // consulted.
        if (!PEConfigReader.getModuleByString(featureName).getString("SpecialFeatures").equals("") && item.has(PEConfigReader.getModuleByString(featureName).getString("SpecialFeatures"))) {
            besonterheitenText = item.get(PEConfigReader.getModuleByString(featureName).getString("SpecialFeatures")).getAsString();
        }

        if (besonterheitenText != null && !besonterheitenText.equals("")) {
            if (PEConfigReader.getModuleByString(featureName).getString("SpecialFeaturesTitle")!= null && !PEConfigReader.getModuleByString(featureName).getString("SpecialFeaturesTitle").isEmpty()) {
                textSpecialLabel.setText(PEConfigReader.getModuleByString(featureName).getString("SpecialFeaturesTitle"));
            }
            textSpecial.setText(Html.fromHtml(besonterheitenText));
        } else {
            specialSection.setVisibility(View.GONE);

        }

    }

    /**
     * Every cast must match the view type in the layout; a mismatch throws ClassCastException when
     * onCreate runs.
     */
    void assignPropertiesToLayoutElements() {

        this.addressSection = (RelativeLayout)findViewById(R.id.sectionAddress);
        this.worktimeSection = (RelativeLayout)findViewById(R.id.sectionWorktime);
        this.administrationSection = (RelativeLayout)findViewById(R.id.sectionAdministration);
        this.specialSection = (RelativeLayout)findViewById(R.id.sectionSpecial);

        this.viewSwitcher = (ViewSwitcher) findViewById(R.id.imageSwitcher);
        this.mainImageView = (ImageView) findViewById(R.id.imageView);
        this.buttonMap = (ImageButton) findViewById(R.id.buttonMap);
        this.buttonDirections = (ImageButton) findViewById(R.id.buttonDirections);
        this.buttonWebsite = (ImageButton) findViewById(R.id.buttonWebsite);
        this.buttonCall = (ImageButton) findViewById(R.id.buttonCall);
        this.buttonMail = (ImageButton) findViewById(R.id.buttonMail);
        this.textAddress = (TextView) findViewById(R.id.textAdresse);
        this.textAddressLabel = (TextView) findViewById(R.id.txtAdressLabel);
        this.textWorktime = (TextView) findViewById(R.id.textOeffnungszeiten);
        this.textWorktimeLabel = (TextView) findViewById(R.id.txtWorktimeLabel);
        this.textMarketAdministration = (TextView) findViewById(R.id.textMarktAdministration);
        this.textMarketAdministrationLabel = (TextView) findViewById(R.id.txtAdministrationLabel);
        this.textSpecial = (TextView) findViewById(R.id.textBesonterheiten);
        this.textSpecialLabel = (TextView) findViewById(R.id.txtSpecialsLabel);

    }

    /**
     * Reached from buttonClickAction, either by a tap or by the onCreate fallback, and only while
     * mapOpened is false.
     */
    public void showMap(View v) {

        GA.trackEvent(MLFGaIntStrings.Branches_Events_Map_Category, MLFGaIntStrings.Branches_Events_Map_Action, PEConfigReader.getModuleByString(featureName).getString("ShowMapTitle"));
        // Moves from the photo child to the map; when the photo child was removed, the map is the
        // only child and stays shown.
        this.viewSwitcher.showNext();
        this.mapOpened = true;
        //change icon if layed over image
        if (this.hasImg) {

            // Looked up by name at runtime; getIdentifier returns 0 when no drawable has that
            // name, and a 0 resource clears the background.
            int imgResId = getApplicationContext().getResources().getIdentifier("ic_content_picture", "drawable", getPackageName());
            buttonMap.setBackgroundResource(imgResId);
        }


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the event is sent on every menu opening, not
        // once per screen.
        GA.trackEvent(MLFGaIntStrings.Branches_Events_Menu_Category, MLFGaIntStrings.Branches_Events_Menu_Action, MLFGaIntStrings.Branches_Events_Menu_Label);

        String storeId = null;
        if (this.item.has(PEConfigReader.getModuleByString(this.featureName).getString("HonestlyStoreIdField"))) {
            storeId = this.item.get(PEConfigReader.getModuleByString(this.featureName).getString("HonestlyStoreIdField")).getAsString();
        }
        // The feedback entry appears only when HonestlyEnabled is true and the configured store id
        // field holds a non-empty value in this item.
        if (PEConfigReader.getModuleByString(this.featureName).getBool("HonestlyEnabled") && storeId != null && !(storeId.isEmpty())) {
            menu.findItem(R.id.action_feedback).setTitle(PEConfigReader.getModuleByString(this.featureName).getString("HonestlyTitle"));
            menu.findItem(R.id.action_feedback).setVisible(true);
        } else {
            menu.findItem(R.id.action_feedback).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.branches, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        // Every selection, feedback included, is passed on to super at the end of this method.
        if (menuitem.getItemId() == R.id.action_feedback) {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Feedback_ScreenSuffix, PEConfigReader.getModuleByString(this.featureName).getString("HonestlyTitle") + " - " + this.viewName);
            // These static GA fields are set to this detail screen's name and title before the
            // form opens.
            GA.screenName = PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix;
            GA.screenTitle = PEConfigReader.getModuleByString(this.featureName).getString("TitleDetails") + " - " + this.viewName;

            // Read without a has() check: this branch is reachable only when the menu item is
            // visible, which onPrepareOptionsMenu allows only with a non-empty store id.
            final String storeId = this.item.get(PEConfigReader.getModuleByString(this.featureName).getString("HonestlyStoreIdField")).getAsString();
            final Intent formIn = new Intent(this, HonestlyFormActivity.class);
            formIn.putExtra("StoreId", storeId);
            // The server URL is set before the form starts, using App.PortalUrl.
            FeedbackApi.setServerUrl(App.PortalUrl);
            startActivityForResult(formIn, HONESTLY_FORM_REQUEST);
        }


        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Dispatches on the id of the clicked view; any id not matched below does nothing.
     */
    public void buttonClickAction(View v) {

        if (v.getId() == R.id.buttonMap) {
            if (!this.mapOpened) {
                showMap(v);
            } else {
                // Without a photo, a second tap on the map button does nothing and the map stays
                // open.
                if (this.hasImg) {
                    GA.trackEvent(MLFGaIntStrings.Branches_Events_Photo_Map_Category, MLFGaIntStrings.Branches_Events_Photo_Map_Action, PEConfigReader.getModuleByString(featureName).getString("ShowMapTitle"));
                    this.viewSwitcher.showPrevious();
                    this.mapOpened = false;
                    // Icon lookup errors are printed and ignored; the switch back and mapOpened =
                    // false have already happened.
                    try {
                        Resources res = getApplicationContext().getResources();
                        buttonMap.setBackgroundResource(res.getIdentifier("ic_location_place", "drawable", getPackageName()));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } else if (v.getId() == R.id.buttonDirections) {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Directions_ScreenSuffix, PEConfigReader.getModuleByString(this.featureName).getString("StartNavigationTitle") + " - " + this.viewName);
            GA.screenName = PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix;
            GA.screenTitle = PEConfigReader.getModuleByString(this.featureName).getString("TitleDetails") + " - " + this.viewName;

            // Street and city are read without has() because fillTextElements hides this button
            // when either key is missing.
            String addressStreet = item.get(PEConfigReader.getModuleByString(this.featureName).getString("AddressStreet")).getAsString();
            String addressCity = item.get(PEConfigReader.getModuleByString(this.featureName).getString("AddressCity")).getAsString();
            // The query is street and city joined by a comma; street "S" and city "C" give
            // "geo:0,0?q=S,C".
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + addressStreet + "," + addressCity));
            startActivity(intent);
        } else if (v.getId() == R.id.buttonWebsite) {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Homepage_ScreenSuffix, PEConfigReader.getModuleByString(this.featureName).getString("OpenHomepageTitle") + " - " + this.viewName);
            GA.screenName = PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix;
            GA.screenTitle = PEConfigReader.getModuleByString(this.featureName).getString("TitleDetails") + " - " + this.viewName;

            // Only reachable with a non-empty Homepage, since fillTextElements hides the button
            // otherwise.
            String url = item.get(PEConfigReader.getModuleByString(this.featureName).getString("Homepage")).getAsString();
            // A bare domain such as "www.example.com" gets the http scheme, or no browser takes it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.contains("://") ? url : "http://" + url));
            startActivity(browserIntent);
        } else if (v.getId() == R.id.buttonCall) {

            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_CallPhone_ScreenSuffix, PEConfigReader.getModuleByString(this.featureName).getString("CallBranchTitle")+ " - " + this.viewName);
            GA.screenName = PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix;
            GA.screenTitle = PEConfigReader.getModuleByString(this.featureName).getString("TitleDetails") + " - " + this.viewName;

            String phoneNumber = item.get(PEConfigReader.getModuleByString(this.featureName).getString("Telefon")).getAsString();
            try {
                // ACTION_DIAL opens the dialer with the number filled in and places no call; if no
                // app handles it the exception is caught and the tap has no effect.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {

            }
        } else if (v.getId() == R.id.buttonMail) {
            GA.trackView(PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") , PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Email_ScreenSuffix, PEConfigReader.getModuleByString(this.featureName).getString("EmailTitle") + " - " + this.viewName);
            GA.screenName = PEConfigReader.getModuleByString(this.featureName).getString("TitleAnalytics") + MLFGaIntStrings.Branches_Details_ScreenSuffix;
            GA.screenTitle = PEConfigReader.getModuleByString(this.featureName).getString("TitleDetails") + " - " + this.viewName;

            String emailAddress = item.get(PEConfigReader.getModuleByString(this.featureName).getString("EmailAddress")).getAsString();
            String emailSubject = PEConfigReader.getModuleByString(this.featureName).getString("EmailSubject");
            // The subject placeholder is the configured Name key wrapped in braces; with key
            // "Title", subject "Visit {{Title}}" and item Title "Center" it becomes "Visit
            // Center".
            if (emailSubject.contains("{{" + PEConfigReader.getModuleByString(this.featureName).getString("Name") + "}}") && item.has(PEConfigReader.getModuleByString(this.featureName).getString("Name"))) {
                emailSubject = emailSubject.replace("{{" + PEConfigReader.getModuleByString(this.featureName).getString("Name") + "}}", item.get(PEConfigReader.getModuleByString(this.featureName).getString("Name")).getAsString());
            }

            String emailBody = PEConfigReader.getModuleByString(this.featureName).getString("EmailBody");
            // Each body placeholder is replaced only when the item has that field, so placeholders
            // for missing fields stay in the text verbatim.
            if (PEConfigReader.getModuleByString(this.featureName).getString("Marktleiter") != null && item.has(PEConfigReader.getModuleByString(this.featureName).getString("Marktleiter"))) {
                emailBody = emailBody.replace("{{" + PEConfigReader.getModuleByString(this.featureName).getString("Marktleiter") + "}}", item.get(PEConfigReader.getModuleByString(this.featureName).getString("Marktleiter")).getAsString());
            }
            if ((PEConfigReader.getModuleByString(this.featureName).getString("Name") != null) && item.has(PEConfigReader.getModuleByString(this.featureName).getString("Name"))) {
                emailBody = emailBody.replace("{{" + PEConfigReader.getModuleByString(this.featureName).getString("Name") + "}}", item.get(PEConfigReader.getModuleByString(this.featureName).getString("Name")).getAsString());
            }
            if ((PEConfigReader.getModuleByString(this.featureName).getString("Adresse") != null) && item.has(PEConfigReader.getModuleByString(this.featureName).getString("Adresse"))) {
                emailBody = emailBody.replace("{{" + PEConfigReader.getModuleByString(this.featureName).getString("Adresse") + "}}", item.get(PEConfigReader.getModuleByString(this.featureName).getString("Adresse")).getAsString());
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            // The body is passed as HTML-rendered text, so markup in EmailBody turns into
            // formatting rather than literal tags.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
            // The message/rfc822 type limits the chooser to apps that declare they send mail.
            email.setType("message/rfc822");
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser title comes from the App module's configuration, not from this feature's
            // module.
            startActivity(Intent.createChooser(email, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the feedback form request is handled; any other request code falls through without
        // effect.
        switch (requestCode) {
            case HONESTLY_FORM_REQUEST:
                // Leaving the form with Back gives no result data.
                if (data == null) break;
                switch(resultCode) {
                    case RESULT_OK:
                        final String OPENED_KEY = "opened";
                        Context context = getApplicationContext();
                        SharedPreferences sharedPrefs = context.getSharedPreferences("HONESTLY", MODE_PRIVATE);

                        // The "opened" flag in the HONESTLY preferences is written only once, on
                        // the first successful feedback; apply saves asynchronously.
                        final boolean opened = sharedPrefs.getBoolean(OPENED_KEY, false);
                        if (!opened) {
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean(OPENED_KEY, true);
                            editor.apply();
                        }

                        // The text shown comes from the form's FeedbackResponse extra.
                        Toast toast = Toast.makeText(this, data.getStringExtra("FeedbackResponse"), Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    default:
                        HonestlyFormActivity.HonestlyFormError    error       = (HonestlyFormActivity.HonestlyFormError)data.getSerializableExtra("FormError");
                        if (error != null) switch (error) {
                            default:
                                break;
                        }
                }
        }

    }


}
