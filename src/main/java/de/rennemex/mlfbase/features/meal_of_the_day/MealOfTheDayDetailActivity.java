/*
 * Shows one cached meal-of-the-day article and offers actions on it: share by email, add to
 * calendar, open its branch, and open a web page. onCreate picks the article by the ARTICLEGUID
 * extra from the first cached MealOfTheDay row for the CALLER_FEATURENAME extra. It sets
 * featureName and detailItem, which every menu handler and text builder reads afterwards, so
 * onCreate must run before them. The feature's config module names the JSON fields to read and
 * decides which menu items are visible. A ShoppingListChangeEvent makes the menu prepare itself
 * again on the UI thread.
 */
package de.rennemex.mlfbase.features.meal_of_the_day;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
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
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.bus.events.ShoppingListChangeEvent;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class MealOfTheDayDetailActivity extends BaseActivity {
    private ImageView mainImageView;
    private String featureName;
    private JsonObject detailItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mealoftheday_detail);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        //Set content
        TextView textTitle = (TextView) findViewById(R.id.textMaintitle);
        List<CacheModel> models = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.MealOfTheDay.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list();

        // If no cached row matches, get(0) throws and the screen cannot start.
        CacheModel model = models.get(0);
        JsonParser parser = new JsonParser();
        JsonArray allItems = parser.parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
        detailItem = JsonUtils.findItemByArticleGuid(allItems, getIntent().getStringExtra("ARTICLEGUID"));

        textTitle.setText(detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField")).getAsString());

        mainImageView = (ImageView) findViewById(R.id.imageView);

        TextView textContent = (TextView) findViewById(R.id.textView);
        // LinkMovementMethod makes the links in the HTML text set below respond to taps.
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        Pattern urlPattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
        Linkify.addLinks(textContent, urlPattern, "http://");
        // The detail HTML is built by processDetailText from the configured fields and then
        // rendered with Html.fromHtml.
        textContent.setText(Html.fromHtml(processDetailText()));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        String url = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(de.rennemex.mlfbase.types.Feature.MealOfTheDay, featureName, detailItem, getIntent().getStringExtra("ARTICLEGUID"));
        // An empty URL means there is no image for this article, so the image view is hidden
        // rather than left blank.
        if (!url.equals("")) {
            ImageLoader.getInstance().displayImage(url, mainImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // On a failed download the view is hidden so no empty image area remains.
                    mainImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {
            mainImageView.setVisibility(View.GONE);
        }

        // The screen-view title ends with the article's DateStartField value, so each day's entry
        // is tracked separately.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenDetailSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.MOTDScreenDetailTitleSuffix + " - " + detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());

    }

    @Override
    protected void onRestart() {
        // onRestart runs when the user comes back to a stopped activity, so the return is tracked
        // as a fresh screen view.
        super.onRestart();

        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenDetailSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.MOTDScreenDetailTitleSuffix + " - " + detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String webUrl = PEConfigReader.getModuleByString(featureName).getString("WebUrlField");
        String branchId = PEConfigReader.getModuleByString(featureName).getString("BranchIdField");

        // The web item appears only when WebEnabled is set and the WebUrlField config entry is
        // non-empty. The article's own value for that field is not checked here.
        if (PEConfigReader.getModuleByString(featureName).getBool("WebEnabled") && webUrl != null && !webUrl.equals("")) {
            menu.findItem(R.id.action_signup).setTitle(PEConfigReader.getModuleByString(featureName).getString("WebTitle"));
        } else {
            menu.findItem(R.id.action_signup).setVisible(false);
        }

        // The branch item needs three things: BranchEnabled, a non-empty BranchIdField config
        // entry, and an article that actually contains that field. The menu handler relies on the
        // last one when it reads the value.
        if (!PEConfigReader.getModuleByString(featureName).getBool("BranchEnabled") || branchId == null || branchId.equals("") || !detailItem.has(PEConfigReader.getModuleByString(featureName).getString("BranchIdField"))) {
            menu.findItem(R.id.action_market).setVisible(false);
        } else {
            menu.findItem(R.id.action_market).setTitle(PEConfigReader.getModuleByString(featureName).getString("BranchTitle"));
        }

        // Only the share item depends on MailEnabled; the calendar item is always left visible.
        if (!PEConfigReader.getModuleByString(featureName).getBool("MailEnabled")) {
            menu.findItem(R.id.action_share).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.meal_of_the_day, menu);
        // Only the share and calendar icons are recoloured; the other items are shown as text
        // titles.
        App.changeColorOfItem(menu.findItem(R.id.action_share));
        App.changeColorOfItem(menu.findItem(R.id.action_calendar));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenEmailSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.MOTDScreenDetailEmailSuffix + " - " + detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());

            String title = PEConfigReader.getModuleByString(featureName).getString("MailSubject");

            // Example: with MailSubject "Tip: {Title}" and DetailsTitleField "Title", the subject
            // becomes "Tip: " followed by the article's Title value. If the placeholder or the
            // field is missing, the subject stays unchanged.
            if (PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField") != null && title.contains("{" + PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField") + "}") && detailItem.has(PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField"))) {
                title = title.replace("{" + PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField") + "}", detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField")).getAsString());
            }

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            // The mail body is built from MailBody with placeholders filled in, then converted
            // from HTML to styled text.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(processMailContent()));
            // The message/rfc822 type is commonly used so that mostly mail apps appear in the
            // chooser.
            emailIntent.setType("message/rfc822");
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
            return true;
        }

        if (item.getItemId() == R.id.action_calendar) {
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenDetailEventsCalendarAction, detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());

            // The same listener serves both dialog buttons, and the button code in which tells
            // them apart.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Date dateStart = null;
                    Date dateEnd = null;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm");

                            // Both dates are parsed in one try block. If the start fails to parse,
                            // the end is never parsed, and both stay null.
                            try {
                                dateStart = sdf.parse(detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());
                                dateEnd = sdf.parse(detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateEndField")).getAsString());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            GA.trackEvent(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), MLFGaIntStrings.MOTDScreenDetailEventsCalendarAction, detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString() + MLFGaIntStrings.MOTDScreenDetailEventsCalendarActionCreateSuffix);
                            Intent intent = new Intent(Intent.ACTION_EDIT);

                            // Newer platforms open the calendar insert screen through the calendar
                            // events URI. Older ones fall back to a MIME type.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                intent.setData(Uri.parse("content://com.android.calendar/events"));
                            } else {
                                intent.setType("vnd.android.cursor.item/model");
                            }
                            // A date that could not be parsed is passed as 0 milliseconds.
                            intent.putExtra("beginTime", (dateStart != null ? dateStart.getTime() : 0));
                            intent.putExtra("allDay", false);
                            intent.putExtra("endTime", (dateEnd != null ? dateEnd.getTime() : 0));
                            String title = detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField")).getAsString();
                            intent.putExtra("title", title);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // The calendar insert is only started after the user confirms it in this dialog; the
            // negative button does nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("CalendarAddText")).setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("CalendarAddYes"), dialogClickListener).setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("CalendarAddNo"), dialogClickListener).setTitle(PEConfigReader.getModuleByString(featureName).getString("CalendarTitle")).show();
            return true;
        }

        if (item.getItemId() == R.id.action_market) {

            // The branch comes from the first cached Branches row named by BranchFeatureName. It
            // is matched by article number against the meal's BranchIdField value, and its
            // ArticleGuid is passed on. Nothing happens when no branch is cached or none matches.
            List<CacheModel> branchModels = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.Branches.name())).where(CacheModelDao.Properties.FeatureName.eq(PEConfigReader.getModuleByString(featureName).getString("BranchFeatureName"))).list();

            if (branchModels.isEmpty()) return true;
            CacheModel branchesModel = branchModels.get(0);
            if (branchesModel != null) {

                Intent intent = new Intent(this, BranchesDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("BranchFeatureName"));
                JsonParser parser = new JsonParser();
                JsonArray allBranchItems = parser.parse(branchesModel.getValue()).getAsJsonObject().get("articles").getAsJsonArray();
                // The meal's BranchIdField value is used as the article number to look up in the
                // branch list.
                JsonObject detailBranchItem = JsonUtils.findItemByArticleNumber(allBranchItems, detailItem.get(PEConfigReader.getModuleByString(featureName).getString("BranchIdField")).getAsString());
                if (detailBranchItem != null) {
                    intent.putExtra("ARTICLEGUID", detailBranchItem.getAsJsonObject().get("ArticleGuid").getAsString());
                    startActivity(intent);
                }
            }
            return true;
        }

        if (item.getItemId() == R.id.action_signup) {
            // The view is tracked before the browser opens, because startActivity moves the user
            // away from this screen.
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.MOTDScreenDetailHomepageSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.MOTDScreenDetailHomepageSuffix + " - " + detailItem.get(PEConfigReader.getModuleByString(featureName).getString("DateStartField")).getAsString());

            // The URL is read from the article's field named by WebUrlField. onPrepareOptionsMenu
            // checked only the config entry, not that this field is present.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailItem.get(PEConfigReader.getModuleByString(featureName).getString("WebUrlField")).getAsString()));
            startActivity(browserIntent);
            return true;
        }

        // Items not handled above, such as the home/up button, go to the base activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the DetailsTextFields values in config order with no separator; the result is parsed
     * as HTML. Fields that are absent or JSON null are skipped. Fields [Intro,
     * Price] give Intro followed directly by Price.
     */
    String processDetailText() {
        List<String> fields = PEConfigReader.getModuleByString(featureName).getStringList("DetailsTextFields");

        if (fields.size() == 0) {
            return "";
        } else if (fields.size() == 1) {
            return JsonUtils.getString(detailItem, fields.get(0));
        } else if (fields.size() > 1) {
            // The first field is read through JsonUtils.getString. Later fields are appended only
            // after the inline presence and null checks.
            String result = JsonUtils.getString(detailItem, fields.get(0));
            for (int i = 1; i < fields.size(); i++) {
                if (detailItem.has(fields.get(i)) && !detailItem.get(fields.get(i)).isJsonNull()) {
                    result += detailItem.get(fields.get(i)).getAsString();
                }
            }
            return result;
        }
        return "";
    }

    /**
     * Fills the configured MailBody template for the share mail. First, if the body contains the
     * whole MailSubject string, that string is replaced by the article value whose key is the
     * subject with all braces removed. For example, "{Title}" becomes key "Title". Then each
     * DetailsTextFields placeholder "{field}" is replaced by the article's value, or removed when
     * the field is absent or JSON null. So "Today: {Intro}" without Intro gives "Today: ".
     */
    String processMailContent() {
        List<String> fields = PEConfigReader.getModuleByString(featureName).getStringList("DetailsTextFields");
        String mailSubject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
        String mainstring = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        if (mainstring.contains(mailSubject)) {
            String titleJsonKey = mailSubject.replace("{", "").replace("}", "");
            mainstring = mainstring.replace(mailSubject, detailItem.get(titleJsonKey).getAsString());
        }

        for (String field : fields) {
            if (mainstring.contains("{" + field + "}")) {
                if (detailItem.has(field) && !detailItem.get(field).isJsonNull()) {
                    if (mainstring.contains("{" + field + "}")) {
                        mainstring = mainstring.replace("{" + field + "}", detailItem.get(field).getAsString());
                    }
                } else {
                    mainstring = mainstring.replace("{" + field + "}", "");
                }
            }
        }

        return mainstring;
    }

    @Subscribe
    public void updateBadge(ShoppingListChangeEvent event) {
        // An Otto handler runs on the thread that posted the event, so the menu invalidation is
        // moved onto the UI thread. Invalidating makes onPrepareOptionsMenu run again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }
}
