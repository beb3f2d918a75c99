/*
 * Shows a web page, whose address comes from the oyster_url string resource, in a WebView with
 * pull-to-refresh and a progress bar. onCreateView highlights the balance drawer item and starts
 * the load. It also installs a WebViewClient that keeps every link inside the view, hides the
 * spinners when a page finishes and swaps failed main-frame loads for a bundled offline page.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.newyorksub.R;

public class OysterWebViewFragment extends BaseFragment {
    public static Fragment newInstance() {
        return new OysterWebViewFragment();
    }

    private ProgressBar progressBar;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_oyster_webview, container, false);
        // Pads the top by the toolbar height so the page starts below the toolbar.
        root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
        getHomeActivity().selectDrawerItem(R.id.drawer_balance);

        webView = (WebView) root.findViewById(R.id.oyster_webview);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.ow_swiperefresh);
        progressBar = root.findViewById(R.id.ow_progress);

        if (this.getActivity() != null) {
            this.getActivity().setTitle(getString(R.string.title_oyster));
        }

        webView.loadUrl(getString(R.string.oyster_url));

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the refresh spinner and hides the progress bar when any page finishes, the
                // offline page included.
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is loaded in this WebView; returning true stops it being handed
                // to another app.
                view.loadUrl(String.valueOf(request.getUrl()));
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // ERROR_UNKNOWN is ignored. Any other main-frame error swaps in the bundled offline
                // page.
                if (request.isForMainFrame() && error.getErrorCode() != WebViewClient.ERROR_UNKNOWN) {
                    swipeRefresh.setRefreshing(false);
                    webView.loadUrl("file:///android_asset/NoInternetConnection.html");
                }
            }
        });

        // A pull reloads the address from the resource, not the current page, so it also leaves
        // the offline page.
        swipeRefresh.setOnRefreshListener(() -> webView.loadUrl(getString(R.string.oyster_url)));

        return root;
    }

    @Override
    protected String getIndexName() {
        return "OysterWebViewFragment";
    }

    @Override
    protected String getScreenPath() {
        return "OysterWebViewFragment";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Names the analytics screen each time the fragment resumes.
        AnalyticsManager.setFragmentScreen(this, "Menu - Balance Screen");
    }
}
