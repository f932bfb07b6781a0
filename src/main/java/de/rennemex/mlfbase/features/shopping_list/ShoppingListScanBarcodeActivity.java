/*
 * Runs a camera barcode scan for a shopping-list feature and turns the first decoded code into a
 * list entry. onCreate opens the camera, configures a zbar ImageScanner and attaches a
 * CameraPreview that feeds frames to previewCb and drives a one-second autofocus loop. When a
 * frame decodes, previewing stops and LoadProductByEantask fetches the article by its EAN in the
 * background. It then either raises the quantity of a matching stored entry or inserts a new one
 * through the DAO session. The task's outcome sets the activity result, and the activity also
 * finishes on cancel, back or pause.
 */
package de.rennemex.mlfbase.features.shopping_list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Response;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcode_poster.CameraPreview;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEAppStartReader;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ShoppingListScanBarcodeActivity extends BaseActivity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;

    /**
     * Key passed by the caller under CALLER_FEATURENAME and used for every PEConfigReader lookup:
     * titles, analytics names, the article service, the category and the article name field.
     */
    protected String featureName;

    private ImageScanner scanner;

    /**
     * Shared by the autofocus runnable, the preview callback and releaseCamera. Once false, the
     * autofocus loop stops requesting focus.
     */
    private boolean previewing = true;

    static {
        // Loaded once when the class is initialised, before any ImageScanner is created in
        // onCreate. Only the native zbar needs it; the ZXing-based stand-in runs without it.
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            // no native iconv
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_list_barcode_scanner);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        // GOOGLE ANALYTICS
        GA.trackView(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics") + MLFGaIntStrings.ShoppingListScreenScanSuffix, PEConfigReader.getModuleByString(featureName).getString("Title") + MLFGaIntStrings.ShoppingListScreenScanSuffix);

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 on both axes makes zbar scan every third pixel column and row, which
        // trades some accuracy for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview receives both callbacks, so frame decoding and the autofocus cycle start
        // from here.
        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        Toast toast = Toast.makeText(this, PEConfigReader.getModuleByString(featureName).getString("TextScanDescription"), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shopping_list_barcode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        // Finishing without setResult leaves Android's default RESULT_CANCELED for the caller.
        if (id == R.id.action_cancelbarcodescan) {
            finish();
            result = true;
        } else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground, which also ends the
        // autofocus loop. Nothing opens it again, so the scan ends here.
        releaseCamera();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //Return to previous activity
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);

        finish();
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * previewing is cleared and the preview callback detached before release, so neither the
     * autofocus runnable nor a late frame touches the released camera. The null check lets this
     * run more than once.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Together with autoFocusCB this forms a loop. A focus run completes, a run is posted one
     * second later, and that run focuses again, until previewing turns false.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    private Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            final Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 tells zbar to read the buffer as 8-bit grayscale of width times height bytes,
            // so only the leading luminance plane of the preview frame is scanned.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found, so any nonzero value means at least
            // one code was decoded.
            final int result = scanner.scanImage(barcode);

            if (result != 0) {
                // Detaching the callback and stopping the preview ensures the lookup task is
                // started once per scan rather than once per following frame.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                String resultdata = "";
                // Only the first decoded symbol is kept. If the set were empty, the EAN would stay
                // the empty string.
                for (Symbol sym : syms) {
                    resultdata = sym.getData();
                    break;
                }

                // Google Analytics Track Barcode
                GA.trackEvent(MLFGaIntStrings.ShoppingListEventsScanBarcodeCategory, MLFGaIntStrings.ShoppingListEventsScanBarcodeAction, resultdata);

                // Load details from scan
                new LoadProductByEantask(getApplicationContext(), null, resultdata).execute();
            }
        }
    };

    // Mimic continuous auto-focusing
    private Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Loads the scanned article by its EAN and adds it to the shopping list.
     */
    private class LoadProductByEantask extends AsyncTask<Void, Void, Void> {

        public String itemName;
        ProgressDialog progressDialog;
        private String EAN;
        private Context currentContext;
        private Boolean success = false;
        ShoppingListModel sdm;


        /**
         * progressBar may be null, as the scan callback passes it, and nothing in the task uses
         * it.
         */
        public LoadProductByEantask(Context context, ProgressDialog progressBar, String EAN) {
            this.progressDialog = progressBar;
            this.EAN = EAN;
            this.currentContext = context;
        }

        /**
         * This method load an article from the server into the shopping list
         * using the article ean number
         *
         * @param voids
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Being offline is only recorded for analytics, and the request is still
                // attempted. A failed request then lands in the outer catch.
                if (!NetworkStateUtil.isOnline(this.currentContext)) {
                    GA.trackEvent(MLFGaIntStrings.NetworkCategory, MLFGaIntStrings.NetworkActionConnect, MLFGaIntStrings.NetworkNoConnection);
                }
                //return the json object
                final String getArticleUrl = PEModulesUrlHelper.GetArticle(PEConfigReader.getModuleByString(featureName).getString("ArticleService"), null, null, this.EAN, PEAppStartReader.getUserGuid(), PEAppStartReader.getAppName(), featureName, PEConfigReader.getModuleByString(featureName).getString("Category"));
                JsonParser parser = new JsonParser();
                Response response = RequestHelper.getInstance().getResponseFromUrl(getArticleUrl);
                JsonObject responseObject = null;
                try {
                    JsonElement responseElement = parser.parse(response.body().charStream());
                    responseObject = responseElement.getAsJsonObject();
                } catch (Exception e) {
                    // Response could not be parsed; abort without result
                    e.printStackTrace();
                    // success was initialised false, so an unparsable response ends as a failure
                    // in onPostExecute.
                    return null;
                }

                JsonObject articleObject = responseObject.get("Article").getAsJsonObject();

                // The lookup key joins the article GUID and the configured name field with "###".
                // For example, GUID abc with name Milk gives abc###Milk, which is the same form
                // stored by setArticleGuid below.
                ShoppingListModel used = getShoppingListItemByArticleGuid(articleObject.get("ArticleGuid").getAsString() + "###" + articleObject.get(PEConfigReader.getModuleByString(featureName).getString("ScanArticleNameField")).getAsString());

                if (used != null) {
                    //Item with same article already exists, increase its quantity
                    int quantity = used.getQuantity() + used.getQuantityStep();
                    used.setQuantity(quantity);
                    itemName = used.getItemName();
                    App.getInstance().getDaoSession().getShoppingListModelDao().update(used);
                } else {

                    //Item is new, save it
                    sdm = new ShoppingListModel();
                    sdm.setItemName(articleObject.get(PEConfigReader.getModuleByString(featureName).getString("ScanArticleNameField")).getAsString());
                    sdm.setArticleGuid(articleObject.get("ArticleGuid").getAsString() + "###" + sdm.getItemName());
                    sdm.setEanNumber(EAN);
                    sdm.setQuantity(1);
                    sdm.setMaxQuantity(9999);
                    sdm.setQuantityStep(1);
                    sdm.setOrigin(Feature.Barcode_Poster.name());
                    sdm.setCellMode(1);

                    App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);
                    itemName = sdm.getItemName();
                }
                GA.trackEvent(MLFGaIntStrings.NetworkCategory, MLFGaIntStrings.NetworkActionLoad, "Artikel: " + itemName);
                success = true;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            Intent returnIntent = new Intent();

            // Runs on the UI thread after doInBackground, so success and itemName are read only
            // after the background work has set them.
            if (success)
            {
                setResult(RESULT_OK, returnIntent);

                //Google Analytics
                GA.trackEvent(PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"), MLFGaIntStrings.ShoppingListEventsScanBarcodeAddAction, itemName);

                //Return to previous activity
                returnIntent = new Intent(ShoppingListScanBarcodeActivity.this, ShoppingListActivity.class);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                returnIntent.putExtra("scanresponse", 3);

                // This replaces the earlier RESULT_OK intent. The caller receives an intent aimed
                // at ShoppingListActivity with scanresponse set to 3.
                setResult(RESULT_OK, returnIntent);
            } else {
                // On failure the result code is the literal 3 instead of RESULT_OK or
                // RESULT_CANCELED.
                setResult(3, returnIntent);
            }

            finish();
        }
    }

    /*****************************
     * Helpers
     ***************************/
    private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid) {
        List<ShoppingListModel> articleList = null;
        try {
            // Matches only entries whose origin is Barcode_Poster and whose stored key equals
            // articleGuid exactly. If several match, the first row returned is used.
            articleList = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Barcode_Poster.name())).where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list();

            // An empty list makes get(0) throw, and the catch turns that, like any query failure,
            // into null, meaning no existing entry.
            return articleList.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
