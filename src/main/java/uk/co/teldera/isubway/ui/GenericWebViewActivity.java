/*
 * Shows one web page in a WebView below a toolbar, configured from intent extras for the URL,
 * title, analytics screen name and the JavaScript and zoom switches. setupLayout builds the
 * WebView on its first call and reattaches that same instance whenever the layout is re-inflated
 * on a configuration change, so the loaded page survives. Page-load callbacks swap the progress
 * bar for the WebView, and the back key walks the WebView history before closing. onResume and
 * onPause open and close a timed analytics event under the screen name.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.newyorksub.R;

/*
 * Will contain some options in intent
 * URL: The Url to load
 * Title: The Title of the Actionbar
 */

@SuppressLint("SetJavaScriptEnabled")
public class GenericWebViewActivity extends BaseActivity {
    private String url;
    private WebView webView;
    private FrameLayout webViewHolder;
    /**
     * This is the default analytics name. An "analytics" extra replaces it before onResume first
     * reads it, and onPause must end the event under the same name.
     */
    private String screenName = "Generic WebView Screen";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    private void setupLayout() {
        // Inflate view from xml
        setContentView(R.layout.simplewebview_activity_layout);

        toolbar = findViewById(R.id.toolbar);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webViewHolder = findViewById(R.id.myWebViewHolder);

        // The null check makes this block run only on the first call. Later calls from
        // onConfigurationChanged skip it and just add the existing WebView to the freshly inflated
        // holder.
        if (webView == null) {
            final ProgressBar progressBar = findViewById(R.id.myProgressBar);

            this.webView = new WebView(this);

            boolean jsEnabled = false;
            boolean zoomEnabled = false;
            boolean zoomControls = false;

            // Without extras, url stays null and all three WebView switches stay off.
            final Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // The extras replace the default screen name only when they carry an "analytics"
                // value.
                this.screenName = extras.getString("analytics", this.screenName);
                this.url = extras.getString("url");
                this.setTitle(extras.getString("title"));
                jsEnabled = extras.getBoolean("js_enabled", false);
                zoomEnabled = extras.getBoolean("zoom_enabled", false);
                zoomControls = extras.getBoolean("zoom_controls", false);
            }

            webView.getSettings().setJavaScriptEnabled(jsEnabled);
            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setBuiltInZoomControls(zoomControls);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // Show webview
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                    // Show webview
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    final Toast errorToast = Toast.makeText(GenericWebViewActivity.this, getString(R.string.webview_load_failed), Toast.LENGTH_LONG);
                    errorToast.show();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            this.webView.loadUrl(this.url);
            // The WebView stays hidden behind the progress bar until onPageFinished or
            // onReceivedError makes it visible again.
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        webViewHolder.addView(webView);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (webView != null) {
            // A View can have only one parent, and the field still points at the old holder here.
            // The WebView must therefore be detached before setupLayout re-inflates the layout and
            // calls addView on the new holder.
            webViewHolder.removeView(webView);
        }

        super.onConfigurationChanged(newConfig);
        setupLayout();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate builds the WebView through setupLayout before this runs, so the saved history
        // is restored into the instance created there.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.logFlurryEventWithFlag(this.screenName, true);
    }

    @Override
    protected void onPause() {
        AnalyticsManager.endFlurryTimedEvent(this.screenName);

        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return this.screenName;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through the WebView's own history while it has any and finishes the activity
        // only when none remains. Either way the key event is consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
