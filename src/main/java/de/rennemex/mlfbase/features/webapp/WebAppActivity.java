/*
 * Shows a web page for the module named by CALLER_FEATURENAME in a WebView with JavaScript on. The
 * URL is the WEBURL extra when present, else the module's "Url" key; a null or empty result leaves
 * the view blank. Back steps through the page history before leaving the activity, and a screen
 * view is tracked on create and on each restart.
 */
package de.rennemex.mlfbase.features.webapp;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;

/**
 * Web-App: zeigt die Seite (Modul-Key "Url") des WebApp-Moduls CALLER_FEATURENAME in einer WebView.
 * Ein Extra "WEBURL" hat Vorrang vor der Config.
 */
public class WebAppActivity extends BaseActivity {
    protected String featureName;
    /**
     * Kept as a field so onBackPressed can reach the page history.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webapp);
        this.featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links bleiben in der WebView statt im Browser
        webView.setWebViewClient(new WebViewClient());

        // Only a missing extra falls back to the config: an extra that is present but empty stays
        // "", and the check below then loads nothing.
        String url = getIntent().getStringExtra("WEBURL");
        if (url == null) {
            url = PEConfigReader.getModuleByString(featureName).getString("Url");
        }
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onRestart() {
        // Tracks the same view as onCreate when the user returns from another screen.
        super.onRestart();

        GA.trackView(
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("TitleAnalytics"),
                PEConfigReader.getModuleByString(featureName).getString("Title"));
    }

    @Override
    public void onBackPressed() {
        // Zurück geht erst durch den Verlauf der WebView
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // No history left (first page): the default Back closes the activity.
            super.onBackPressed();
        }
    }
}
