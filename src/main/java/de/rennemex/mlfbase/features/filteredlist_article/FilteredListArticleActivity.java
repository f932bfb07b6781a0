/*
 * Shows a searchable, filterable list of articles for one configured module, with a bottom sliding
 * panel of icon filters that the user toggles. onCreate builds the list adapter from data already
 * on hand. When that throws NoDataException it either starts the data service and waits for
 * dataLoaded on the event bus, or shows a no-data fragment when offline. Both paths end in init,
 * which wires the list, search view, index sidebar and slider panel. The selected filters
 * (comma-joined 1-based row indices) and the search text persist in per-module SharedPreferences,
 * and every change reruns the adapter's reinit, filter and requery sequence.
 */
package de.rennemex.mlfbase.features.filteredlist_article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.filteredlist_article.adapter.FilteredListArticleListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.ACKColorUtility;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.LexiconTableSidebar;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilteredListArticleActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Stays null until a FilteredListArticleListAdapter constructor call succeeds, which is why
     * onResume checks it before requerying.
     */
    FilteredListArticleListAdapter adapter;
    String featureName;
    Intent dataServiceIntent;
    MLFBottomItemFilter slidingLayout;
    RelativeLayout dragview;
    ProgressBarHandler progressDialog;
    /**
     * Measure specs reused to size views before layout, so their heights can feed panel and
     * sidebar sizes. The width is capped at the app's display width and the height is unspecified.
     */
    int widthMeasureSpec, heightMeasureSpec;
    /**
     * Added into the height budget that init passes to the index sidebar.
     */
    int actionBarHeight = 0;
    LayoutInflater vi;
    /**
     * Gates dataLoaded. Only callServiceShowProgress sets it to true, and a null-model event or an
     * event matching this module clears it. Events that arrive before a request, or that belong to
     * other modules, are therefore ignored.
     */
    boolean listen = false;
    Feature featureType = Feature.FilteredList_Article;
    SharedPreferences sharedPrefs = null;
    private TextView sliderTitle, sliderSubtitle;
    private LinearLayout slidecontainer, selectedFiltersImagesBar;
    private SearchView searchView;
    /**
     * Static, so it is shared by every instance of this activity. It holds Integer row tags
     * (1-based filter indices) and mirrors the "selectedfilters" preference for the collapsed
     * panel's icon bar. onCreate resets it to an empty list.
     */
    private static List<Integer> selectedFilters;
	LexiconTableSidebar indexBar;
    public boolean isKioskMode;

    /**
     * Event-bus callback for module data loads. The work runs through runOnUiThread because it
     * touches views and fragment transactions. A null model means the load produced nothing, so
     * the no-data view replaces the content. A model for another feature type or name is skipped,
     * and listen stays true so a later matching event is still handled.
     */
    @Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listen) {
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.wrapper, new NoDataFragment())
                                .commit();
                    } else
                    if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        // The finally block also runs on the early return from the catch. The
                        // progress bar is hidden and listening stops even when the loaded data
                        // still yields no adapter; the no-data view then shows.
                        try {
                            // Retries the same constructor that failed in onCreate, now that the
                            // service has delivered this module's data, and then runs the init it
                            // skipped.
                            adapter = new FilteredListArticleListAdapter(featureName, sharedPrefs, isKioskMode);
                            init();
                        } catch (NoDataException e) {
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.wrapper, new NoDataFragment())
                                    .commit();
                            return;
                        } finally {
                            progressDialog.hide();
                            listen = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * starts the data service which loads the module data
     * this method also shows the download progress bar
     */
    public void callServiceShowProgress() {
        // Set before the service starts so that the resulting event is not dropped by the listen
        // check in dataLoaded.
        listen = true;
        dataServiceIntent = new Intent(FilteredListArticleActivity.this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());
        progressDialog = new ProgressBarHandler(FilteredListArticleActivity.this);
        progressDialog.show();
        // Stops any running instance before starting it again with this intent, so the service
        // runs with this module's name and type extras.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filteredlistarticle);

        // The caller's feature name keys the module configuration and the preferences file. For
        // example, feature "A" stores its state in the file "Aselecteditems".
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        slidingLayout = (MLFBottomItemFilter) findViewById(R.id.sliding_layout);
        dragview = (RelativeLayout) findViewById(R.id.dragview);
        sliderTitle = (TextView) findViewById(R.id.panel_title);
        sliderSubtitle = (TextView) findViewById(R.id.panel_subtitle);
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(App.getInstance().DisplayWidth, View.MeasureSpec.AT_MOST);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        slidecontainer = (LinearLayout) findViewById(R.id.slidecontainer);
        searchView = (SearchView) findViewById(R.id.flasearchbar);
        selectedFiltersImagesBar = (LinearLayout) findViewById(R.id.selectedFiltersImages);
		indexBar = (LexiconTableSidebar) findViewById(R.id.sideBar);

        sharedPrefs = getSharedPreferences(featureName + "selecteditems", Context.MODE_PRIVATE);
        this.isKioskMode = App.getInstance().kioskModeActive;

        // A tap on the search view forces the soft keyboard open and moves focus into the query
        // field.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                searchView.requestFocus();
            }
        });

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Fixes the icon bar height at 40 scaled pixels, the same size renderBottomAllergensImages
        // gives each icon.
        selectedFiltersImagesBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * App.getInstance().scale)));

        // In kiosk mode, stored filters and search text are wiped on every creation. Later steps
        // also skip restoring them, so each visitor starts unfiltered.
        if (isKioskMode) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString("selectedfilters", "");
            edit.putString("searchstring", "");
            edit.commit();
            }

        // Starts empty. renderBottomAllergensImages refills it from the stored preference whenever
        // that preference is non-empty.
        selectedFilters = new ArrayList<>();

        if (!isKioskMode){
            String searchString = sharedPrefs.getString("searchstring", "");
            // Restores the last search text without submitting it. init attaches the query
            // listener afterwards, so this does not trigger onQueryTextChange.
            searchView.setQuery(searchString, false);
        }

        // The adapter constructor throws NoDataException when no module data is available. Online,
        // the data is fetched through the service. Offline, only the no-data view shows. The
        // return skips init in both cases, and dataLoaded runs init later on success.
        try
        {
            adapter = new FilteredListArticleListAdapter(featureName, sharedPrefs, isKioskMode);
        } catch (NoDataException e) {
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.wrapper, new NoDataFragment())
                        .commit();
            }
            return;
        }

        init();

    }

    /**
     * Completes setup once an adapter exists. It is called from onCreate or from dataLoaded, and
     * must not run before the adapter is built. The search view is measured first so its height is
     * known for the sidebar letter sizing. The stored search text is then reapplied to the
     * adapter.
     */
    private void init(){
        getListView().setAdapter(adapter);
        searchView.measure(widthMeasureSpec, heightMeasureSpec);

        searchView.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("SearchbarBackgroundColor"));
        getListView().setTextFilterEnabled(true);

        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        });

        indexBar.setListView(getListView());

        dragview.measure(widthMeasureSpec, heightMeasureSpec);

        // Height budget for the sidebar letters is drag area + search bar + action bar value − 10.
        // For example, 120 + 96 + 0 − 10 = 206 px.
        indexBar.adjustLetterSizeToFilter(dragview.getMeasuredHeight() + searchView.getMeasuredHeight() + actionBarHeight - 10);
        initSliderFilter();
        // The same reinit, filter with the stored search text, and requery sequence also runs
        // after every filter toggle.
        adapter.reinit();
        adapter.getFilter().filter(sharedPrefs.getString("searchstring", ""));
        adapter.requeryTable(true);
    }

    /**
     * Configures the bottom panel: its full height, its texts and colours from module config, its
     * collapsed height, and the listeners that resize it when it opens or closes. It ends by
     * building the filter rows.
     */
    private void initSliderFilter() {
        slidingLayout.setAnchorPoint(0.0f);
        slidingLayout.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        slidingLayout.setShadowDrawable(null);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
            final TypedArray styledAttributes2 = getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});
            int themeActionBarSize = (int) styledAttributes2.getDimension(0, 0);
            styledAttributes2.recycle();
        // the action bar is not subtracted from the slider height
        int mActionBarSize = 0;
        // The panel container fills the display height minus the status bar. For example, 1920 −
        // 72 = 1848 px, and in kiosk mode the full 1920.
        SlidingUpPanelLayout.LayoutParams lp = new SlidingUpPanelLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height - mActionBarSize - getStatusBarHeight());
        slidecontainer.setLayoutParams(lp);
        sliderTitle.setText(PEConfigReader.getModuleByString(featureName).getString("FilterTitle"));
        sliderTitle.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("FilterTitleFontColor"));
        sliderTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_table_normaltext));
        sliderSubtitle.setText(PEConfigReader.getModuleByString(featureName).getString("FilterText"));
        sliderSubtitle.setTextColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("FilterTextFontColor"));
        slidecontainer.setBackgroundColor(PEConfigReader.getModuleByString(featureName).getColorAsInt("FilterBackColor"));
        sliderSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_table_sectiontext));

        sliderTitle.measure(widthMeasureSpec, heightMeasureSpec);
        sliderSubtitle.measure(widthMeasureSpec, heightMeasureSpec);
        int dragPanelHeight;
        // Sets the collapsed height. With no stored filters it is title + subtitle + 5 scaled px.
        // Otherwise it is title + 50 scaled px, which leaves room for the 40-pixel icon bar, and
        // the icons are drawn.
        if (sharedPrefs.getString("selectedfilters", "").trim().equals("")) {
            dragPanelHeight = sliderTitle.getMeasuredHeight() + sliderSubtitle.getMeasuredHeight() + (int) (5 * App.getInstance().scale);
        } else {
            dragPanelHeight = sliderTitle.getMeasuredHeight() + (int) (50 * App.getInstance().scale);
            renderBottomAllergensImages();
        }
        dragview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the sliding layout so the drag itself still
                // works. A touch on the expanded panel's drag area closes the panel.
                if (slidingLayout.isExpanded()) {
                    slidingLayout.collapsePane();
                }
                slidingLayout.intercept = true;
                return false;
            }
        });
        dragview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dragPanelHeight));
        slidingLayout.setPanelHeight(dragPanelHeight);
        slidingLayout.setDragView(dragview);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // On opening, the action bar hides, the icon bar empties, and the subtitle shows
                // again. The panel height is recomputed from freshly measured title and subtitle,
                // and the open/close button text changes.
                getActionBar().hide();
                sliderSubtitle.setVisibility(View.VISIBLE);
                selectedFiltersImagesBar.removeAllViews();
                sliderTitle.measure(widthMeasureSpec, heightMeasureSpec);
                sliderSubtitle.measure(widthMeasureSpec, heightMeasureSpec);

                sliderSubtitle.setVisibility(View.VISIBLE);

                int dragPanelHeight = sliderTitle.getMeasuredHeight() + sliderSubtitle.getMeasuredHeight() + (int) (5 * App.getInstance().scale);
                dragview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dragPanelHeight));
                slidingLayout.setPanelHeight(dragPanelHeight);
                ((Button) findViewById(R.id.openclose)).setText("Schlie\u00dfen");
            }

            @Override
            public void onPanelCollapsed(View panel) {
                getActionBar().show();
                selectedFiltersImagesBar.removeAllViews();
                // On closing, the in-memory selectedFilters decides the layout, not the
                // preference. With filters, the height uses the icon bar's last measured height
                // plus 10 scaled px and the icons are redrawn. Without filters, the panel falls
                // back to title + subtitle + 5 scaled px.
                if (selectedFilters.size() > 0) {
                    int dragPanelHeight = sliderTitle.getMeasuredHeight() + selectedFiltersImagesBar.getMeasuredHeight() + (int) (10 * App.getInstance().scale);
                    dragview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dragPanelHeight));
                    slidingLayout.setPanelHeight(dragPanelHeight);
                    renderBottomAllergensImages();
                } else {
                    selectedFiltersImagesBar.removeAllViews();
                    sliderTitle.measure(widthMeasureSpec, heightMeasureSpec);
                    sliderSubtitle.measure(widthMeasureSpec, heightMeasureSpec);

                    sliderSubtitle.setVisibility(View.VISIBLE);

                    int dragPanelHeight = sliderTitle.getMeasuredHeight() + sliderSubtitle.getMeasuredHeight() + (int) (5 * App.getInstance().scale);
                    dragview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dragPanelHeight));
                    slidingLayout.setPanelHeight(dragPanelHeight);
                }
                ((Button) findViewById(R.id.openclose)).setText("\u00d6ffnen");
            }

            @Override
            public void onPanelAnchored(View panel) {
                // Handled as a collapse. The anchor point is set to 0, so there is no separate
                // half-open state to lay out.
                onPanelCollapsed(panel);
            }
        });


        renderFilterTable();
    }

    /**
     * Draws the selected filter icons into the collapsed panel's bar. It parses the stored list;
     * for example "2,5,7" becomes [2, 5, 7]. An empty preference leaves the current in-memory list
     * unchanged. When any filters exist, the subtitle is hidden in favour of the icons.
     */
    private void renderBottomAllergensImages() {
        String filters = sharedPrefs.getString("selectedfilters", "").replace("[", "").replace("]", "").replace(" ", "");
        if (!filters.equals("")) {
            selectedFilters = new ArrayList<>();
            selectedFilters.clear();
            for (String filter : filters.split(","))
                selectedFilters.add(Integer.parseInt(filter.trim()));
        }
        if (selectedFilters.size() > 0) {
            selectedFiltersImagesBar.setVisibility(View.VISIBLE);
            selectedFiltersImagesBar.measure(widthMeasureSpec, heightMeasureSpec);
            selectedFiltersImagesBar.setVisibility(View.VISIBLE);
            selectedFiltersImagesBar.removeAllViews();
            selectedFiltersImagesBar.removeAllViewsInLayout();
            selectedFiltersImagesBar.setPadding(0, 3, 0, 0);
            ImageView filterImageSelected;
            boolean showDots = false;
            int numberOfImages = 0;
            if (selectedFilters.size() > 0) {
                // Number of icon slots is bar width / icon size. For example, 1080 / 120 = 9. With
                // 9 or more filters, the loop stops when loops reaches 9, so 8 icons plus the
                // "more" image show. Before layout the width is 0, so the slot count is 0, loops
                // never equals it, and every icon is drawn followed by the "more" image.
                numberOfImages = selectedFiltersImagesBar.getWidth() / (int) (40 * App.getInstance().scale);
                if (selectedFilters.size() >= numberOfImages)
                    showDots = true;
            }
            int loops = 1;
            for (Integer item : selectedFilters) {
                if (showDots) {// the bottom allergens field is full
                    if (loops == numberOfImages) // we reached the limit
                    {
                        break;
                    }
                }
                filterImageSelected = new ImageView(getApplicationContext());
                // Looks up the icon by position in the comma-separated FilterIcons config, shifted
                // by one because tags are 1-based. For example, filter 3 uses the third name with
                // "_selected" appended.
                filterImageSelected = ACKColorUtility.setImageFromDrawableString(getApplicationContext(), filterImageSelected, PEConfigReader.getModuleByString(featureName).getString("FilterIcons").split(",")[item - 1] + "_selected");
                filterImageSelected.setLayoutParams(new ViewGroup.LayoutParams((int) (40 * App.getInstance().scale), (int) (40 * App.getInstance().scale)));
                selectedFiltersImagesBar.addView(filterImageSelected);
                loops++;
            }
            if (showDots) { // the bottom allergens field is full
                ImageView dotsImage = new ImageView(getApplicationContext());
                dotsImage = ACKColorUtility.setImageFromDrawableString(getApplicationContext(), dotsImage, "more");
                dotsImage.setTag("moreimg");
                selectedFiltersImagesBar.addView(dotsImage);
                } else {
                // Without overflow, any "more" image that is still attached is taken out by its
                // tag.
                if (selectedFiltersImagesBar.findViewWithTag("moreimg") != null)
                    selectedFiltersImagesBar.removeView(selectedFiltersImagesBar.findViewWithTag("moreimg"));
                }
            sliderSubtitle.setVisibility(View.GONE);

        }
        }

    /**
     * Once the window has focus the bar has a real width, so the icons are redrawn here with a
     * correct slot count whenever filters are stored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!sharedPrefs.getString("selectedfilters", "").trim().equals("")) {
            renderBottomAllergensImages();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Screen view tracking. The screen name is the module's TitleAnalytics value plus the
        // overview suffix, and the module title is sent as the third argument.
        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.FilteredListArticle_Overview_ScreenSuffix,
                PEConfigReader.getModuleByString(featureName).getString("Title")
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Die Einkaufsliste kann inzwischen geändert worden sein (Detail, Einkaufsliste): die
        // Merklisten-Symbole der Zeilen neu zeichnen
        if (adapter != null) {
            adapter.requeryTable(true);
        }
    }

    /**
     * Builds one clickable row per FilterValues entry. The 1-based index ties each row to its
     * FilterIcons position, to its row tag, and to the numbers kept in "selectedfilters". Each
     * row's flipper holds the plain icon at child 0 and the selected icon at child 1.
     */
    private void renderFilterTable() {
        TableLayout filterTable = (TableLayout) findViewById(R.id.filtertable);
        int index = 1;
        String[] filterValues = PEConfigReader.getModuleByString(featureName).getString("FilterValues").split(",");

        for (String filterItem : filterValues) {
            // Add the TableRow(s)
            final RelativeLayout row = (RelativeLayout) vi.inflate(R.layout.activity_filteredlistarticlefilter_rowlayout, null);
            TextView maintext = (TextView) row.findViewById(R.id.mainText);
            final ViewFlipper imageFlipper = (ViewFlipper) row.findViewById(R.id.viewFlipper);
            final ImageView filterImage = new ImageView(FilteredListArticleActivity.this);
            filterImage.setImageDrawable(App.getInstance().getResources().getDrawable(DrawableUtil.getDrawableIntByName(PEConfigReader.getModuleByString(featureName).getString("FilterIcons").split(",")[index - 1])));
            imageFlipper.addView(filterImage);

            final ImageView filterImageSelected = new ImageView(FilteredListArticleActivity.this);
            filterImageSelected.setImageDrawable(App.getInstance().getResources().getDrawable(DrawableUtil.getDrawableIntByName(PEConfigReader.getModuleByString(featureName).getString("FilterIcons").split(",")[index - 1] + "_selected")));
            imageFlipper.addView(filterImageSelected);
            imageFlipper.setInAnimation(this, R.anim.grow_from_middle);
            imageFlipper.setOutAnimation(this, R.anim.shrink_to_middle);

            maintext.setText(filterItem);
            maintext.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_table_normaltext));

            row.setTag(index);
            final ImageView imageHighlight = (ImageView) row.findViewById(R.id.filterhighlightimage);
            final Animation leftToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.left_to_right);
            if (leftToRightAnimation != null) {
                leftToRightAnimation.setFillAfter(true);
            }

            // Highlight and icon sizes follow the text size. For example, a 42 px text gives 84 px
            // squares.
            imageHighlight.getLayoutParams().height = (int) maintext.getTextSize() * 2;

            imageFlipper.getLayoutParams().height = (int) maintext.getTextSize() * 2;
            imageFlipper.getLayoutParams().width = (int) maintext.getTextSize() * 2;
            // set the animation to fill after completion
            final Animation rightToLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_to_left);
            if (rightToLeftAnimation != null) {
                rightToLeftAnimation.setFillAfter(true);
            }

            // get the filter list and look if the filter is active

            if (!isKioskMode) {
                // Outside kiosk mode, a row whose index appears in the stored list starts with its
                // selected icon shown and its highlight visible.
                String activeFilters = sharedPrefs.getString("selectedfilters", "");
                List<String> tmpList = new ArrayList<>();

                for (String h : activeFilters.split(","))
                    tmpList.add(h.trim());

                for (String fi : tmpList) {
                    if (fi.trim().equals(index + "")) {
                        imageFlipper.setDisplayedChild(1);
                        imageHighlight.setVisibility(View.VISIBLE);
                        }
                    }
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Child 1 showing means the filter is active, so a click deactivates it.
                    // Otherwise the click activates it. The row tag is an Integer, so removing it
                    // from selectedFilters removes that value, not a position.
                    if (imageFlipper.getDisplayedChild() == 1) {
                        GA.trackEvent(MLFGaIntStrings.FilteredListArticle_Filter_Category, MLFGaIntStrings.FilteredListArticle_Filter_Action_Deactivated, (String) ((TextView)row.findViewById(R.id.mainText)).getText());

                        /* filter is selected so we deselect the filter */
                        selectedFilters.remove(row.getTag());
                        // animation
                        if (leftToRightAnimation != null) {
                            imageHighlight.startAnimation(leftToRightAnimation);
                        }
                        String filters = sharedPrefs.getString("selectedfilters", "");
                        if (!filters.replace("[", "").replace("]", "").replace(" ", "").trim().equals("")) {
                            List<String> tmpList = new ArrayList<>();
                            if (!filters.equals("")) {
                                for (String s : filters.split(","))
                                    tmpList.add(s);
                            }
                            // Stored lists contain no spaces, so the entries split from the raw
                            // string match String.valueOf of the tag directly.
                            int rindex = (int) row.getTag();
                            if (tmpList.contains(String.valueOf(rindex)))
                                tmpList.remove(String.valueOf(rindex).trim());
                            // Sorted numerically, then the list's toString form is stripped. For
                            // example, "[1, 3]" becomes "1,3", and removing the last filter yields
                            // "[]", which becomes the empty string.
                            Collections.sort(tmpList, new StringListNumberComparator());
                            filters = tmpList.toString();
                            SharedPreferences.Editor e = sharedPrefs.edit();
                            e.putString("selectedfilters", filters.replace("[", "").replace("]", "").replace(" ", "").trim());
                            e.commit();
                            }
                    } else {
                        GA.trackEvent(MLFGaIntStrings.FilteredListArticle_Filter_Category, MLFGaIntStrings.FilteredListArticle_Filter_Action_Activated, (String) ((TextView)row.findViewById(R.id.mainText)).getText());

                        /* we are filtering so let's add the allergen to the list */
                        Integer tag = (Integer) row.getTag();
                        // Adds the tag only if absent, so repeated clicks do not duplicate entries
                        // in the in-memory list or in the stored list.
                        if (!selectedFilters.contains(tag))
                            selectedFilters.add(tag);
                        // animation
                        if (rightToLeftAnimation != null) {
                            imageHighlight.startAnimation(rightToLeftAnimation);
                        }
                        String filters = sharedPrefs.getString("selectedfilters", "").replace("[", "").replace("]", "").replace(" ", "");

                        List<String> tmpList = new ArrayList<>();
                        if (!filters.equals("")) {
                            for (String s : filters.split(","))
                                tmpList.add(s.trim());
                        }
                        int rindex = (int) row.getTag();
                        String rindexString = String.valueOf(rindex);
                        if (!tmpList.contains(rindexString))
                            tmpList.add(rindexString);
                        Collections.sort(tmpList, new StringListNumberComparator());
                        filters = tmpList.toString();
                        SharedPreferences.Editor e = sharedPrefs.edit();
                        e.putString("selectedfilters", filters.replace("[", "").replace("]", "").replace(" ", "").trim());
                        e.commit();
                    }
                    // Refilters the list with the stored search text after the preference change
                    // has been committed.
                    adapter.reinit();
                    adapter.getFilter().filter(sharedPrefs.getString("searchstring", ""));
                    adapter.requeryTable(true);
                    // With exactly two children, showNext alternates between the plain and
                    // selected icon, using the grow and shrink animations set above.
                    imageFlipper.showNext();
                }
            });
            filterTable.addView(row);
            index++;
            }
    }

    /**
     * Returns 0 in kiosk mode. Otherwise it looks up the platform status bar dimension and returns
     * 0 when that resource is not found.
     */
    public int getStatusBarHeight() {
        if (App.getInstance().kioskModeActive) {
            return 0;
        }
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the search view's default; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        adapter.reinit();
        if (TextUtils.isEmpty(searchView.getQuery())) {
            adapter.getFilter().filter("");
            getListView().clearTextFilter();
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putString("searchstring", "");
            e.commit();
            } else {
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putString("searchstring", s);
            e.commit();
            adapter.getFilter().filter(s);
            }
        return true;
    }

    /**
     * Looks the list up by the platform list id on each call; it is not cached.
     */
    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    /**
     * Orders index strings by numeric value rather than by characters. For example, "9" sorts
     * before "10", where plain string order would put "10" first. A non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    public class StringListNumberComparator implements Comparator<String> {
        public int compare(String str1, String str2) {

            return str1.trim().equals(str2.trim()) ? 0 : Integer.parseInt(str1.trim()) < Integer.parseInt(str2.trim()) ? -1 : 1;

        }
    }
}
