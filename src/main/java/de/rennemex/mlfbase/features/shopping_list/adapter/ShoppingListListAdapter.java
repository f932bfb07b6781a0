/*
 * Shows every stored shopping-list entry as a list row and lets the user change entries in place.
 * getCount and getView each run a fresh query on the DAO reached through App, so a row position is
 * an index into that query result rather than into a list held by the adapter. getView chooses
 * icons and click actions from the organize flag, the entry's origin and its cell mode. Each click
 * writes the entry back through the DAO and calls refreshListView, which notifies the list so rows
 * are rebuilt from the database. toggleOrganize only flips the flag, so the change shows after the
 * next redraw.
 */
package de.rennemex.mlfbase.features.shopping_list.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.groupedtable.recipe.GroupedTableRecipeDetailActivity;
import de.rennemex.mlfbase.features.recipes.RecipesActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

/**
 * Adapter für die Anzeige einer Produktliste innerhalb des Warenkorbs.
 * Was so eine Produktliste für Inhalte haben kann, ist in
 * der Klasse "ShoppingListModel" hinterlegt.
 */
public class ShoppingListListAdapter extends BaseAdapter {

    /**
     * Width spec capped at the display width plus an unspecified height spec. Both are built once
     * and reused in getView to measure the text before the row height is chosen.
     */
    int widthMeasureSpec;
    int heightMeasureSpec;
    /**
     * Module name passed to PEConfigReader.getModuleByString for the font settings, dialog texts
     * and analytics titles.
     */
    private String featureConfig;
    /**
     * Empty-state label supplied by the caller; refreshListView only ever switches it to visible.
     */
    private TextView textViewEmpty;
    /**
     * When true, recipe and article rows get their icon but no listener that opens a detail
     * screen; user-entered rows still open the edit dialog.
     */
    private boolean doNotLinkItems;
    /**
     * Organize mode swaps link and delete icons for plus and minus quantity buttons, and makes row
     * taps do nothing.
     */
    private Boolean organizeTurnedOn = false;


    public ShoppingListListAdapter(final String config, final TextView mTextView, boolean noLinks) {
        // Referenz auf das Leermeldungs-TextView
        textViewEmpty = mTextView;
        // AT_MOST with the display width lets the measured text wrap at screen width, while
        // UNSPECIFIED lets its height grow to as many lines as it needs.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(App.getInstance().DisplayWidth, View.MeasureSpec.AT_MOST);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.doNotLinkItems = noLinks;
        this.featureConfig = config;
    }

    /**
     * Methode zum Togglen des Organize-Modus
     */
    public void toggleOrganize() {
        // Rows already on screen keep their old buttons until getView runs again, for example
        // after refreshListView.
        organizeTurnedOn = !organizeTurnedOn;
    }

