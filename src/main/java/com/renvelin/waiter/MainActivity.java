/*
 * Hosts the web app in one full-screen WebView: it turns on JavaScript and DOM storage, gives page
 * scripts a single BluetoothBridge object, and loads the URL from the web_app_url string resource.
 * The progress bar and pull-to-refresh follow the page's load events. The bridge is created once
 * in onCreate and gets the activity's resume and pause calls. If the bridge reports the connect
 * permission missing, it is requested before the first load.
 */
package com.renvelin.waiter;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Shows the waiter web app (string resource web_app_url) in the WebView and hands its pages
 * BluetoothBridge as window.BluetoothBridge.
 */
public class MainActivity extends Activity {

    /**
     * Request code sent with the BLUETOOTH_CONNECT request; this class overrides no result handler
     * that reads it back.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 1;

    /**
     * Kept as a field so onResume and onPause reach the same instance that the WebView exposes to
     * pages.
     */
    private BluetoothBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);

        WebSettings settings = webView.getSettings();
        // Page scripts must run for the page to call the bridge at all.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        bridge = new BluetoothBridge(this);
        // Added before loadUrl at the end of onCreate, because an interface added to a WebView is
        // only visible to pages loaded after it.
        webView.addJavascriptInterface(bridge, "BluetoothBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows below 100 and hides at 100: progress 40 shows it at 40, progress
                // 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Keeps the web app's own links inside the WebView, and ends the pull-to-refresh spinner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
            }
        });
        // A pull reloads the current page, and the spinner stays until onPageFinished above clears
        // it.
        swipeRefresh.setOnRefreshListener(webView::reload);

        // getPairedDevices() and print() need BLUETOOTH_CONNECT on Android 12+.
        if (!bridge.hasConnectPermission()) {
            // The request does not block, so loadUrl below runs whether or not the user grants it.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_BLUETOOTH_CONNECT);
        }

        webView.loadUrl(getString(R.string.web_app_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    protected void onPause() {
        // The bridge is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.onResume.
        bridge.onPause();
        super.onPause();
    }
}
