/*
 * Builds and runs a feedback form from a FeedbackStore: its sections and typed properties become
 * inflated rows whose listeners write answers back into the properties and re-check whether
 * sending is allowed. Store rules can reveal properties or make them required, depending on
 * answers, and visibility is recomputed from the store's hidden-id set. Sending turns customer,
 * rating answers, main section and timestamps into JSON on a worker thread, and the outcome
 * returns to the UI through a Handler. The fields store, rootView, attachedImage, imageUri and
 * declaredDate tie these steps together, so rootView must be inflated and the form built before
 * rules, validation, restore or send touch any property view. State leaves through saveState and
 * returns either in onCreateView or in restoreState.
 */
package de.rennotia.android.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.rennotia.android.sdk.FeedbackProperty.PropertyKey;
import de.rennotia.android.sdk.FeedbackSection.SectionType;
import de.rennotia.android.sdk.OperatorRule.RuleOperator;
import de.rennotia.android.sdk.RuleEffect.EffectType;

/**
 * The host activity must be a HonestlyFormActivity, because onCreate, onCreateView and both build
 * methods cast getActivity() to it and then call its store, state and result methods.
 */
public class StoreFragment extends Fragment {

    /**
     * These codes route onActivityResult. Restoring state passes REQUEST_CAMERA to replay a camera
     * result.
     */
    final static int REQUEST_CAMERA = 100;
    /**
     * A gallery result reads the picked content URI from data.getData(), so that branch needs a
     * non-null Intent.
     */
    final static int REQUEST_GALLERY = 101;
    /**
     * A date result replaces declaredDate with the "declaredDate" extra of the returned Intent.
     */
    final static int REQUEST_DATE = 102;
    /**
     * Re-read from getActivity() in onCreate, onCreateView and both build methods, so it follows
     * the fragment's current host after a re-attach.
     */
    protected HonestlyFormActivity activity;
    /**
     * Set only by onCreateView. Every findViewById in this class goes through it, so any method
     * that touches the form throws a NullPointerException if it runs before the view exists.
     */
    protected View rootView;

    /**
     * Points at a pending camera capture file. The camera and gallery branches of onActivityResult
     * delete that file and reset this field to null once an image has been decoded.
     */
    protected Uri imageUri;
    /**
     * The form's model: its sections and properties are both the source for the built rows and the
     * place where listeners store answers that validation and sending read.
     */
    protected FeedbackStore store;
    /**
     * The image sent along with the feedback; null means no attachment. It is saved as a
     * parcelable and restored before any pending camera file is tried.
     */
    protected Bitmap attachedImage;
    /**
     * Starts as the fragment's creation time and is replaced by a date-picker result or by
     * restored state. putTimestamps formats it, so it must be non-null when feedback is sent.
     */
    protected Date declaredDate;

    /**
     * Rendezvous flag between beginBuild and the build step of onCreateView: the first of the two
     * to run only sets it, and the second one builds the form. Both read and write it while
     * holding this fragment's monitor.
     */
    protected boolean busy = false;
    /**
     * Assigned by sendFeedbackAsync and dismissed by the handler when the send finishes, whether
     * it succeeded or failed.
     */
    protected ProgressDialog progressDialog;

    /**
     * Picks the store: when the arguments carry a "Data" URI, a fresh FeedbackStore gets its id
     * from the second path segment, otherwise the host's store is shared. getArguments() must be
     * non-null, and the URI needs at least two path segments. For example, a path "/store/42"
     * gives the segments [store, 42] and the id "42".
     */
    public void onCreate(Bundle savedState) {
        super.onCreate (savedState);
        activity = (HonestlyFormActivity) getActivity();
        // Default declared time; restore, or a date result, may replace it later.
        declaredDate = new Date();

        if(getArguments().containsKey("Data")) {
            Uri dataUri = Uri.parse(getArguments().getString("Data"));
            List<String> pathSegments = dataUri.getPathSegments();
            store = new FeedbackStore(getActivity().getApplicationContext());
            store.setId(pathSegments.get(1));
        } else {
            // Sharing the host's instance means answers entered here are visible to the activity
            // without copying.
            store = ((HonestlyFormActivity)getActivity()).getFeedbackStore ();
        }
    }

    /**
     * Replaces the model. Rows built earlier stay bound to the old store's properties until the
     * form is built again.
     */
    final void setStore (FeedbackStore store) {
        this.store = store;
    }

    /**
     * Second half of the build rendezvous with onCreateView. If the view side already set busy,
     * the form is built now with a fade animation; otherwise only the flag is set, and
     * onCreateView builds without animation when it reaches its own synchronized block.
     */
    final synchronized void beginBuild () {
        if (busy)
            buildForm(false, true);
        else
            busy = true;
    }

    /**
     * Inflates the layout, wires the legal link, then takes one of two paths: when the host holds
     * saved state whose store is valid and complete, the form is rebuilt at once and every widget
     * is refilled from the properties; otherwise a loading message shows and the build waits for
     * the rendezvous with beginBuild.
     */
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        // Inflated with no parent, so the returned view takes no layout parameters from the
        // container.
        rootView = inflater.inflate (R.layout.hy__store, null);

        activity = (HonestlyFormActivity)getActivity();

