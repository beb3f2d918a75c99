/*
 * Shows the balance web page inside the app. onCreate loads a URL taken from string resources into
 * a WebView with JavaScript and wide viewport enabled, under a toolbar and a swipe-to-refresh
 * layout. The back key first steps back through the WebView's history and leaves the screen only
 * when there is none. The toolbar's up button leaves at once. Each resume records a screen view in
 * analytics.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.melvovio.subscription.library.AppWebViewClient;

import uk.co.teldera.isubway.utils.AppUtils;
import analytics.Analytics;
import com.google.firebase.inappmessaging.a_2;
import uk.co.teldera.newyorksub.R;

public class OysterWebViewActivity extends AppCompatActivity
{
    // Views
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;

    @Override
    public final void onBackPressed()
    {
        AppUtils.logDebug("OysterWebViewFragment", "onBackPressed");
        // Back only leaves the screen once the WebView has no earlier page to return to.
        if (webView.canGoBack()) { webView.goBack(); }
        else { super.onBackPressed(); }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oyster_webview);
        MaterialToolbar materialToolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.oyster_webview);
        swipeRefresh = findViewById(R.id.ow_swiperefresh);
        progressBar = findViewById(R.id.ow_progress);
        setSupportActionBar(materialToolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
        setTitle(R.string.menu_balance);
        webView.loadUrl(this.getString(R.string.oyster_url));
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(this, 3));
        swipeRefresh.setOnRefreshListener(new a_2(this, 12));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == android.R.id.home)
        {
            // Calls the superclass directly, skipping this class's WebView history step, so the up
            // button always leaves the screen.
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
        Analytics.trackScreen(this, "Menu - Balance Screen");
    }
}