    public void refreshListView() {
        // The list is queried only to test for emptiness; since the adapter keeps no copy,
        // notifying is enough for getCount and getView to read the database again.
        List<ShoppingListModel> shoppingListModelList = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
        if (shoppingListModelList.size() <= 0) {
            textViewEmpty.setVisibility(View.VISIBLE);
        }
        ShoppingListListAdapter.this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counted from a fresh query each time, so it matches what getView reads at the same
        // position as long as the query order stays stable.
        List<ShoppingListModel> shoppingListModelList = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
        return shoppingListModelList.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is exposed here; getView resolves the entry itself from the query
        // result by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) App.getInstance().getSystemService(App.getInstance().LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so no listener,
        // enabled state or animation carries over from an earlier row.
        View rowView = inflater.inflate(R.layout.activity_shoppinglist_rowlayout, parent, false);
        final TextView textView = (TextView) rowView.findViewById(R.id.mainText);
        App.getInstance().processTableItemsTextColor(rowView);

        //get Item from DB
        List<ShoppingListModel> shoppingListModelList = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
        // position indexes the same query order that getCount counted.
        final ShoppingListModel item = shoppingListModelList.get(position);
        //construct text
        String itemText = "";
        // Builds "quantity unit name". For example quantity 2, unit "kg " and name " Mehl" give "2
        // kg Mehl". With a null or zero quantity the number is left out and the text starts with
        // the space before the unit.
        if (item.getQuantity() != null && item.getQuantity().intValue() != 0) {
            itemText += item.getQuantity();
        }
        if (item.getQuantityUnit() != null) {
            itemText += " " + (item.getQuantityUnit().trim());
        }
        if (item.getItemName() != null) {
            itemText += " " + (item.getItemName().trim());
        }
        textView.setText(itemText);


        // With custom fonts on, "fonts/<CustomFontName>.ttf" is loaded from assets and
        // CustomFontSize is applied in sp. Any exception while doing so falls back to the table
        // text dimension in pixels and leaves the default typeface.
        if (PEConfigReader.getModuleByString(featureConfig).getBool("CustomFontEnabled")) {
            Typeface face = null;
            try {
                face = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/" + PEConfigReader.getModuleByString(featureConfig).getString("CustomFontName") + ".ttf");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PEConfigReader.getModuleByString(featureConfig).getInt("CustomFontSize"));
                textView.setTypeface(face, Typeface.NORMAL);
            } catch (Exception e) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources().getDimensionPixelSize(R.dimen.textsize_table_normaltext));
            }
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getInstance().getResources().getDimensionPixelSize(R.dimen.textsize_table_normaltext));
        }


        // The drag_handle button is the plus button in organize mode and the icon or action button
        // otherwise.
        ImageButton plusButton = (ImageButton) rowView.findViewById(R.id.drag_handle);
        final ImageButton minusButton = (ImageButton) rowView.findViewById(R.id.minus);

        final RelativeLayout layoutMinus = (RelativeLayout) rowView.findViewById(R.id.llleft);
        final RelativeLayout layoutPlus = (RelativeLayout) rowView.findViewById(R.id.llright);

        // Defaults to User because Feature.valueOf throws for a null or unknown origin string, so
        // such entries get the user icon and the edit dialog.
        Feature itemOrigin = Feature.User;
        try {
            itemOrigin = Feature.valueOf(item.getOrigin());
        } catch (Exception e) {
            // unbekannte Herkunft: als Benutzereintrag behandeln
        }
        //SET CELLMODEDEPENDENT IMAGERESOURCE
        if (organizeTurnedOn) {
            //es handelt sich um ein Item, welches angepasst werden kann
            if (itemOrigin == Feature.Recipes || itemOrigin == Feature.GroupedTable_Recipe || itemOrigin == Feature.Offers || itemOrigin == Feature.ArticleDetail || itemOrigin == Feature.FilteredList_Article) {
                // Only entries from recipes, offers or articles have a quantity step that can be
                // adjusted.
                layoutMinus.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
                // Drawables are looked up by name at runtime; getIdentifier yields 0 if a name
                // does not exist in the package.
                int imageResourcePlus = App.getInstance().getResources().getIdentifier("ic_shoppinglist_plus", "drawable", App.getInstance().getPackageName());
                int imageResourceMinus = App.getInstance().getResources().getIdentifier("ic_shoppinglist_minus", "drawable", App.getInstance().getPackageName());
                plusButton.setImageResource(imageResourcePlus);
                minusButton.setImageResource(imageResourceMinus);

                //check if increased quantity would reach 10000
                if ((item.getQuantity() + item.getQuantityStep()) >= 10000) {
                    //disable Button
                    plusButton.setEnabled(false);
                    // A zero-duration AlphaAnimation with fillAfter holds the button at 20%
                    // opacity as its disabled look. For example quantity 9990 with step 20 gives
                    // 10010, so plus is greyed and gets no listener.
                    AlphaAnimation animation = new AlphaAnimation(0.2f, 0.2f);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    plusButton.startAnimation(animation);
                } else {
                    //enable Button
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
                    // Full opacity keeps the enabled look explicit next to the greyed branch.
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    plusButton.startAnimation(animation);
                    plusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adds one step, saves, then refreshes so the new text and the 10000
                            // check are applied on the rebuilt row; the analytics event is sent
                            // last with the item name.
                            item.setQuantity(item.getQuantity() + item.getQuantityStep());
                            App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                            refreshListView();
                            GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsItemIncreaseAmountAction, item.getItemName());
                        }
                    });
                }

                // Minus is greyed when one more step would reach zero or below. For example
                // quantity 5 with step 5 gives 0, so the quantity cannot be stepped down any
                // further.
                if ((item.getQuantity() - item.getQuantityStep()) <= 0) {
                    //disable Button
                    minusButton.setEnabled(false);
                    AlphaAnimation animation = new AlphaAnimation(0.2f, 0.2f);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    minusButton.startAnimation(animation);
                } else {
                    //enable Button
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    minusButton.startAnimation(animation);
                    minusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same save, refresh and track order as the plus button, one step
                            // down.
                            item.setQuantity(item.getQuantity() - item.getQuantityStep());
                            App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                            refreshListView();
                            GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsItemDecreaseAmountAction, item.getItemName());
                        }
                    });
                }
            } else {
                // Other origins get neither button in organize mode.
                layoutMinus.setVisibility(View.GONE);
                layoutPlus.setVisibility(View.GONE);
            }
        } else {
            // Cell mode 1 is an active entry and 2 a struck-through one; for any other value no
            // icon or button action is set here.
            if (item.getCellMode().intValue() == 1) {
                //CELLMODE IST AKTIV
                //Symbol vor dem Item anpassen
                switch (itemOrigin) {
                    case Recipes:
                    case GroupedTable_Recipe:
                        //es handelt sich um ein Rezept, Rezeptsymbol anzeigen
                        int imageResource = App.getInstance().getResources().getIdentifier("ic_shoppinglist_recipe", "drawable", App.getInstance().getPackageName());
                        plusButton.setImageResource(imageResource);
                        if (doNotLinkItems) {
                            //nothing to do
                        } else {
                            // A final copy is needed because itemOrigin is reassigned above and so
                            // cannot be captured by the anonymous listener.
                            final Feature finalItemOrigin = itemOrigin;
                            plusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Recipes opens RecipesActivity and GroupedTable_Recipe the
                                    // grouped-table recipe detail. NEW_TASK is required because
                                    // the activity is started from the application context, not
                                    // from an Activity.
                                    Intent intent = new Intent(App.getInstance(), (finalItemOrigin == Feature.Recipes ? RecipesActivity.class : GroupedTableRecipeDetailActivity.class));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("CALLER_FEATURENAME", item.getFromModule());
                                    intent.putExtra("HIDESHOPPINGLIST", true);
                                    // Only the part before the first "###" is passed on, so
                                    // "abc###2" passes "abc".
                                    intent.putExtra("ARTICLEGUID", item.getArticleGuid().split("###")[0]);
                                    App.getInstance().startActivity(intent);
                                }
                            });
                        }
                        break;
                    // Poster entries get a barcode icon only, with no click action.
                    case Barcode_Poster:
                        //es handelt sich um eine Poster-ArticleGuid. Hier wird ein Barcodesymbol angezeigt
                        int imageResource1 = App.getInstance().getResources().getIdentifier("ic_barcode", "drawable", App.getInstance().getPackageName());
                        plusButton.setImageResource(imageResource1);
                        break;
                    case Offers:
                    case ArticleDetail:
                    case FilteredList_Article:
                        int imageResource2 = App.getInstance().getResources().getIdentifier("icon_flyer", "drawable", App.getInstance().getPackageName());
                        plusButton.setImageResource(imageResource2);
                        if (doNotLinkItems) {
                            //nothing to do
                        } else {
                            plusButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(App.getInstance(), ArticleDetailActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("HIDESHOPPINGLIST", true);
                                    intent.putExtra("ARTICLEGUID", item.getArticleGuid().split("###")[0]);
                                    intent.putExtra("CALLER_FEATURENAME", item.getFromModule());
                                    // Article detail also receives the origin name as the caller
                                    // feature type.
                                    intent.putExtra("CALLER_FEATURETYPE", item.getOrigin());
                                    App.getInstance().startActivity(intent);
                                }
                            });
                        }
                        break;
                    // Covers User and every origin not listed above, including unknown strings
                    // that fell back to User.
                    default:
                        int imageResource3 = App.getInstance().getResources().getIdentifier("ic_shoppinglist_user", "drawable", App.getInstance().getPackageName());
                        plusButton.setImageResource(imageResource3);
                        plusButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Fetched before the dialog is built so that both dialog buttons
                                // can hide the keyboard again.
                                final InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

                                GA.trackView(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics") + MLFGaIntStrings.ShoppingListScreenManualEditSuffix, PEConfigReader.getModuleByString(featureConfig).getString("Title") + "(" + PEConfigReader.getModuleByString(featureConfig).getString("UserContentEditText") + ")");

                                // The field is prefilled with the current name so the user edits
                                // it rather than retyping it.
                                final EditText input = new EditText(v.getRootView().getContext());
                                input.setText(item.getItemName());
                                final AlertDialog dialog = new AlertDialog.Builder(v.getRootView().getContext())
                                        .setMessage(PEConfigReader.getModuleByString(featureConfig).getString("UserContentEditText"))
                                        .setView(input)
                                        .setPositiveButton(PEConfigReader.getModuleByString(featureConfig).getString("UserContentYes"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Stores the typed text as the new name, saves it,
                                                // hides the keyboard, tracks the edit and refreshes;
                                                // the text is saved as typed, an empty field
                                                // included.
                                                if (String.valueOf(input.getText()) != null) {
                                                    item.setItemName(String.valueOf(input.getText()));
                                                    App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                                    GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsManualEditEditAction, item.getItemName());
                                                    refreshListView();
                                                }
                                            }
                                        })
                                        .setNegativeButton(PEConfigReader.getModuleByString(featureConfig).getString("UserContentNo"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                            }
                                        })
                                        .show();
                                // Set on the window of the shown dialog so that the keyboard opens
                                // together with it.
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });
                        break;
                }
            } else if (item.getCellMode().intValue() == 2) {
                //CELLMODE IST DURCHGESTRICHEN
                //"DELETE"-Symbol anzeigen
                textView.setTextColor(Color.RED);
                // The strike-through flag is ORed into the existing paint flags, so other flags
                // stay set; together with the red colour it marks a finished entry.
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                int imageResource = App.getInstance().getResources().getIdentifier("ic_shoppinglist_delete", "drawable", App.getInstance().getPackageName());
                plusButton.setImageResource(imageResource);
                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the entry from the database; the refresh then shows the empty
                        // label if this was the last row.
                        App.getInstance().getDaoSession().getShoppingListModelDao().delete(item);
                        refreshListView();
                        GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsDeleteItemAction, item.getItemName());
                    }
                });
            }
        }

        // Row taps are ignored in organize mode. Otherwise mode 1 becomes 2 and any other value
        // becomes 1, and then the entry is saved and the list refreshed.
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (organizeTurnedOn) {
                    //do nothing (do not react on click)
                } else {
                    //update item
                    if (item.getCellMode().intValue() == 1) {
                        item.setCellMode(2);
                        GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsStrikeThroughAction, item.getItemName());
                    } else {
                        item.setCellMode(1);
                        GA.trackEvent(PEConfigReader.getModuleByString(featureConfig).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsReactivateAction, item.getItemName());
                    }
                    App.getInstance().getDaoSession().getShoppingListModelDao().update(item);
                    refreshListView();
                }
            }
        });

        //Zeilenhöhe anhand des Textes bestimmen, mindestens 50dp
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        // The measured pixel height is divided by App's scale to get dp.
        int mMeasuredTextHeight = textView.getMeasuredHeight();
        float textHeightinDP = (mMeasuredTextHeight / App.getInstance().scale);
        // Rows are at least 50 dp tall. With scale 2.0, text of 80 px is 40 dp, so the row becomes
        // 100 px; text of 150 px is 75 dp and keeps 150 px.
        if (textHeightinDP < 50) {
            mMeasuredTextHeight = (int) (50 * App.getInstance().scale);
        }
        // Layout params exist here because the row was inflated with its parent and attachToRoot
        // false.
        rowView.getLayoutParams().height = mMeasuredTextHeight;
        // Both buttons are fixed to a 50 dp square centred in their RelativeLayout, and they share
        // one params object.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (50 * App.getInstance().scale), (int) (50 * App.getInstance().scale));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        plusButton.setLayoutParams(params);
        minusButton.setLayoutParams(params);
        return rowView;
    }
}