        View textView = rootView.findViewById(R.id.hy__store_legal_details_tv);
        // Opens the terms of use in a full-screen web activity. The URL is the API base URL plus
        // "/termsofuse?" and the two query-parameter strings from FeedbackApi joined by "&".
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HonestlyWebFullActivity.class);
                intent.putExtra ("URL", FeedbackApi.getBaseUrl(activity) + "/termsofuse?" + FeedbackApi.getLeadingQueryParameter() + "&" + FeedbackApi.getTrailingQueryParameter());
                intent.putExtra ("TITLE", getResources().getString(R.string.hy__store_legal_details));
                startActivity (intent); 
            }
        });


        // Saved state comes from the host activity, not from the savedState argument, so it
        // survives as long as the activity holds it.
        Bundle savedCurrentFeedback =  null;
        if (activity != null)
            savedCurrentFeedback = activity.getStoreState ();
        // Without saved state runBuild stays false, and the restore path below is still skipped
        // because it also needs the state to be non-null.
        boolean runBuild = (savedCurrentFeedback != null);

        if (savedCurrentFeedback != null) {
            FeedbackStore fs = (FeedbackStore)savedCurrentFeedback.getSerializable ("StoreState");
            // The saved store only chooses the path. For example, a saved store with valid true
            // and isComplete() true gives runBuild false and leads to the direct rebuild, while an
            // incomplete one leads to the loading path. The form itself is built from the store
            // field.
            runBuild = !(fs != null && fs.valid && fs.isComplete ());
        } 

        if (savedCurrentFeedback != null && !runBuild) {
            // appStatePresent true skips adding the overall and standard sections, because a
            // restored store is expected to contain them already, and animate false avoids a fade
            // during restore.
            buildForm(true, false);
            if (savedCurrentFeedback != null) {
                Logger2.log("Restoring State", "");
                // A parceled bitmap wins. Otherwise a pending camera file is decoded by replaying
                // the camera result with REQUEST_CAMERA and null data. That branch never reads data,
                // then deletes the file and clears imageUri.
                if(this.attachedImage == null) {
                    Log.e("StoreFragment", "1");
                    this.attachedImage = savedCurrentFeedback.getParcelable("attachedImage");
                    if(this.attachedImage != null) {
                          showAttachedImage(this.attachedImage);
                          Log.e("StoreFragment", "2");
                    } else if (savedCurrentFeedback.getString("imageFilePath") != null) {
                            this.imageUri = Uri.parse(savedCurrentFeedback.getString("imageFilePath"));
                            onActivityResult(REQUEST_CAMERA, Activity.RESULT_OK, null);
                           
                    }
                }
                ((TextView) rootView.findViewById(R.id.hy__store_ll_personal_email)).setText(savedCurrentFeedback.getString("email"));
                // Gives back the declared time chosen before the state was saved.
                this.declaredDate = (Date) savedCurrentFeedback.getSerializable("declaredTimestamp");
                // buildForm has just given each built property its view. Properties of an unknown
                // type get no view, and reaching one here with getView() null would throw.
                Iterator<FeedbackSection> i = store.getSections ().iterator ();
                while (i.hasNext ()) {
                    Iterator<FeedbackProperty> fit = i.next ().getProperties ().iterator ();
                    while (fit.hasNext ()) {
                        FeedbackProperty cp = fit.next ();
                        View view = cp.getView ();
                        if(cp.getType().equals("5_stars")) {
                            if(cp.getValue () != null) {
                                // The stored value must be a decimal integer string, or parseInt
                                // throws. Zero leaves the bar untouched.
                                int rating = Integer.parseInt(cp.getValue ());
                                if(rating > 0) {
                                    RatingBar r = (RatingBar) view.findViewById(R.id.hy__rating_property_view_star);
                                    r.setRating(rating);
                                }
                            }
                        } else if(cp.getType().equals("single_select")) {
                            // Scans the options for the one whose id matches the selected option;
                            // the last match wins and -1 stays when nothing matches.
                            // getSelectedOption() must be non-null here.
                            int selected = -1;
                            for(int i2 = 0; i2 < cp.getOptions().size(); i2++) {
                                if(cp.getOptions().get(i2).getId() == cp.getSelectedOption().getId()) {
                                    selected = i2;
                                }
                            }
                            Spinner s = (Spinner) view.findViewById(R.id.hy__rating_property_view_spinner);
                            s.setSelection(selected);
                        } else if(cp.getType().equals("multiple_select")) {
                            // The multi-select row is refilled by RestoreSelectionTask 500 ms
                            // later on a Handler of the calling thread, that is, after this method
                            // has returned the view.
                            Handler handler = new Handler();
                            handler.postDelayed(new RestoreSelectionTask(this, cp, view), 500);
                        } else if(cp.getType().equals("multiline_textfield")) {
                            EditText editText = (EditText) view.findViewById(R.id.hy__rating_property_view_multi);
                            editText.setText(cp.getValue());
                        } else if(cp.getType().equals("textfield")) {
                            EditText editText = (EditText) view.findViewById(R.id.hy__rating_property_view_line);
                            editText.setText(cp.getValue());
                        }
                    }
                }
            }
        } else {
            // Shows the loading text with a spinning progress bar and hides the form until the
            // build completes.
            showMessage(getResources().getText(R.string.hy__store_loading_message), true);
            // Checks the store as it is now, so the send button starts out disabled or enabled
            // before any row exists.
            updateSendButton ();

            // Build rendezvous with beginBuild: if beginBuild ran first, the form is built here
            // without animation; otherwise busy is set and beginBuild builds the form later.
            synchronized (this) {
                if (busy)
                    buildForm(false, false);
                else
                    busy = true;
            }

            // The reply-email block is shown only while no NOTIFICATION_ID is stored; the lookup
            // defaults to an empty string, so a missing key also shows it.
            SharedPreferences userdetails = activity.getSharedPreferences("de.rennotia.android.sdk.shared_preferences", Context.MODE_PRIVATE);
            String status = userdetails.getString("NOTIFICATION_ID","");
            if(status.equals("")) {
                rootView.findViewById(R.id.hy__store_reply_email_layout).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.hy__store_reply_email_layout).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Builds the whole form into rootView: it adds the preliminary sections, wires the image
     * buttons, adds the header, makes one row per property of a known type, hides rows and
     * sections listed as hidden, wires send and email, then swaps the loading message for the
     * form. appStatePresent skips adding sections, and animate fades the swap.
     */
    private void buildForm (boolean appStatePresent, boolean animate) {
            activity = (HonestlyFormActivity)getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();

            FeedbackSection preliminarySection = null;

            // The overall and standard sections share one preliminary section. For example, a
            // store that has neither gets a single new section filled by both helpers, titled with
            // the overall header, typed MAIN and appended after the existing sections.
            if (!store.hasOverallSection() && !appStatePresent) {
                preliminarySection = new FeedbackSection();
                FeedbackStore.addOverallSection(store, preliminarySection, activity.getApplicationContext());
            } 

            if (!store.hasStandardSection() && !appStatePresent) {
                if (preliminarySection == null) {
                    preliminarySection = new FeedbackSection();
                }
                FeedbackStore.addStandardSection (store, preliminarySection, activity.getApplicationContext());
            }

            // Added to the store only after both helpers have filled it, so the loop below
            // iterates it as the last section.
            if (preliminarySection != null && !appStatePresent) {
                preliminarySection.setTitle (activity.getApplicationContext().getString(R.string.hy__main_overall_sec_header));
                preliminarySection.setType(SectionType.MAIN);
                store.getSections ().add(preliminarySection);
            }

            // The camera, gallery and reset listeners all receive this fragment, through which
            // they reach the shared image state.
            OnClickListener imageListener = new CameraClickListener(this, activity);
            ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.hy__open_camera_button);
            cameraButton.setOnClickListener(imageListener);
            
            imageListener = new GalleryClickListener(this);
            ImageButton galleryButton = (ImageButton) rootView.findViewById(R.id.hy__open_gallery_button);
            galleryButton.setOnClickListener(imageListener);
            
            imageListener = new ResetImageClickListener (this);
            Button resetButton = (Button)rootView.findViewById(R.id.hy__attached_image_reset_button);
            resetButton.setOnClickListener(imageListener);

            // Final local copy of the store used for the header text and image.
            final FeedbackStore currentFeedbackStore = store;
            View headerView = activity.getLayoutInflater().inflate (R.layout.hy__store_list_header_stretched_image,
                    null);

            // determine welcomeMessage
            String welcomeMessageText;
            TextView intro = (TextView)headerView.findViewById(R.id.hy__store_text_welcomemessage);
            // An empty or null welcome message falls back to the standard text formatted with the
            // store's name.
            if (!TextUtils.isEmpty(currentFeedbackStore.getWelcomeMessage())) {
                welcomeMessageText = currentFeedbackStore.getWelcomeMessage();
                intro.setText(welcomeMessageText);
            } else {
                welcomeMessageText = String.format(getString(R.string.hy__store_standard_welcome_text), currentFeedbackStore.getName());
                intro.setText(welcomeMessageText);
            }

            // set image
            ImageView image = (ImageView)headerView.findViewById(R.id.hy__image_image);
            ProgressBar pb = (ProgressBar)headerView.findViewById(R.id.hy__image_progressbar);
            // The header image loader runs when the store has a non-empty image URL or a non-empty
            // welcome message. Only when both are empty is the progress bar hidden without a load.
            if((currentFeedbackStore.getImageUrl() != null && !currentFeedbackStore.getImageUrl().equals("")) ||
                    (currentFeedbackStore.getWelcomeMessage() != null && !currentFeedbackStore.getWelcomeMessage().equals("")))
                ImageLoader2.load (activity, image, pb, currentFeedbackStore.getImageUrl(), null, true);
            else
                pb.setVisibility(View.GONE);

            // Each call adds one more header view; nothing here empties the container first.
            FrameLayout headerContainer = (FrameLayout) rootView.findViewById(R.id.hy__header_view);
            headerContainer.addView(headerView);
           
            // creating the whole form
            LinearLayout formLayout = (LinearLayout) rootView.findViewById (R.id.hy__store_ll_formular);

            // Ids of properties that start hidden; applyRules later removes ids from the set it
            // gets from the store to reveal properties.
            Set<Integer> hiddenProperties = store.getHiddenPropertyIds();

            FeedbackSection currentSection;
            Iterator<FeedbackSection> fsi = store.getSections().iterator();
            /*
             * Iterating all sections
             */
            while (fsi.hasNext()) {
               
                currentSection = fsi.next();

                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.hy__rating_section, null);
                
                // The section keeps its view so setHidden can collapse or reveal it later.
                currentSection.setView(ll);

                TextView sectionText = (TextView) ll.findViewById(R.id.hy__rating_section_name);
                sectionText.setTextColor(store.getTextColor());
                // The section title must be non-null; an empty title hides the heading instead of
                // showing blank text.
                if(currentSection.getTitle().equals("")) {
                    sectionText.setVisibility(View.GONE);
                }else{
                    sectionText.setText(currentSection.getTitle());
                }

                LinearLayout ll2 = (LinearLayout) ll.findViewById(R.id.hy__rating_section_property_list);

                /*
                 * Iterating all properties
                 */

                FeedbackProperty currentProperty;
                Iterator<FeedbackProperty> fpi = currentSection.getProperties().iterator();
                // sectionVisible turns true once any row in this section is not hidden, and
                // firstView marks the first row that gets built.
                boolean sectionVisible = false;
                boolean firstView = true;
                while (fpi.hasNext()) {
                    RelativeLayout rl = null;
                    
                    currentProperty = fpi.next();

                    String label = currentProperty.getLabel();
                    // Required fields get a trailing star; for example, the label "Name" becomes
                    // "Name *".
                    if(currentProperty.isRequired()) {
                        label = label + " *";
                    }

                    // free text line
                    if(currentProperty.getType().equals("textfield")) {
                        // The label view id is saved on the property because applyRules later
                        // finds the label through it to add or drop the star.
                        rl = (RelativeLayout) inflater.inflate (R.layout.hy__property_textfield, null);
                        currentProperty.setTextViewId(R.id.hy__rating_property_textview_line);
                        currentProperty.setView (rl);
                        TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                        textTv.setText(label);
                        EditText editText = (EditText) rl.findViewById (R.id.hy__rating_property_view_line);
                        // The tag ties the edit field to its property; RatingTextWatcher reads it
                        // to store each edit as the property's value.
                        editText.setTag (currentProperty);
                        editText.addTextChangedListener(new RatingTextWatcher (editText));
                    } else if(currentProperty.getType().equals("multiline_textfield")) { // free text

                        // The multiline row uses its own label and edit ids. putMainSection and
                        // the restore paths look up the multiline edit id to read or set the
                        // comment text.
                        rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_multiline_text, null);
                        currentProperty.setTextViewId(R.id.hy__rating_property_textview_multi);
                        currentProperty.setView(rl);
                        TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                        textTv.setText(label);
                        EditText editText = (EditText) rl.findViewById (R.id.hy__rating_property_view_multi);
                        editText.setTag (currentProperty);
                        editText.addTextChangedListener(new RatingTextWatcher (editText));

                    } else if(currentProperty.getType().equals("single_select")) { // singleselect

                        rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_singleselect, null);
                        currentProperty.setView(rl);
                        currentProperty.setTextViewId(R.id.hy__rating_property_textview_spinner);
                        TextView textTv = (TextView) rl.findViewById(currentProperty.getTextViewId());
                        textTv.setText(label);

                        // The labels are collected in option order, so spinner position i matches
                        // option i, which SingleSelectListener relies on to map a selection back
                        // to its option.
                        List<String> spinnerData = new ArrayList<String>();

                        Iterator<PropertyOption> optit = currentProperty.getOptions().iterator();
                        while(optit.hasNext()) {
                            spinnerData.add(optit.next().getLabel());
                        }

                        Spinner spinner = (Spinner) rl.findViewById(R.id.hy__rating_property_view_spinner);

                        spinner.setPrompt(label);

                        ArrayAdapter<String> adapter;
                        // API 14 and later use the SDK's multi-line item layout for the closed
                        // spinner; older versions use the platform's simple item layout.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                             adapter = new ArrayAdapter<String>(activity, R.layout.hy__spinner_multi_line, android.R.id.text1, spinnerData);
                        } else {
                             adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, android.R.id.text1, spinnerData);
                        }
                        adapter.setDropDownViewResource(R.layout.hy__spinner_text_item_multiple_lines);
                        spinner.setAdapter(adapter);

                        spinner.setOnItemSelectedListener(new SingleSelectListener(this, spinner, spinnerData, currentProperty));

                    } else if(currentProperty.getType().equals("multiple_select")) { // multiselect

                        rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_multiselect, null);
                        currentProperty.setView(rl);

                        currentProperty.setTextViewId(R.id.hy__rating_property_textview_multi_spinner);
                        // Makes sure a list exists, because putRatingProperties, applyRules and
                        // validation call size() and contains() on it without a null check.
                        if(currentProperty.getSelectedOptions() == null) {
                            currentProperty.setSelectedOptions(new ArrayList<PropertyOption>());

                        }
                        TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                        textTv.setText(label);

                        List<String> spinnerData = new ArrayList<String>();
                        Iterator<PropertyOption> optit = currentProperty.getOptions().iterator();
                        while(optit.hasNext()) {
                            spinnerData.add(optit.next().getLabel());
                        }
                        MultiSpinner multiSpinner = (MultiSpinner) rl.findViewById(R.id.hy__rating_property_view_multi_spinner);
                        // The labels, the "---" text and a callback bound to the property are
                        // handed to MultiSpinner, which reports choices back through
                        // MultiSelectCallback.
                        multiSpinner.setItems(spinnerData, "---", new MultiSelectCallback (this, currentProperty));

                    } else if (currentProperty.getType().equals("5_stars")) { // 5stars
                        // The star row keeps its property in the tag so RatingChangeListener can
                        // store the chosen rating.
                        rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_5star, null);
                        currentProperty.setView(rl);
                        currentProperty.setTextViewId(R.id.hy__rating_property_textview_5star);

                        RatingBar rb = (RatingBar) rl.findViewById(R.id.hy__rating_property_view_star);
                        rb.setTag (currentProperty);
                        rb.setOnRatingBarChangeListener(new RatingChangeListener (this));
                        TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                        textTv.setText(label);
                    }

                    // rl stays null for any type not handled above; such properties get no row and
                    // no view.
                    if (rl != null) {
                        
                        // The divider of the first built row in each section is hidden so the list
                        // does not begin with a separator line.
                        if (firstView) {
                            firstView = false;
                            View v = rl.findViewById(R.id.hy__property_divider);
                            v.setVisibility(View.GONE);
                        }

                        // Hidden rows collapse without animation; any row not in the set makes the
                        // section count as visible.
                        if (hiddenProperties.contains(currentProperty.getId()))
                            currentProperty.setHidden(true, false);
                        else
                            sectionVisible = true;

                        ll2.addView(rl);
                    }
                }

                // A section with no built rows, or with every row hidden, is collapsed. For
                // example, two properties whose ids are both in the hidden set leave
                // sectionVisible false.
                if (!sectionVisible)
                    currentSection.setHidden(true, false);

                formLayout.addView(ll);
            }

            // SendClickListener gets this fragment, through which a click can reach sending.
            Button sendButton = (Button) rootView.findViewById(R.id.hy__store_sendfeedback);
            OnClickListener listener = new SendClickListener (this);
            sendButton.setOnClickListener(listener);

            // The email field is filled in from the last address stored by putCustomer; the
            // default is an empty string.
            SharedPreferences sharedPref = activity.getSharedPreferences("de.rennotia.android.sdk.shared_preferences", Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "");
            EditText emailEditText = ((EditText) rootView.findViewById(R.id.hy__store_ll_personal_email));
            emailEditText.setText(email);
            // Added after setText, so the prefill does not fire the watcher. The field has no tag,
            // so edits only trigger updateSendButton.
            emailEditText.addTextChangedListener(new RatingTextWatcher(emailEditText));

            // The further-information block disappears only when both the image attachment and the
            // further info are hidden; with only the image hidden, just the attach row goes.
            boolean fiHidden = store.isAttachImageHidden() &&
                store.isFurtherInfoHidden();
            if (fiHidden) {
                LinearLayout ll = (LinearLayout)rootView.findViewById (R.id.hy__further_information_layout);
                ll.setVisibility (View.GONE);
            } else {
                TextView tv = (TextView)rootView.findViewById (R.id.hy__store_further_section_textview);
                tv.setTextColor (store.getTextColor ());
                if (store.isAttachImageHidden()) {
                    RelativeLayout rl = (RelativeLayout) rootView.findViewById (R.id.hy__attach_image_layout);
                    rl.setVisibility(View.GONE);
                }
            }

            // Runs once every row and listener exists, so it checks the fully built form.
            updateSendButton ();

            // Same swap as showForm: the form becomes visible and the loading message is hidden,
            // each faded only when animate is true.
            Animation fadein = AnimationUtils.loadAnimation (activity, 
                    android.R.anim.fade_in);
            Animation fadeout = AnimationUtils.loadAnimation (activity, 
                    android.R.anim.fade_out);

            View v = rootView.findViewById (R.id.hy__rating_form_layout);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                if (animate)
                    v.startAnimation (fadein);
            }

            v = rootView.findViewById (R.id.hy__store_message_layout);
            if (v != null) {
                v.setVisibility (View.GONE);
                if (animate)
                    v.startAnimation (fadeout);
            }
    }
    final static class ViewHolder {
        ArrayList<ImageView> imageViews;
        FeedbackProperty property;
        int index;
        View view;
    }

    /**
     * Variant of buildForm with the same sections, rows and hiding. It differs in that it adds no
     * watcher to the email field, does not call updateSendButton and leaves the form/message
     * visibility unchanged, so a caller must handle those.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void buildFormCompat (boolean appStatePresent, boolean animate) {
        activity = (HonestlyFormActivity)getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        FeedbackSection preliminarySection = null;

        // The same shared preliminary section logic as buildForm: both helpers fill one MAIN
        // section that is appended last.
        if(!store.hasOverallSection() && !appStatePresent) {
            preliminarySection = new FeedbackSection();
            FeedbackStore.addOverallSection(store, preliminarySection, activity.getApplicationContext());
        } 

        if(!store.hasStandardSection() && !appStatePresent) {
            if (preliminarySection == null) {
                preliminarySection = new FeedbackSection();
            }
            FeedbackStore.addStandardSection (store, preliminarySection, activity.getApplicationContext());
        }


        if (preliminarySection != null && !appStatePresent) {
            preliminarySection.setTitle (activity.getApplicationContext().getString(R.string.hy__main_overall_sec_header));
            preliminarySection.setType(SectionType.MAIN);
            store.getSections ().add(preliminarySection);
        }

        OnClickListener imageListener = new CameraClickListener(this, activity);
        ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.hy__open_camera_button);
        cameraButton.setOnClickListener(imageListener);
        
        imageListener = new GalleryClickListener(this);
        ImageButton galleryButton = (ImageButton) rootView.findViewById(R.id.hy__open_gallery_button);
        galleryButton.setOnClickListener(imageListener);
        
        imageListener = new ResetImageClickListener (this);
        Button resetButton = (Button)rootView.findViewById(R.id.hy__attached_image_reset_button);
        resetButton.setOnClickListener(imageListener);

      
        final FeedbackStore currentFeedbackStore = store;
        View headerView = activity.getLayoutInflater ().inflate (
                R.layout.hy__store_list_header_stretched_image, null);

        // determine welcomeMessage
        String welcomeMessageText;
        TextView intro = (TextView)headerView.findViewById(R.id.hy__store_text_welcomemessage);
        if (!TextUtils.isEmpty(currentFeedbackStore.getWelcomeMessage())) {
            welcomeMessageText = currentFeedbackStore.getWelcomeMessage();
            intro.setText(welcomeMessageText);
        } else {
            welcomeMessageText = String.format(getString(R.string.hy__store_standard_welcome_text), currentFeedbackStore.getName());
            intro.setText(welcomeMessageText);
        }

        // set image
        ImageView image = (ImageView)headerView.findViewById(R.id.hy__image_image);
        ProgressBar pb = (ProgressBar)headerView.findViewById(R.id.hy__image_progressbar);
        if((currentFeedbackStore.getImageUrl() != null && !currentFeedbackStore.getImageUrl().equals("")) ||
                (currentFeedbackStore.getWelcomeMessage() != null && !currentFeedbackStore.getWelcomeMessage().equals("")))
            ImageLoader2.load (activity, image, pb, currentFeedbackStore.getImageUrl(), null, true);
        else
            pb.setVisibility(View.GONE);

        FrameLayout headerContainer = (FrameLayout) rootView.findViewById(R.id.hy__header_view);
        headerContainer.addView(headerView);
       
        /*
         * creating the whole form
         */
        LinearLayout formLayout = (LinearLayout) rootView.findViewById (R.id.hy__store_ll_formular);

        // Same hidden-id handling as buildForm: listed rows collapse without animation and a
        // section with no visible row is collapsed.
        Set<Integer> hiddenProperties = store.getHiddenPropertyIds();

        FeedbackSection currentSection;
        Iterator<FeedbackSection> fsi = store.getSections().iterator();
        /*
         * Iterating all sections
         */
        while (fsi.hasNext()) {
           
            currentSection = fsi.next();

            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.hy__rating_section, null);
            
            currentSection.setView(ll);

            TextView sectionText = (TextView) ll.findViewById(R.id.hy__rating_section_name);
            sectionText.setTextColor(store.getTextColor());
            if(currentSection.getTitle().equals("")) {
                sectionText.setVisibility(View.GONE);
            }else{
                sectionText.setText(currentSection.getTitle());
            }

            LinearLayout ll2 = (LinearLayout) ll.findViewById(R.id.hy__rating_section_property_list);

            /*
             * Iterating all properties
             */

            FeedbackProperty currentProperty;
            Iterator<FeedbackProperty> fpi = currentSection.getProperties().iterator();
            boolean sectionVisible = false;
            boolean firstView = true;
            while (fpi.hasNext()) {
                RelativeLayout rl = null;
                
                currentProperty = fpi.next();

                String label = currentProperty.getLabel();
                if(currentProperty.isRequired()) {
                    label = label + " *";
                }

                // free text line
                if(currentProperty.getType().equals("textfield")) {
                    rl = (RelativeLayout) inflater.inflate (R.layout.hy__property_textfield, null);
                    currentProperty.setTextViewId(R.id.hy__rating_property_textview_line);
                    currentProperty.setView (rl);
                    TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                    textTv.setText(label);
                    EditText editText = (EditText) rl.findViewById (R.id.hy__rating_property_view_line);
                    editText.setTag (currentProperty);
                    editText.addTextChangedListener(new RatingTextWatcher (editText));
                } else if(currentProperty.getType().equals("multiline_textfield")) { // free text

                    rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_multiline_text, null);
                    currentProperty.setTextViewId(R.id.hy__rating_property_textview_multi);
                    currentProperty.setView(rl);
                    TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                    textTv.setText(label);
                    EditText editText = (EditText) rl.findViewById (R.id.hy__rating_property_view_multi);
                    editText.setTag (currentProperty);
                    editText.addTextChangedListener(new RatingTextWatcher (editText));

                } else if(currentProperty.getType().equals("single_select")) { // singleselect

                    rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_singleselect, null);
                    currentProperty.setView(rl);
                    currentProperty.setTextViewId(R.id.hy__rating_property_textview_spinner);
                    TextView textTv = (TextView) rl.findViewById(currentProperty.getTextViewId());
                    textTv.setText(label);

                    List<String> spinnerData = new ArrayList<String>();

                    Iterator<PropertyOption> optit = currentProperty.getOptions().iterator();
                    while(optit.hasNext()) {
                        spinnerData.add(optit.next().getLabel());
                    }

                    Spinner spinner = (Spinner) rl.findViewById(R.id.hy__rating_property_view_spinner);

                    spinner.setPrompt(label);

                    ArrayAdapter<String> adapter;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                         adapter = new ArrayAdapter<String>(activity, R.layout.hy__spinner_multi_line, android.R.id.text1, spinnerData);
                    } else {
                         adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, android.R.id.text1, spinnerData);
                    }
                    adapter.setDropDownViewResource(R.layout.hy__spinner_text_item_multiple_lines);
                    spinner.setAdapter(adapter);

                    spinner.setOnItemSelectedListener(new SingleSelectListener(this, spinner, spinnerData, currentProperty));

                } else if(currentProperty.getType().equals("multiple_select")) { // multiselect

                    rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_multiselect, null);
                    currentProperty.setView(rl);

                    currentProperty.setTextViewId(R.id.hy__rating_property_textview_multi_spinner);
                    if(currentProperty.getSelectedOptions() == null) {
                        currentProperty.setSelectedOptions(new ArrayList<PropertyOption>());

                    }
                    TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                    textTv.setText(label);

                    List<String> spinnerData = new ArrayList<String>();
                    Iterator<PropertyOption> optit = currentProperty.getOptions().iterator();
                    while(optit.hasNext()) {
                        spinnerData.add(optit.next().getLabel());
                    }
                    MultiSpinner multiSpinner = (MultiSpinner) rl.findViewById(R.id.hy__rating_property_view_multi_spinner);
                    multiSpinner.setItems(spinnerData, "---", new MultiSelectCallback (this, currentProperty));

                } else if (currentProperty.getType().equals("5_stars")) { // 5stars
                    rl = (RelativeLayout) inflater.inflate(R.layout.hy__property_5star, null);
                    currentProperty.setView(rl);
                    currentProperty.setTextViewId(R.id.hy__rating_property_textview_5star);

                    RatingBar rb = (RatingBar) rl.findViewById(R.id.hy__rating_property_view_star);
                    rb.setTag (currentProperty);
                    rb.setOnRatingBarChangeListener(new RatingChangeListener (this));
                    TextView textTv = (TextView) rl.findViewById (currentProperty.getTextViewId ());
                    textTv.setText(label);
                }

                if (rl != null) {
                    
                    if (firstView) {
                        firstView = false;
                        View v = rl.findViewById(R.id.hy__property_divider);
                        v.setVisibility(View.GONE);
                    }

                    if (hiddenProperties.contains(currentProperty.getId()))
                        currentProperty.setHidden(true, false);
                    else
                        sectionVisible = true;

                    ll2.addView(rl);
                }
            }

            if (!sectionVisible)
                currentSection.setHidden(true, false);

            formLayout.addView(ll);
        }

        Button sendButton = (Button) rootView.findViewById(R.id.hy__store_sendfeedback);
        OnClickListener listener = new SendClickListener (this);
        sendButton.setOnClickListener(listener);


        SharedPreferences sharedPref = activity.getSharedPreferences("de.rennotia.android.sdk.shared_preferences", Context.MODE_PRIVATE);
        // The email is filled in here but, unlike buildForm, edits to it do not re-run validation.
        String email =sharedPref.getString("email", "");
        EditText emailEditText = ((EditText) rootView.findViewById(R.id.hy__store_ll_personal_email));
        emailEditText.setText(email);

        // The further-information block is hidden only when both flags are set, as in buildForm.
        boolean fiHidden = store.isAttachImageHidden() &&
            store.isFurtherInfoHidden();
        if (fiHidden) {
            LinearLayout ll = (LinearLayout)rootView.findViewById (R.id.hy__further_information_layout);
            ll.setVisibility (View.GONE);
        } else {
            TextView tv = (TextView)rootView.findViewById (R.id.hy__store_further_section_textview);
            tv.setTextColor (store.getTextColor ());
            if (store.isAttachImageHidden()) {
                RelativeLayout rl = (RelativeLayout) rootView.findViewById (R.id.hy__attach_image_layout);
                rl.setVisibility(View.GONE);
            }
        }

    }

    /*
     * creates payload for feedbackresult block
     */
    private void putRatingProperties(JSONObject params, FeedbackStore store) throws NumberFormatException, JSONException {
        // Collects answers from DYNAMIC sections only into "RatingProperties". Each entry is
        // {"Id": id, "Value": ...}; hidden properties and empty answers are skipped. For example,
        // a 5-star answer "4" becomes {"Id":id,"Value":4}, while "0" or null leaves the property
        // out.
        JSONArray ratingprops = new JSONArray();

        FeedbackSection currentSection;
        FeedbackProperty currentProperty;
        Iterator<FeedbackProperty> fpi;
        Iterator<FeedbackSection> fsi = store.getSections().iterator();
        /*
         * Iterating all sections
         */
        while (fsi.hasNext()) {
            currentSection = fsi.next();

            // MAIN and other section types are left out here; putMainSection sends the main rating
            // and comment under their own keys.
            if(currentSection.getType() == SectionType.DYNAMIC) { // Filter only rating sections

                fpi = currentSection.getProperties().iterator();
                /*
                 * Iterating all properties
                 */

                while (fpi.hasNext()) {
                    View v;
                    currentProperty = fpi.next();

                    // Hidden properties never reach the server, even when they hold a value from
                    // before they were hidden.
                    if (currentProperty.isHidden())
                        continue;

                    JSONObject property = new JSONObject();
                    // The Id is put first; a continue below discards this object, so a skipped
                    // property adds nothing.
                    property.put("Id", currentProperty.getId());

                    if(currentProperty.getType().equals("5_stars")) {
                        if(currentProperty.getValue() == null || currentProperty.getValue().equals("0")) {
                            continue;
                        }
                        property.put("Value", Integer.parseInt(currentProperty.getValue()));

                    } else if(currentProperty.getType().equals("textfield")) {
                        if(currentProperty.getValue() == null || currentProperty.getValue().equals("")) {
                            continue;
                        }
                        property.put("Value", currentProperty.getValue().toString());

                    } else if(currentProperty.getType().equals("single_select")) { // singleselect

                        PropertyOption opt = currentProperty.getSelectedOption();
                        // An option id of 0 counts as no choice. getSelectedOption() must be
                        // non-null here or this throws.
                        if(opt.getId() == 0) {
                            continue;
                        }
                        // An option with an addon sends a nested object instead of a bare id:
                        // {"Value":{"Addone":{"Value":text,"Id":optionId}}}, with the text taken
                        // from the row's addon edit field.
                        if(opt.hasAddon()) {
                            v = currentProperty.getView();
                            EditText editText = (EditText) v.findViewById(R.id.hy__rating_property_view_addon);
                            String s = editText.getText().toString();
                            JSONObject addon = new JSONObject();
                            addon.put("Value", s);
                            addon.put("Id", opt.getId());

                            JSONObject addoneOuterWrapper = new JSONObject();
                            addoneOuterWrapper.put("Addone", addon);
                            property.put("Value", addoneOuterWrapper);

                        } else {
                            property.put("Value", opt.getId());
                        }
                    } else if(currentProperty.getType().equals("multiple_select")) { // multiselect

                        // An empty selection adds no "Value", but the property is still appended
                        // below with its Id alone.
                        if(currentProperty.getSelectedOptions().size() > 0) {
                            JSONArray selectedOptions = new JSONArray();

                            Iterator<PropertyOption> optIter = currentProperty.getSelectedOptions().iterator();
                            while(optIter.hasNext()) {

                                PropertyOption opt = optIter.next();
                                // Every addon option of the row reads the same multi-select addon
                                // field, so each one carries that field's current text.
                                if(opt.hasAddon()) {
                                    v = currentProperty.getView();
                                    EditText editText = (EditText) v.findViewById(R.id.hy__rating_property_view_addon_multi);
                                    String s = editText.getText().toString();
                                    JSONObject addon = new JSONObject();
                                    addon.put("Value", s);
                                    addon.put("Id", opt.getId());

                                    JSONObject addoneOuterWrapper = new JSONObject();
                                    addoneOuterWrapper.put("Addone", addon);
                                    selectedOptions.put(addoneOuterWrapper);

                                } else {

                                    // Plain options are sent as bare ids inside the Value array,
                                    // for example [3, 5].
                                    selectedOptions.put(opt.getId());
                                }
                            }
                            property.put("Value", selectedOptions);
                        }
                    } else if(currentProperty.getType().equals("multiline_textfield")) {
                        if(currentProperty.getValue() == null || currentProperty.getValue().equals("")) {
                            continue;
                        }
                        property.put("Value", currentProperty.getValue().toString());
                    }
                    ratingprops.put(property);
                }
            }

        }
        // Written even when empty, as an empty array.
        params.put("RatingProperties", ratingprops);
    }

    /**
     * Adds the send time and the declared time. The pattern gives a 24-hour clock with seconds in
     * the device's default time zone, and declaredDate must be non-null or format throws.
     */
    private void putTimestamps(JSONObject fb) throws JSONException {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fb.put("CreatedTimestamp", dateformat.format(new Date()));
        fb.put("DeclaredTimestamp", dateformat.format(declaredDate));
    }

    /**
     * Sends the MAIN section's comment as "Text" and its rating as "Value". With no MAIN section,
     * findPropertyByKey gets null and returns null, so neither key is added.
     */
    private void putMainSection(JSONObject params) throws JSONException {
        FeedbackSection mainSection = findSectionByType(SectionType.MAIN);
        FeedbackProperty commentProperty = findPropertyByKey(mainSection, PropertyKey.MAIN_COMMENT);
        if (commentProperty != null) {
            // The comment is taken from the edit field, trimmed, not from the stored property
            // value, so surrounding spaces are not sent.
            EditText comment = (EditText) commentProperty.getView()
                    .findViewById(R.id.hy__rating_property_view_multi);
            params.put("Text", comment.getText().toString().trim());
        }
        FeedbackProperty ratingProperty = findPropertyByKey(mainSection, PropertyKey.MAIN_RATING);
        // A rating of null or "0" is left out; any other value must parse as an integer.
        if (ratingProperty != null && ratingProperty.getValue() != null &&
                !ratingProperty.getValue().equals("0")) {
            params.put("Value", Integer.parseInt(ratingProperty.getValue()));
        }
    }

    /**
     * Sets "IsAnonym" to 1 when the email field is empty and always adds a "Customer" object with
     * the email, even an empty one. The address is saved to preferences on every send so buildForm
     * can fill it in next time.
     */
    private void putCustomer(JSONObject params) throws JSONException {
        // store email
        TextView emailEditText = (TextView) rootView.findViewById(R.id.hy__store_ll_personal_email);
        String email = emailEditText.getText().toString();

        if(email == null || email.equals("")) {
            params.put("IsAnonym", 1);
        }

        SharedPreferences sharedPref = activity.getSharedPreferences("de.rennotia.android.sdk.shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", email);
        // commit() writes synchronously and returns only when the preference file has been
        // written.
        editor.commit();
    
        JSONObject customer = new JSONObject();
        customer.put("Email", email);
        params.put("Customer", customer);
    }

    @SuppressLint("SimpleDateFormat")
    protected final void sendFeedback () {
        String result;
        try {
            // Params Stringify and send to API
            JSONObject params = new JSONObject();

            putCustomer (params);
            putRatingProperties (params, store);
            putMainSection(params);
            putTimestamps(params);
            
            // set StoreId
            params.put("StoreId", store.getStoreId());

            // The device token is fetched with the fragment's activity and passed to the upload.
            final String deviceToken = Logger2.getDeviceToken(this.getActivity ());

            // Blocking network call, which is why this method runs off the main thread. The reply
            // must be a JSON object holding "FeedbackResponseText".
            result = FeedbackApi.sendFeedback(this.getActivity ().getApplicationContext(), params.toString(),attachedImage, deviceToken);
            JSONObject resultObject = new JSONObject(result);
            // For example, a reply {"FeedbackResponseText":"Thanks"} leads the handler to show
            // "Thanks".
            result = resultObject.getString("FeedbackResponseText");  
        } catch (Exception e) {
            // JSON, network and parse failures, and a missing reply key, all end up here as
            // message 12 with no obj, which the handler turns into the retry dialog.
            Message m = handler.obtainMessage ();
            m.what = 12;
            handler.sendMessage (m);
            return;
        } 

        final FeedbackResult fb = new FeedbackResult ();
        fb.text = result;
        Message m = handler.obtainMessage ();
        m.obj = fb;
        m.what = 0;
        handler.sendMessage(m);
    }


    /**
     * Carries the reply text from the worker thread to the handler in Message.obj.
     */
    protected final class FeedbackResult {
        public String text;
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog and then starts a new thread for
     * sendFeedback. Each call, including a retry from the error dialog, starts another thread.
     */
    final void sendFeedbackAsync () {
        progressDialog = ProgressDialog.show (activity, "", 
                getResources().getString (R.string.hy__store_send_feedback_loading_msg),
                true);
        final Runnable runnable = new Runnable () {
            public void run () {
                try {
                    sendFeedback ();
                } catch (Exception e) {
                    // Exceptions that escape sendFeedback are only printed; they send no message,
                    // so the handler does not run for them.
                    e.printStackTrace ();
                }
            }
        };

        Thread thread =  new Thread (runnable);
        thread.start ();
    }

    /**
     * Created when the fragment is constructed, so it handles messages on the looper of the
     * constructing thread. sendFeedback's worker thread posts to it, and the UI work below runs
     * there.
     */
    protected final Handler handler = new Handler (new Handler.Callback () {
        public boolean handleMessage(Message m) {
            try {
                // The dialog may be null or already gone; any exception from dismissing it is
                // ignored so the result is still shown.
                progressDialog.dismiss ();
            } catch (Exception e) {

            }

            // Error messages carry no obj, so the text falls back to an empty string.
            FeedbackResult fb = (FeedbackResult)m.obj;
            
           String result = null;
           if (fb != null)
               result = fb.text;
            if (result == null)
                result = "";
            
            // 0 hands the text to the activity; 11 and 12 share the error dialog, whose try-again
            // button starts the whole send again and whose abort button only closes it.
            // sendFeedback sends 12.
            switch(m.what) {
                case 0:
                    activity.showFeedbackResult (result);
                    break;
                case 11:
                case 12:
                    AlertDialog.Builder b = new AlertDialog.Builder (activity);
                    b.setMessage(getString(R.string.hy__store_frag_send_error)).setCancelable(true)
                            .setPositiveButton(activity.getResources().getString(R.string.hy__dialog_try_again),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,  final int id) {
                                            sendFeedbackAsync ();
                                        }
                                    }).setNegativeButton(activity.getResources().getString(R.string.hy__dialog_abort),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    b.show ();
                    break;
            }
            return true;
        }
    });

    /**
     * Walks the sections in order and returns the first property with this id, or null when none
     * has it.
     */
    private FeedbackProperty findPropertyById (final int id) {
        Iterator<FeedbackSection> fsi = store.getSections ().iterator ();
        while (fsi.hasNext ()) {
            Iterator<FeedbackProperty> i = fsi.next().getProperties().iterator();
            while(i.hasNext()) {
                FeedbackProperty f = i.next();
                if(f.getId() == id) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first section of the given type in list order, or null; with a preliminary
     * section appended last, an earlier MAIN section is found first.
     */
    private FeedbackSection findSectionByType (final SectionType type) {
        Iterator<FeedbackSection> i = this.store.getSections().iterator();
        FeedbackSection section;
        while (i.hasNext()) {
            section = i.next();
            if (section.getType() == type)
                return section;
        }
        return null;
    }

    /**
     * A null section is allowed and gives null, which lets callers chain this after
     * findSectionByType without a check.
     */
    private FeedbackProperty findPropertyByKey (final FeedbackSection section,
            final PropertyKey key) {
        if (section != null) {
            Iterator<FeedbackProperty> i = section.getProperties().iterator();
            FeedbackProperty prop;
            while (i.hasNext()) {
                prop = i.next();
                if (prop.getKey() == key)
                    return prop;
            }
        }
        return null;
    }

    /**
     * Writes the keys that onCreateView and restoreState read: email, declaredTimestamp,
     * imageFilePath (only while a camera file is pending), attachedImage and StoreState. rootView
     * must exist, because the email is read from its field.
     */
    protected final void saveState (final Bundle outState) {
        outState.putString("email", (((TextView) rootView.findViewById(R.id.hy__store_ll_personal_email) ).getText()).toString());
        outState.putSerializable("declaredTimestamp", this.declaredDate);

        if(imageUri != null)
            outState.putString("imageFilePath", imageUri.toString());
        outState.putParcelable("attachedImage", attachedImage);
        // The whole store is serialized, so every answer held in its properties comes back with
        // it.
        outState.putSerializable("StoreState", store);
    }


    /**
     * Same refill as the restore path in onCreateView, but it takes an explicit Bundle and does no
     * build. The form must already be built so each property has a view. A null Bundle does
     * nothing.
     */
    private void restoreState (final Bundle savedInstanceState) {
         if (savedInstanceState != null) {
            Logger2.log("Restoring State", "");
            if(this.attachedImage == null) {
                Log.e("StoreFragment", "1");
                this.attachedImage = savedInstanceState.getParcelable("attachedImage");
                if(this.attachedImage != null) {
                      showAttachedImage(this.attachedImage);
                      Log.e("StoreFragment", "2");
                } else if (savedInstanceState.getString("imageFilePath") != null) {
                        this.imageUri = Uri.parse(savedInstanceState.getString("imageFilePath"));
                        // Replays the camera branch with REQUEST_CAMERA and null data to decode the
                        // pending file.
                        onActivityResult(REQUEST_CAMERA, Activity.RESULT_OK, null);
                       
                }
            }
            ((TextView) rootView.findViewById(R.id.hy__store_ll_personal_email)).setText(savedInstanceState.getString("email"));
            // A Bundle without this key sets declaredDate to null, which putTimestamps cannot
            // format.
            this.declaredDate = (Date) savedInstanceState.getSerializable("declaredTimestamp");
            Iterator<FeedbackSection> i = store.getSections ().iterator ();
            while (i.hasNext ()) {
                Iterator<FeedbackProperty> fit = i.next ().getProperties ().iterator ();
                while (fit.hasNext ()) {
                    FeedbackProperty cp = fit.next ();
                    View view = cp.getView ();
                    if(cp.getType().equals("5_stars")) {
                        if(cp.getValue () != null) {
                            // The saved value must be a numeric string; a rating of zero leaves
                            // the bar as it is.
                            int rating = Integer.parseInt(cp.getValue ());
                            if(rating > 0) {
                                RatingBar r = (RatingBar) view.findViewById(R.id.hy__rating_property_view_star);
                                r.setRating(rating);
                            }
                        }
                    } else if(cp.getType().equals("single_select")) {
                        // The index of the last option whose id matches the selected one, or -1
                        // when none matches; getSelectedOption() must be non-null.
                        int selected = -1;
                        for(int i2 = 0; i2 < cp.getOptions().size(); i2++) {
                            if(cp.getOptions().get(i2).getId() == cp.getSelectedOption().getId()) {
                                selected = i2;
                            }
                        }
                        Spinner s = (Spinner) view.findViewById(R.id.hy__rating_property_view_spinner);
                        s.setSelection(selected);
                    } else if(cp.getType().equals("multiple_select")) {
                        // The multi-select row is refilled by RestoreSelectionTask after a 500 ms
                        // delay on this thread's Handler.
                        Handler handler = new Handler();
                        handler.postDelayed(new RestoreSelectionTask(this, cp, view), 500);
                    } else if(cp.getType().equals("multiline_textfield")) {
                        EditText editText = (EditText) view.findViewById(R.id.hy__rating_property_view_multi);
                        editText.setText(cp.getValue());
                    } else if(cp.getType().equals("textfield")) {
                        EditText editText = (EditText) view.findViewById(R.id.hy__rating_property_view_line);
                        editText.setText(cp.getValue());
                    }
                }
            }
        }
    }

    /**
     * Camera and gallery buttons always switch visibility together.
     */
    private void setButtonsVisibility(int visibility) {
        ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.hy__open_camera_button);
        cameraButton.setVisibility(visibility);
        ImageButton galleryButton = (ImageButton) rootView.findViewById(R.id.hy__open_gallery_button);
        galleryButton.setVisibility(visibility);
    }

    /**
     * The event must be a HonestlyFormActivity.Event or the cast throws. Type 1 starts an
     * asynchronous send; all other types are ignored.
     */
    final void onEventReceived (final Object event) {
        HonestlyFormActivity.Event formEvent;
        formEvent = (HonestlyFormActivity.Event)event;
        switch (formEvent.type) {
        case 1:
            sendFeedbackAsync ();
            break;
        }
    }

    private View createHeaderView (final FeedbackStore store, final LayoutInflater inflater,
            final boolean skipSections) {
        // Same welcome-text and image logic as the header in buildForm, but the view is returned
        // without being added to any container.
        View headerView = activity.getLayoutInflater ().inflate (
                R.layout.hy__store_list_header_stretched_image, null);

        // determine welcomeMessage
        String welcomeMessageText;
        TextView intro = (TextView)headerView.findViewById(R.id.hy__store_text_welcomemessage);
        // An empty or null welcome message falls back to the standard text formatted with the
        // store's name.
        if (!TextUtils.isEmpty(store.getWelcomeMessage())) {
            welcomeMessageText = store.getWelcomeMessage();
            intro.setText(welcomeMessageText);
        } else {
            welcomeMessageText = String.format(getString(R.string.hy__store_standard_welcome_text), store.getName());
            intro.setText(welcomeMessageText);
        }

        // set image
        ImageView image = (ImageView)headerView.findViewById(R.id.hy__image_image);
        ProgressBar pb = (ProgressBar)headerView.findViewById(R.id.hy__image_progressbar);
        // The image loader runs when either the image URL or the welcome message is non-empty;
        // otherwise only the progress bar is hidden.
        if((store.getImageUrl() != null && !store.getImageUrl().equals("")) ||
            (store.getWelcomeMessage() != null && !store.getWelcomeMessage().equals("")))
            ImageLoader2.load (activity, image, pb, store.getImageUrl(), null, true);
        else
            pb.setVisibility(View.GONE);

        return headerView;
    }

    /**
     * Re-evaluates every rule against the current answers, then shows or collapses properties and
     * sections to match. It needs buildForm to have run first, because every REQUIRED effect reads
     * effectTarget.getView() and the label TextView id stored during the build.
     */
    void applyRules () {

        // The set is changed in place; removing an id reveals that property in the second pass.
        // Nothing in this method adds an id back, so a property once revealed here is not hidden
        // again by it.
        Set<Integer> hiddenPropertyIds = store.getHiddenPropertyIds();

        Iterator<OperatorRule> itRules = store.getRules().iterator();
        while (itRules.hasNext()) {
            OperatorRule rule = itRules.next();
            // The rule tests the answer of the property with the rule's id; rules whose property
            // is not in the store are skipped.
            FeedbackProperty targetProperty = findPropertyById(rule.getPropertyId());

            if (targetProperty != null) {

            if(targetProperty.getType().equals("single_select")) {
                // Holds when the selected option's id equals the rule value; for example, rule
                // value 7 and a selected option with id 7 give true, and no selection gives false.
                boolean bRuleValid = targetProperty.getSelectedOption() != null &&
                        rule.getValue() == targetProperty.getSelectedOption().getId();

                Iterator<RuleEffect> itEffects = rule.getEffects().iterator();
                while (itEffects.hasNext()) {
                    RuleEffect effect = itEffects.next();
                    // SHOW only ever reveals: a rule that no longer holds leaves the id out of the
                    // set.
                    if (effect.getType() == EffectType.SHOW && bRuleValid) {
                        hiddenPropertyIds.remove(effect.getId());
                    } else if (effect.getType() == EffectType.REQUIRED) {
                        // The effect target must exist in the store. A null effectTarget or an unbuilt
                        // view throws here.
                        FeedbackProperty effectTarget = findPropertyById(effect.getId());
                        effectTarget.setRequired(bRuleValid);
                        final int textViewId = effectTarget.getTextViewId();
                        final TextView labelTextView = (TextView)effectTarget.getView().findViewById(textViewId);

                        if (bRuleValid) {
                            labelTextView.setText(effectTarget.getLabel() + " *");
                            // Only in this single-select branch does a REQUIRED effect that holds
                            // also reveal its target; the multi-select and star branches only set
                            // the flag and the star.
                            hiddenPropertyIds.remove(effect.getId());
                        } else {
                            labelTextView.setText(effectTarget.getLabel());
                        }
                    }
                }
            } else if(targetProperty.getType().equals("multiple_select")) {
                // A probe option with only the id set is looked up with contains, so the match
                // goes through PropertyOption's equals against the selected options.
                PropertyOption targetPropertyOption = new PropertyOption();
                targetPropertyOption.setId(rule.getValue());
                boolean bRuleValid = targetProperty.getSelectedOptions().contains(targetPropertyOption);

                Iterator<RuleEffect> itEffects = rule.getEffects().iterator();
                while (itEffects.hasNext()) {
                    RuleEffect effect = itEffects.next();
                    if (effect.getType() == EffectType.SHOW && bRuleValid) {
                        hiddenPropertyIds.remove (effect.getId());
                    } else if (effect.getType() == EffectType.REQUIRED) {
                        FeedbackProperty effectTarget = findPropertyById(effect.getId());
                        effectTarget.setRequired(bRuleValid);
                        final int textViewId = effectTarget.getTextViewId();
                        final TextView labelTextView = (TextView)effectTarget.getView().findViewById(textViewId);
                        if (bRuleValid) {
                            labelTextView.setText(effectTarget.getLabel() + " *");
                        } else {
                            labelTextView.setText(effectTarget.getLabel());
                        }
                    }
                }
            } else if(targetProperty.getType().equals("5_stars")) {
                // With no rating yet, the whole rule is skipped, so REQUIRED flags set by an
                // earlier pass stay as they were.
                if (targetProperty.getValue() == null)
                    continue;

                int rating = Integer.parseInt(targetProperty.getValue());
                boolean bRuleValid = false;
                // Compares the star count with the rule's value. For example, with compare value
                // 3, SMALLER holds for 1 or 2 but not 0 (no stars given), BIGGER holds for 4 or 5,
                // and EQUAL only for 3. Any other operator leaves the rule false.
                switch (rule.getOperator()) {
                    case EQUAL:
                        if(rating == rule.getCompareValue())
                            bRuleValid = true;
                        break;
                    case SMALLER:
                        if(rating < rule.getCompareValue() && rating > 0)
                            bRuleValid = true;
                        break;
                    case BIGGER:
                        if(rating > rule.getCompareValue())
                            bRuleValid = true;
                        break;
                }
                Iterator<RuleEffect> itEffects = rule.getEffects().iterator ();
                while(itEffects.hasNext()) {
                    RuleEffect effect = itEffects.next();

                    if (effect.getType() == EffectType.SHOW && bRuleValid) {
                        hiddenPropertyIds.remove (effect.getId());
                    } else if (effect.getType() == EffectType.REQUIRED) {
                        FeedbackProperty effectTarget = findPropertyById(effect.getId());
                        effectTarget.setRequired(bRuleValid);
                        final int textViewId = effectTarget.getTextViewId();
                        final TextView labelTextView = (TextView)effectTarget.getView().findViewById(textViewId);
                        if (bRuleValid) {
                            labelTextView.setText(effectTarget.getLabel() + " *");
                        } else {
                            labelTextView.setText(effectTarget.getLabel());
                        }
                    }
                }
            }
            }
        }

        // Second pass: each row's hidden state follows the set, and each section is shown or
        // collapsed by whether any of its rows is still visible.
        Iterator<FeedbackSection> fsi = store.getSections ().iterator ();
        while (fsi.hasNext ()) {
            FeedbackSection section = fsi.next ();
            boolean allHidden = true;
            Iterator<FeedbackProperty> fpi = section.getProperties().iterator();
            while (fpi.hasNext ()) {
                FeedbackProperty property = fpi.next ();

                // A row's divider shows only when an earlier row in the section is visible. For
                // example, with A hidden, then B and C visible: A and B lose their dividers and C
                // keeps one, so the list never starts with a line. Every property needs a built
                // view here.
                View propertyView = property.getView().findViewById(R.id.hy__property_divider);
                if (!allHidden)
                    propertyView.setVisibility(View.VISIBLE);
                else 
                    propertyView.setVisibility(View.GONE);

                // The hide or show is animated, unlike the initial build.
                if (hiddenPropertyIds.contains(property.getId())) {
                    property.setHidden(true, true);
                } else {
                    allHidden = false;
                    property.setHidden(false, true);
                }
            }

            // A section with no visible row, or no rows at all, collapses with animation.
            if (allHidden)
                section.setHidden(true, true);
            else
                if (section.isHidden(true)) {
                    // A section that was collapsed gets every property's show() before it is
                    // revealed.
                    Iterator<FeedbackProperty> i = section.getProperties ().iterator();
                    while (i.hasNext ())
                        i.next ().show ();
                    section.setHidden(false, true);
                } else {
                    Iterator<FeedbackProperty> i = section.getProperties ().iterator();
                    while (i.hasNext ())
                        i. next ().hide();
                }
        }
    }

    /**
     * Enables or dims the send button and toggles its hint. It checks, in order: the main rating
     * when required, the main comment when required, the email when required, then each visible
     * required property by type. The first failure stops the checks.
     */
    final void updateSendButton () {
        boolean allValid = true;

        if (store.isRatingRequired()) {
            FeedbackProperty prop = findPropertyByKey(findSectionByType(SectionType.MAIN),
                    PropertyKey.MAIN_RATING);
            // A rating below 1, that is no stars, fails. A missing MAIN rating property passes,
            // because prop is null.
            if (prop != null && (prop.getValue() == null || Integer.parseInt(prop.getValue()) < 1))
                allValid = false;
        }

        if (allValid && store.isCommentRequired()) {
            FeedbackProperty prop = findPropertyByKey(findSectionByType(SectionType.MAIN),
                    PropertyKey.MAIN_COMMENT);
            if (prop != null &&
                    (prop.getValue() == null || prop.getValue().equals("")))
                allValid = false;
        }

        if (allValid && store.isEmailRequired()) {
            EditText emailEditText = (EditText) rootView.findViewById(R.id.hy__store_ll_personal_email);
            String email = emailEditText.getText().toString();

            if(emailEditText != null && (emailEditText.getText() == null ||
                    TextUtils.isEmpty(email) ||
                    !Pattern.compile(".+@.+\\.[a-z]+").matcher(email).matches()))
                allValid = false;
        }

        if (allValid) {
            Iterator<FeedbackSection> i = store.getSections().iterator ();
            // The outer loop stops at the first section containing a failure, because the inner
            // break leaves allValid false.
            while (i.hasNext () && allValid) {
                Iterator<FeedbackProperty> j = i.next ().getProperties ().iterator(); 
                while (j.hasNext ()) {
                    FeedbackProperty prop = j.next ();
                    // Properties that are not required, or are hidden, never block sending; this
                    // is why applyRules' REQUIRED flags and hidden set change the outcome.
                    if (!prop.isRequired () || prop.isHidden ())
                        continue;
                    if(prop.getType().equals("textfield")) {
                        if(prop.getValue() == null || prop.getValue().equals("")) {
                            allValid = false;
                            break;
                        }
                    } else if(prop.getType().equals("multiline_textfield")) {
                        if(prop.getValue() == null || prop.getValue().equals("")) {
                            allValid = false;
                            break;
                        }
                    } else if(prop.getType().equals("single_select")) {
                        // A single select fails with no option, an option with a null label, or
                        // option id 0.
                        if(prop.getSelectedOption() == null || prop.getSelectedOption().getLabel() == null ||
                                prop.getSelectedOption().getId() == 0) {
                            allValid = false;
                            break;
                        }
                    } else if(prop.getType().equals("multiple_select")) {
                        if(prop.getSelectedOptions() == null || prop.getSelectedOptions().size() == 0) {
                            allValid = false;
                            break;
                        }
                    } else if(prop.getType().equals("5_stars")) {
                        // A required star property with a value of "0" or null fails; the value
                        // must parse as an integer.
                        if(prop.getValue() == null || Integer.parseInt(prop.getValue()) < 1) {
                            allValid = false;
                            break;
                        }
                    }
                }
            }
        }

        Button sendButton = (Button) rootView.findViewById(R.id.hy__store_sendfeedback);
        TextView sendButtonHint = (TextView) rootView.findViewById(R.id.hy__store_sendfeedback_warning);
        if(allValid) { // enable button
            sendButton.setEnabled(true);
            // Full alpha when enabled and alpha 100 of 255 when disabled, so the disabled button
            // looks dimmed.
            sendButton.getBackground ().setAlpha(255);
            sendButtonHint.setVisibility(View.GONE);
        } else { // disable button
            sendButton.setEnabled(false);
            sendButton.getBackground ().setAlpha(100);
            sendButtonHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same checks and order as updateSendButton, but it returns false at the first failure instead
     * of changing the button, and true only when every check passes.
     */
    private boolean isFormValid() {
        
        // required: main rating
        if (store.isRatingRequired()) {
            FeedbackProperty prop = findPropertyByKey(findSectionByType(SectionType.MAIN),
                    PropertyKey.MAIN_RATING);
            // A missing main rating property counts as valid; a rating below 1 does not.
            if (prop != null) {
                if (prop.getValue() == null || Integer.parseInt(prop.getValue()) < 1)
                    return false;
            }
        }

        // required: main comment
        if (store.isCommentRequired()) {
            FeedbackProperty prop = findPropertyByKey(findSectionByType(SectionType.MAIN),
                    PropertyKey.MAIN_COMMENT);
            if (prop != null) {
                if (prop.getValue() == null || prop.getValue ().equals(""))
                    return false;
            }
        }

        // required: email
        if (store.isEmailRequired()) {
            EditText emailEditText = (EditText) rootView.findViewById(R.id.hy__store_ll_personal_email);
            String email = emailEditText.getText().toString();

            // email must be present and well-formed
            if(emailEditText != null) {
                if(emailEditText.getText() == null || TextUtils.isEmpty(email) ||
                        !Pattern.compile(".+@.+\\.[a-z]+").matcher(email).matches()) {
                    return false;
                }
            }
        }

        // check if all required properties are valid
        Iterator<FeedbackSection> i = store.getSections().iterator ();
        while (i.hasNext ()) {
            Iterator<FeedbackProperty> j = i.next ().getProperties ().iterator(); 
            while (j.hasNext ()) {
                FeedbackProperty prop = j.next ();
                // Hidden or optional properties are never checked, so an empty hidden field still
                // allows the form to be valid.
                if (!prop.isRequired () || prop.isHidden ())
                    continue;
                if(prop.getType().equals("textfield")) {
                    // free text line
                    if(prop.getValue() == null || prop.getValue().equals("")) {
                        return false;
                    }
                } else if(prop.getType().equals("multiline_textfield")) {
                    if(prop.getValue() == null || prop.getValue().equals("")) {
                        return false;
                    }

                } else if(prop.getType().equals("single_select")) { // singleselect

                    if(prop.getSelectedOption() == null || prop.getSelectedOption().getLabel() == null ||
                            prop.getSelectedOption().getId() == 0) {
                        return false;
                    }
                } else if(prop.getType().equals("multiple_select")) { // multiselect

                    if(prop.getSelectedOptions() == null || prop.getSelectedOptions().size() == 0) {
                        return false;
                    }
                } else if(prop.getType().equals("5_stars")) { // 5stars

                    if(prop.getValue() == null || Integer.parseInt(prop.getValue()) < 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles the three request codes. The camera decodes the pending capture file, the gallery
     * decodes the picked file, and the date result replaces declaredDate. Both image paths show
     * the preview and delete the pending camera file. State restore also calls this with
     * REQUEST_CAMERA and null data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.log ("onActivityResult", "called");
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) { 
                // RESULT_OK without a pending file does nothing; this is the path a restore takes
                // when no camera file was saved.
                if (imageUri != null) {
                    // decode image file
                    attachedImage = ImageUtils.decodeFile(imageUri.getPath());

                    // preview/attach image
                    showAttachedImage (attachedImage);
                    

                    // The capture file is only a temporary holder: it is removed once decoded, and
                    // clearing imageUri keeps a later save from pointing at a deleted file.
                    if (imageUri != null) {
                        // delete original image file
                        new File(imageUri.getPath()).delete();
                        imageUri = null;
                    }
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Canceling and other failures show different toasts; imageUri is kept in both
                // cases.
                Toast.makeText(activity, R.string.hy__store_frag_error_capture_canceled, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(activity, R.string.hy__store_frag_error_capture, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // Resolves the picked content URI to a file path; data must be non-null. A null
                // path shows the not-attached toast and keeps any pending camera file.
                String imageFileUri = ImageUtils.getPathFromUri(activity, data.getData());

                if (imageFileUri != null) {
                    Logger2.log ("Log", "RequestCode: " + requestCode + " resultCode: "
                            + resultCode
                            + " imageFileUri:" + imageFileUri);
                    // decode image file
                    attachedImage = ImageUtils.decodeFile(imageFileUri);

                    // preview/attach image
                    showAttachedImage (attachedImage);
                    

                    // A gallery pick also deletes any pending camera file, so only one image
                    // source remains.
                    if (imageUri != null) {
                        // delete original image file
                        new File(imageUri.getPath()).delete();
                        imageUri = null;
                    }
                } else {
                    Toast.makeText(activity, R.string.hy__store_frag_image_not_attached, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_DATE) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned Intent must carry extras holding a Date under "declaredDate", or
                // the cast or lookup fails.
                declaredDate = (Date) data.getExtras().get("declaredDate");
            }
        }
    }

    /**
     * Shows the bitmap in the preview, reveals the reset button and hides the camera and gallery
     * buttons so only one image can be attached. INVISIBLE keeps their layout space.
     */
    private void showAttachedImage (final Bitmap bitmap) {
        ImageView in = (ImageView) rootView.findViewById(R.id.hy__attached_image_preview);
        in.setImageBitmap(bitmap);

        Button resetButton = (Button)rootView.findViewById(R.id.hy__attached_image_reset_button);
        resetButton.setVisibility(View.VISIBLE);

        setButtonsVisibility(View.INVISIBLE);
    }


    /**
     * Opposite of showForm: hides the form, shows the message area with the given text, and shows
     * the progress bar only when progress is true. Each view is skipped if the layout lacks it.
     */
    public final void showMessage (final CharSequence message, final boolean progress) {
        View v = rootView.findViewById (R.id.hy__rating_form_layout);
        if (v != null)
            v.setVisibility (View.GONE);

        v = rootView.findViewById (R.id.hy__store_message_layout);
        if (v != null)
            v.setVisibility (View.VISIBLE);

        TextView textView = (TextView) rootView.findViewById (R.id.hy__store_main_list_tv);
        if (textView != null) {
            textView.setText (message);
            textView.setVisibility (View.VISIBLE);
        }

        ProgressBar pb = (ProgressBar) rootView.findViewById (R.id.hy__store_progress_bar);
        if (pb != null) {
            if (progress) 
                pb.setVisibility (View.VISIBLE);
            else
                pb.setVisibility (View.GONE);
        }
    }

    /**
     * Shows the form and hides the message area, fading both only when animate is true. It is the
     * same swap that buildForm does at its end.
     */
    private void showForm (final boolean animate) {
        Animation fadein = AnimationUtils.loadAnimation (activity, 
                android.R.anim.fade_in);
        Animation fadeout = AnimationUtils.loadAnimation (activity, 
                android.R.anim.fade_out);


        View v = rootView.findViewById (R.id.hy__rating_form_layout);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            if (animate)
                v.startAnimation (fadein);
        }

        v = rootView.findViewById (R.id.hy__store_message_layout);
        if (v != null) {
            v.setVisibility (View.GONE);
            if (animate)
                v.startAnimation (fadeout);
        }

    }

    /**
     * Attached to every text row and to the email field. After each edit it copies the text into
     * the tagged property, then checks the form again so the send button follows the input.
     */
    private final class RatingTextWatcher implements TextWatcher {
        private EditText editText;

        public RatingTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            FeedbackProperty prop = (FeedbackProperty) editText.getTag ();
            // The email field has no tag, so for it only the button check below runs.
            if (prop != null)
                prop.setValue (editText.getText().toString());
            updateSendButton ();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }
}
