/*
 * Shows the planned service changes page in a WebView, laid out like the balance screen. The URL
 * comes from string resources unless remote config supplies a non-empty replacement. When the
 * activity is launched with extras, it stores them in a public field and hands them to a runnable
 * that runs one second later. The back key walks the WebView history first, the up button leaves
 * directly, and each resume records a screen view.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.melvovio.subscription.library.ExtrasRunnable;
import com.melvovio.subscription.library.AppWebViewClient;

import uk.co.teldera.isubway.utils.AppUtils;
import remoteconfig.RemoteConfig;
import analytics.Analytics;
import com.google.firebase.inappmessaging.a_2;
import uk.co.teldera.newyorksub.R;

public class ServiceStatusPlannedWebviewActivity extends AppCompatActivity
{
    // Views
    public WebView webView;
    public Bundle extras;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;

    // Data
    public String url;

    @Override
    public final void onBackPressed()
    {
        AppUtils.logDebug("ServiceStatusPlannedWebviewActivity", "onBackPressed");
        // Back only leaves the screen once the WebView has no earlier page to return to.
        if (webView.canGoBack()) { webView.goBack(); }
        else { super.onBackPressed(); }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_service_changes_webview);
        MaterialToolbar materialToolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.planned_services_webview);
        swipeRefresh = findViewById(R.id.ps_swiperefresh);
        progressBar = findViewById(R.id.ps_progress);
        setSupportActionBar(materialToolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
        setTitle(getString(R.string.title_planned_changes));
        // The resource URL is the fallback. The remote config value replaces it only when it is
        // both non-null and non-empty.
        url = getString(R.string.planned_changes_url);
        if ((RemoteConfig.getInstance().getString("planned_services_changes_url_key") != null)
            && !RemoteConfig.getInstance().getString("planned_services_changes_url_key").equals(""))
        {
            url = RemoteConfig.getInstance().
                    getString("planned_services_changes_url_key");
        }
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(this, 5));
        swipeRefresh.setOnRefreshListener(new a_2(this, 15));
        // extras is assigned before the runnable is posted, so the field is already set when the
        // runnable runs 1000 ms later. The no-argument Handler posts to the current thread's
        // looper, which here is the thread running onCreate.
        if (this.getIntent().getExtras() != null)
        {
            extras = this.getIntent().getExtras();
            final Handler mHandler = new Handler();
            mHandler.postDelayed(
                    new ExtrasRunnable(ServiceStatusPlannedWebviewActivity.this, 12), 1000L);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == android.R.id.home)
        {
            // Goes straight to the superclass, skipping the WebView history step, so the up button
            // always leaves the screen.
            super.onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Analytics.trackScreen(this, "Menu - Planned Service Changes");
    }
}
