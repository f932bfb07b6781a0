/*
 * Opens the page from the "URL" extra in a WebView that fills the activity, with JavaScript
 * enabled, and takes the window title from the "TITLE" extra.
 */
package de.rennotia.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page "URL" full screen under the title "TITLE"; links stay inside.
 */
public class HonestlyWebFullActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("TITLE"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
