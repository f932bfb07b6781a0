/*
 * Shows one event taken from the cached Events JSON: onCreate loads the cache row whose type is
 * Events and whose name matches the CALLER_FEATURENAME extra, parses its "articles" array and
 * keeps the entry at SELECTEDINDEX. Nearly every label, JSON key and on/off switch comes from the
 * module config looked up by featureName, so onCreate must set featureName and detailItem before
 * any menu callback or helper runs. The action bar offers mail sharing, adding to the calendar,
 * opening a matching branch and opening a web link, each shown or hidden by config in
 * onPrepareOptionsMenu. processDetailText builds the visible body text and processMailContent the
 * mail text, both from configured fields, and views and actions are reported through GA.
 */
package de.rennemex.mlfbase.features.events;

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

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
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

public class EventsDetailActivity extends BaseActivity {

    /**
     * Fields
     */
    private ImageView mainImageView;
    /**
     * The selected article object, set once in onCreate and read by every later callback and by
     * both text helpers.
     */
    private JsonObject detailItem;
    /**
     * Name of the events module; it keys both the cache query and every PEConfigReader lookup in
     * this class.
     */
    protected String featureName;

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_detail);

        // Must be set before any config lookup below, since each one passes featureName.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        // Takes the first matching cache row; list().get(0) throws when nothing is cached for this
        // type and name, so the row must exist before this activity opens.
        CacheModel model = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.Events.name())).where(CacheModelDao.Properties.FeatureName.eq(featureName)).list().get(0);

        // The cached value is the raw JSON text; its "articles" array holds the events in the
        // order SELECTEDINDEX refers to.
        JsonObject rootObject = new JsonParser().parse(model.getValue()).getAsJsonObject();
        JsonArray rootArray = rootObject.get("articles").getAsJsonArray();

        // get the right dataset
        detailItem = rootArray.get(getIntent().getIntExtra("SELECTEDINDEX", 0)).getAsJsonObject();

        // Set title
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Main title text
        TextView textTitle = (TextView) findViewById(R.id.textMaintitle);
        // DetailsTitleField holds the JSON key whose value is shown as the title, so the item must
        // contain that key or get() returns null and getAsString throws.
        textTitle.setText(detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField"))).getAsString());

        // Kept in a field so the image loading listener can hide it on failure.
        mainImageView = (ImageView) findViewById(R.id.imageView);

        TextView textContent = (TextView) findViewById(R.id.textView);

        // modify text
        String detailText = processDetailText(detailItem);

        // For null or empty text nothing is set, leaving the TextView with its layout content.
        if (detailText != null && !detailText.isEmpty()) {
            // Makes links inside the rendered HTML react to taps.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(Html.fromHtml(detailText));
            // Build the link Pattern that we are going to search for
            Pattern pattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, pattern, "http://");
        }

        // get image and start download

        String imageUrl = PEImageUrlGenerator.getImageUrlsForModel(model).get(getIntent().getIntExtra("SELECTEDINDEX", 0));

        // The image URL list is indexed with the same SELECTEDINDEX as the articles, so both lists
        // must line up; an empty URL means there is no image and the view is hidden instead of
        // loaded.
        if (!imageUrl.equals("")) {
            // ImageLoader loads in the background; only the failure callback does anything.
            ImageLoader.getInstance().displayImage(imageUrl, mainImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Hiding the view on failure leaves no empty image area above the text.
                    mainImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            // Same hiding as on load failure, for items without an image.
            mainImageView.setVisibility(View.GONE);
        }

        // Track view
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.EventsScreenDetailSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.EventsScreenDetailTitleSuffix + " - " + detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DateStartField"))).getAsString());

    }

    /**
     * On restart
     */
    @Override
    protected void onRestart() {
        // Repeats the view tracking from onCreate so that returning to this screen counts as
        // another view; featureName and detailItem are still set from onCreate.
        super.onRestart();
        // Track view
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.EventsScreenDetailSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.EventsScreenDetailTitleSuffix + " - " + detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DateStartField"))).getAsString());

    }

    /**
     * On prepare optionsmenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // These two config values are JSON key names, not the URL or branch id themselves.
        String website = PEConfigReader.getModuleByString(featureName).getString("WebUrlField");
        String branch = PEConfigReader.getModuleByString(featureName).getString("BranchIdField");

        // The signup item stays visible only when the web option is enabled, WebUrlField names
        // a non-empty field and the item has it. Its title comes from config.
        if (PEConfigReader.getModuleByString(featureName).getBool("WebEnabled") && website != null && !(website.equals("")) && detailItem.has(website)) {
            menu.findItem(R.id.action_signup).setTitle(PEConfigReader.getModuleByString(featureName).getString("WebTitle"));
        } else {
            menu.findItem(R.id.action_signup).setVisible(false);
        }

        // Same rule as the signup item, but driven by BranchEnabled and BranchIdField, with the
        // title from BranchTitle.
        if (PEConfigReader.getModuleByString(featureName).getBool("BranchEnabled") && branch != null && !(branch.equals("")) && detailItem.has(PEConfigReader.getModuleByString(featureName).getString("BranchIdField"))) {
            menu.findItem(R.id.action_market).setTitle(PEConfigReader.getModuleByString(featureName).getString("BranchTitle"));
        } else {
            menu.findItem(R.id.action_market).setVisible(false);
        }

        // The share item is hidden unless MailEnabled is set; the calendar item has no condition
        // here and always stays visible.
        if (!PEConfigReader.getModuleByString(featureName).getBool("MailEnabled")) {
            menu.findItem(R.id.action_share).setVisible(false);
        }
        return true;
    }

    /**
     * Create menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.events, menu);
        // Only the share and calendar items pass through App.changeColorOfItem.
        App.changeColorOfItem(menu.findItem(R.id.action_share));
        App.changeColorOfItem(menu.findItem(R.id.action_calendar));
        return true;
    }

    /**
     * Action bar options listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_share) {

            // Track view
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.EventsScreenEmailSuffix,
                    PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.EventsScreenDetailEmailSuffix + " - " + detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DateStartField"))).getAsString());

            // MailSubject is a template; for example, with DetailsTitleField "Title" and
            // MailSubject "Event: {Title}", the subject becomes "Event: " followed by the item's
            // Title value.
            String subject = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
            String detailsTitleField = PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField");

            if (detailsTitleField != null && !detailsTitleField.equals("") && detailItem.has(detailsTitleField) && subject.contains("{" + detailsTitleField + "}")) {
                subject = subject.replace("{" + detailsTitleField + "}", detailItem.get(detailsTitleField).getAsString());
            } else {
                // When the title key is unset, missing from the item or absent from the template,
                // the subject is left empty rather than showing the raw template.
                subject = "";
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The mail body is HTML from processMailContent, converted to styled text for the
            // extra.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(processMailContent(detailItem)));

            //need this to prompts email client only
            email.setType("message/rfc822");
            // Starts the chosen mail app in a new task.
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The chooser title comes from the App module config, not from this events module.
            startActivity(Intent.createChooser(email,  PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));


            return true;
        }

        // Add to calendar
        if (item.getItemId() == R.id.action_calendar) {

            // Track action
			GA.trackEvent(
					PEConfigReader.getModuleByString(featureName).getString(
							"TitleAnalytics"),
					MLFGaIntStrings.EventsScreenDetailEventsCalendarAction,
					detailItem
							.get((PEConfigReader
									.getModuleByString(featureName)
									.getString("DateStartField"))).getAsString());

            // Runs when a dialog button is pressed; only the positive button builds and sends the
            // calendar intent.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            //Yes button clicked
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm");
                            // Both dates start null so that a failed parse can be detected when
                            // the intent extras are filled.
                            Date dateStart = null;
                            Date dateEnd = null;
                            // The pattern "dd.MM.yyyy kk:mm" expects hours from 1 to 24; because
                            // both parses share one try, a failure on the start date also skips
                            // the end date.
                            try {
                                dateStart = sdf.parse(detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DateStartField"))).getAsString());
                                dateEnd = sdf.parse(detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DateEndField"))).getAsString());
                            } catch (ParseException e) {
                                // A parse failure is only printed; the matching date stays null
                                // and is handled below.
                                e.printStackTrace();
                            }

                            // Track action

							GA.trackEvent(
									PEConfigReader.getModuleByString(
											featureName).getString(
											"TitleAnalytics"),
									MLFGaIntStrings.MOTDScreenDetailEventsCalendarAction,
									detailItem
											.get((PEConfigReader.getModuleByString(
													featureName)
													.getString("DateStartField")))
											.getAsString()
											+ MLFGaIntStrings.MOTDScreenDetailEventsCalendarActionCreateSuffix);

                            // ACTION_EDIT opens the calendar's event editor prefilled with the
                            // extras below instead of saving the event directly.
                            Intent intent = new Intent(
                                    Intent.ACTION_EDIT);

                            // From API 14 the calendar events content URI is the target; older
                            // devices get a MIME type instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

								intent.setData(Uri
										.parse("content://com.android.calendar/events"));
							} else {
								intent.setType("vnd.android.cursor.item/model");
							}


                            // An unparsed date is sent as 0 milliseconds since the epoch rather
                            // than skipping the extra.
                            intent.putExtra("beginTime", dateStart != null ? dateStart.getTime() : 0L);
                            intent.putExtra("allDay", false);
                            intent.putExtra("endTime", dateEnd != null ? dateEnd.getTime() : 0L);

                            // The event title uses the same DetailsTitleField key as the screen
                            // title.
                            String title = detailItem.get((PEConfigReader.getModuleByString(featureName).getString("DetailsTitleField"))).getAsString();
                            intent.putExtra("title", title);

                            // The intent is started from the application context, which is not an
                            // activity, so it needs FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Send it off to the Activity-Manager
                            EventsDetailActivity.this.getApplicationContext().startActivity(intent);

                            break;

                        // Pressing the negative button only closes the dialog.
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing.
                            break;
                    }
                }

            };

            // Message, button labels and title of the confirmation dialog all come from the module
            // config.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("CalendarAddText"))
                    .setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("CalendarAddYes"), dialogClickListener)
                    .setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("CalendarAddNo"), dialogClickListener)
                    .setTitle(PEConfigReader.getModuleByString(featureName).getString("CalendarTitle")).show();

            return true;
        }

        if (item.getItemId() == R.id.action_market) {
            // Looks up the Branches cache named by BranchFeatureName and takes its first row.
            // Nothing happens when that module is not cached yet or has no matching branch.
            List<CacheModel> branchesModels = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(Feature.Branches.name())).where(CacheModelDao.Properties.FeatureName.eq(PEConfigReader.getModuleByString(featureName).getString("BranchFeatureName"))).list();
            if (branchesModels.isEmpty()) return true;
            CacheModel branchesModel = branchesModels.get(0);
            // Parses the branches JSON and searches its articles for the one whose article number
            // equals the value under BranchIdField in this event.
            JsonObject branchesItem = new JsonParser().parse(branchesModel.getValue()).getAsJsonObject();
            JsonObject branch = JsonUtils.findItemByArticleNumber(branchesItem.get("articles").getAsJsonArray(), detailItem.get(PEConfigReader.getModuleByString(featureName).getString("BranchIdField")).getAsString());

            // A null result means no branch matched, and the tap then does nothing.
            if (branch != null) {
                Intent branchesIntent = new Intent(EventsDetailActivity.this, BranchesDetailActivity.class);
                branchesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // BranchesDetailActivity gets the branches module name and the ArticleGuid of the
                // matched branch.
                branchesIntent.putExtra("CALLER_FEATURENAME", PEConfigReader.getModuleByString(featureName).getString("BranchFeatureName"));
                String articleGuid = branch.get("ArticleGuid").getAsString();
                branchesIntent.putExtra("ARTICLEGUID", articleGuid);
                startActivity(branchesIntent);
            }

            return true;
        }

        if (item.getItemId() == R.id.action_signup) {

            // Track action
            GA.trackView(
                    PEConfigReader.getModuleByString(featureName).getString(
                            "TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString(
                            "TitleAnalytics")
                            + MLFGaIntStrings.EventsScreenDetailHomepageSuffix,
                    PEConfigReader.getModuleByString(featureName).getString(
                            "Title")
                            + MLFGaIntStrings.EventsScreenDetailHomepageSuffix
                            + " - "
                            + detailItem.get((PEConfigReader
                            .getModuleByString(featureName)
                            .getString("DateStartField"))).getAsString());


            // The value under WebUrlField is parsed as a URI and opened with ACTION_VIEW;
            // onPrepareOptionsMenu shows this item only when the item has that field.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailItem.get(PEConfigReader.getModuleByString(featureName).getString("WebUrlField")).getAsString()));
            startActivity(browserIntent);
            return true;
        }

        // Any other item, such as the Up button, is left to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Concatenates the configured detail text fields
     */
    String processDetailText(JsonObject item) {
        String result = "";

        // DetailsTextFields lists the JSON keys whose values are joined, in list order, with no
        // separator.
        List<String> fields = PEConfigReader.getModuleByString(featureName).getStringList("DetailsTextFields");

        // No configured fields gives empty text, which onCreate then skips.
        if (fields.size() == 0) {
            result = "";
        } else if (fields.size() == 1) {
            if (detailItem.has(fields.get(0))) {
                result = (detailItem.get(fields.get(0))).getAsString();
            } else {
                result = "";
            }
        } else if (fields.size() > 1) {
            // With several fields the first one is required: if the item lacks it the method
            // returns empty text even when later fields exist.
            if (detailItem.has(fields.get(0))) {
                result = (detailItem.get(fields.get(0))).getAsString();
            } else {
                result = "";
                return result;
            }
            // Later fields that are missing or JSON null are skipped; for example, fields [A, B,
            // C] with A = "x", B absent and C = "z" give "xz".
            for (int i = 1; i < fields.size(); i++) {
                if (detailItem.has(fields.get(i))) {

                    if (!detailItem.get(fields.get(i)).isJsonNull()) {
                        result = result + (detailItem.get(fields.get(i)).getAsString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mail body with placeholders replaced by the item's values
     */
    String processMailContent(JsonObject item) {
        // The same DetailsTextFields keys used for the screen text also act as placeholders in the
        // mail body.
        List<String> fields = PEConfigReader.getModuleByString(featureName).getStringList("DetailsTextFields");
        String mailSubjectField = PEConfigReader.getModuleByString(featureName).getString("MailSubject");
        String mainstring = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        // Here the whole MailSubject value is searched for in MailBody, and its key is that value
        // with every brace removed; for example, MailSubject "{Title}" and body "See {Title}" give
        // "See " plus the item's Title value.
        if (mainstring.contains(mailSubjectField)) {
            mainstring = mainstring.replace(mailSubjectField, detailItem.get((mailSubjectField.replace("{", "").replace("}", ""))).getAsString());
        }

        // Placeholders are replaced in list order; each one occurrence set is swapped in a single
        // replace call.
        for (String field : fields) {

            if (mainstring.contains("{" + field + "}")) {
                if (detailItem.has(field) && !detailItem.get(field).isJsonNull()) {
                    if (mainstring.contains("{" + field + "}")) {
                        mainstring = mainstring.replace("{" + field + "}", detailItem.get(field).getAsString());
                    }
                } else {
                    // A missing or JSON null field removes its placeholder; for example, "{Date}
                    // at {Place}" with Date = "x" and no Place gives "x at ".
                    mainstring = mainstring.replace("{" + field + "}", "");
                }
            }
        }
        // Placeholders whose keys are not in DetailsTextFields stay in the text unchanged.
        return mainstring;
    }
}
