/*
 * Shows the shopping list stored in the app's DAO session, taking every text, title and menu
 * switch from the config module named by the CALLER_FEATURENAME extra. onCreate resolves the views
 * and the empty-list text, and onStart attaches a fresh adapter to the list. The options menu
 * drives delete-all, sharing by mail, manual entry, barcode scanning and an organize mode.
 * onPrepareOptionsMenu keeps the menu so the organize branch can hide items later. Scanner results
 * return through onActivityResult, which refreshes the adapter.
 */
package de.rennemex.mlfbase.features.shopping_list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.shopping_list.adapter.ShoppingListListAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;

public class ShoppingListActivity extends BaseActivity {

    /**
     * Key for PEConfigReader.getModuleByString on every config lookup; read once from the
     * launching intent in onCreate.
     */
    protected String featureName;
    /**
     * Set only in onPrepareOptionsMenu; the organize branch reads it, so a menu must have been
     * prepared before that item is chosen.
     */
    private Menu menu;
    /**
     * Shown when there are no rows; also handed to the adapter so it can toggle it.
     */
    private TextView textViewEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);
        // Html.fromHtml lets the configured empty-list text carry markup.
        textViewEmpty.setText(Html.fromHtml(PEConfigReader.getModuleByString(featureName).getString("TextEmptyList")));
        // Decided by loading all stored rows: 0 rows gives VISIBLE, 3 rows gives GONE.
        textViewEmpty.setVisibility(App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size() > 0 ? View.GONE : View.VISIBLE);
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only looked up here; the adapter is attached in onStart, which runs after onCreate.
        listView = (ListView) findViewById(R.id.listView);

        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Tracks the screen again each time the activity comes back from being stopped, e.g. after
        // the scanner or mail chooser closes.
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_organize).setTitle(PEConfigReader.getModuleByString(featureName).getString("OrganizeTitle"));
        menu.findItem(R.id.action_share).setTitle(PEConfigReader.getModuleByString(featureName).getString("MailTitle"));
        menu.findItem(R.id.action_deleteall).setTitle(PEConfigReader.getModuleByString(featureName).getString("DeleteAllTitle"));
        if (!PEConfigReader.getModuleByString(featureName).getBool("MailEnabled")) {
            menu.findItem(R.id.action_share).setVisible(false);
        }
        // getCount reflects the adapter's rows, so with an empty list delete-all and share stay
        // hidden even when MailEnabled is true.
        if (listView.getCount() == 0) {
            menu.findItem(R.id.action_deleteall).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
        }

        // Organize needs both its config flag and at least one row.
        if (!PEConfigReader.getModuleByString(featureName).getBool("OrganizeEnabled") || listView.getCount() == 0)
            menu.findItem(R.id.action_organize).setVisible(false);

        // Scanning also needs a back-facing camera, whatever the config says.
        if (!PEConfigReader.getModuleByString(featureName).getBool("ScanEnabled") || !App.hasBackFacingCamera())
            menu.findItem(R.id.action_scanbarcode).setVisible(false);

        if (!PEConfigReader.getModuleByString(featureName).getBool("UserContentEnabled"))
            menu.findItem(R.id.action_createentry).setVisible(false);

        // Kept for onOptionsItemSelected, which hides and shows items directly during organize
        // mode.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shopping_list, menu);

        App.changeColorOfItem(menu.findItem(R.id.action_scanbarcode));
        App.changeColorOfItem(menu.findItem(R.id.action_createentry));

        return true;
    }

    /**
     * Builds the mail body by putting the item list into the {Ingredients} placeholder of
     * MailBody. Each included item becomes "quantity unit name," and every comma is then turned
     * into <br/>. For quantity 2, unit "kg" and name "Flour", the text is "2 kg Flour," and ends
     * as "2 kg Flour<br/>".
     */
    String processMailContent() {
        String mainstring = PEConfigReader.getModuleByString(featureName).getString("MailBody");

        String ingredients = "";

        List<ShoppingListModel> allItemsInList = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();

        // i stays 0, so the i < size check below is true for each item and every included item
        // ends with a comma.
        int i = 0;

        for (ShoppingListModel item : allItemsInList) {
            // Rows with cell mode 2 are left out of the mail.
            if (item.getCellMode().intValue() == 2)
                continue;

            // If getQuantity returns null, intValue throws and the catch adds only the name.
            // Anything already appended for that item before the throw stays in the text.
            try  {
                // A quantity of 0 is omitted, and a null unit is skipped on the next line.
                if (item.getQuantity().intValue() != 0) ingredients += item.getQuantity() + " ";
                if (item.getQuantityUnit() != null) ingredients += item.getQuantityUnit() + " ";
                ingredients += item.getItemName();
                if (i < allItemsInList.size()) ingredients += ",";
            } catch (Exception e) {
                ingredients += item.getItemName();
                if (i < allItemsInList.size()) ingredients += ",";
            }
        }

        // Commas inside item names or units also become line breaks, since the replace covers the
        // whole string.
        return mainstring.replace("{Ingredients}", ingredients.replace(",", "<br/>"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int value = item.getItemId();
        if (value == R.id.action_deleteall) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Only the positive button deletes; the event is tracked before the rows are removed.
            builder.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAllYes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    GA.trackEvent(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                            MLFGaIntStrings.ShoppingListEventsDeleteAllAction,
                            MLFGaIntStrings.ShoppingListEventsDeleteAllLabel);
                    // Removes every stored row before the adapter is notified, so a redraw cannot
                    // show deleted items.
                    App.getInstance().getDaoSession().getShoppingListModelDao().deleteAll();
                    adapter.notifyDataSetChanged();
                    // Set directly, since the list is now empty by definition.
                    textViewEmpty.setVisibility(View.VISIBLE);
                }
            });
            // A null listener just dismisses the dialog.
            builder.setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAllNo"), null);
            builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAll"));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        } else if (value == R.id.action_share) {
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.ShoppingListScreenShareEmailSuffix,
                    PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.ShoppingListScreenShareEmailSuffix);

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_SUBJECT, PEConfigReader.getModuleByString(featureName).getString("MailSubject"));
            // The HTML body is converted to styled text, so the <br/> tags become line breaks in
            // the mail.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(processMailContent()));
            // need this to prompts email client only
            email.setType("message/rfc822");
            // Needed so the chooser can start its target as a new task.
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser title comes from the App module, not from this feature's module.
            startActivity(Intent.createChooser(email, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
            return true;
        } else if (value == R.id.action_createentry) {
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.ShoppingListScreenManualEditSuffix,
                    PEConfigReader.getModuleByString(featureName).getString("Title") + "(" + PEConfigReader.getModuleByString(featureName).getString("UserContentAddText") + ")");

            // Held in a final local so both dialog buttons can hide the keyboard.
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            final EditText input = new EditText(this);
            new AlertDialog.Builder(this).setMessage(PEConfigReader.getModuleByString(featureName).getString("UserContentAddText")).setView(input)
                    .setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("UserContentYes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Blank or whitespace-only input adds nothing, but a non-blank entry
                            // is stored untrimmed.
                            if (!String.valueOf(input.getText()).trim().isEmpty()) {
                                ShoppingListModel newItem = new ShoppingListModel();
                                // A manual row has no origin and cell mode 1, so
                                // processMailContent includes it, since only mode 2 is skipped.
                                newItem.setOrigin(null);
                                newItem.setCellMode(1);
                                newItem.setItemName(String.valueOf(input.getText()));
                                App.getInstance().getDaoSession().getShoppingListModelDao().insert(newItem);
                                // The adapter reloads so the new row appears; the empty text is
                                // hidden because at least one row now exists.
                                adapter.refreshListView();
                                textViewEmpty.setVisibility(View.GONE);
                                GA.trackEvent(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                                        MLFGaIntStrings.ShoppingListEventsManualEditCreateAction,
                                        newItem.getItemName());
                                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            }
                        }
                    }).setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("UserContentNo"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }).show().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return true;
        } else if (value == R.id.action_scanbarcode) {
            // The scanner gets the same feature name so it reads the same config module.
            Intent intent = new Intent(this, ShoppingListScanBarcodeActivity.class);
            intent.putExtra("CALLER_FEATURENAME", featureName);
            // The result arrives in onActivityResult under ZBAR_SCANNER_REQUEST. This branch does
            // not return, so it falls through to the checks below and to super.
            startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        }
        // Organize mode hides every item except the finish item; it uses the stored menu rather
        // than a fresh one.
        if (value == R.id.action_organize) {
            MenuItem organizeItem           = menu.findItem(R.id.action_organize);
            MenuItem scanBarcodeItem        = menu.findItem(R.id.action_scanbarcode);
            MenuItem createEntryItem        = menu.findItem(R.id.action_createentry);
            MenuItem shareItem              = menu.findItem(R.id.action_share);
            MenuItem deleteAllItem          = menu.findItem(R.id.action_deleteall);
            MenuItem organizeFinishItem     = menu.findItem(R.id.action_organize_finish);

            organizeItem.setVisible(false);
            scanBarcodeItem.setVisible(false);
            createEntryItem.setVisible(false);
            shareItem.setVisible(false);
            deleteAllItem.setVisible(false);
            organizeFinishItem.setVisible(true);

            // toggleOrganize flips the adapter's mode, and the finish branch flips it back, so the
            // two calls must stay paired.
            adapter.toggleOrganize();
            adapter.refreshListView();
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.ShoppingListScreenOrganizeSuffix,
                    PEConfigReader.getModuleByString(featureName).getString("Title") + " (" + PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + ")");
        }
        if (value == R.id.action_organize_finish) {
            // The menu is built again, so onPrepareOptionsMenu applies the config, camera and
            // row-count checks to every item.
            invalidateOptionsMenu();

            // Second toggle returns the adapter to normal mode; the refresh redraws the rows to
            // match.
            adapter.toggleOrganize();
            adapter.refreshListView();
            GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                    PEConfigReader.getModuleByString(featureName).getString("Title"));
        }

        // Reached by the scan, organize and finish branches and by any unhandled item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zbar Scanner request code
     */
    private static final int ZBAR_SCANNER_REQUEST = 0;

    private ShoppingListListAdapter adapter;
    private ListView listView;

    @Override
    protected void onStart() {
        super.onStart();

        // A new adapter is built on every start, so the list is rebuilt from storage after
        // returning from another activity. DONOTLINKITEMS defaults to false when absent.
        adapter = new ShoppingListListAdapter(featureName, textViewEmpty, this.getIntent().getBooleanExtra("DONOTLINKITEMS", false));
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK refreshes the list and hides the empty text, result code 3 shows the
        // configured scan error, and any other code changes nothing.
        if (requestCode == ZBAR_SCANNER_REQUEST) {
            if (resultCode == RESULT_OK) {
                adapter.refreshListView();
                textViewEmpty.setVisibility(View.GONE);
            } else if (resultCode == 3) {
                Toast toast = Toast.makeText(this, PEConfigReader.getModuleByString(featureName).getString("TextScanError"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
