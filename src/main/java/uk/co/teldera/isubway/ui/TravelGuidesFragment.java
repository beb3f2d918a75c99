/*
 * Shows a hosted travel guide in a WebView under a pull-to-refresh layout, with a progress bar
 * until a page finishes. onCreateView picks the guide title and URL by comparing fixed strings,
 * loads the guide and keeps link taps inside the WebView. A load error in the main frame swaps in
 * a bundled offline page, and pulling to refresh reloads the guide's start URL. onResume reports a
 * screen name picked by the same comparison.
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

public class TravelGuidesFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Takes no arguments; everything is set up in onCreateView.
     */
    public static Fragment newInstance() {
        TravelGuidesFragment fragment = new TravelGuidesFragment();
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_travel_guides, container, false);
        // Top padding equal to the toolbar height keeps the page below the toolbar.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
        // Marks the travel guides entry as selected in the drawer.
        getHomeActivity().selectDrawerItem(R.id.drawer_travel_guides);
        String guideTitle = "";
        String tgUrl = "";
        if ("newyork".equalsIgnoreCase("tubemap")) {
            guideTitle = "London Travel Guide";
            tgUrl = "https://www.travelmaps.example/travel-guides/london-travel-guide/?utm_source=tubemapandroid&utm_medium=sidemenu&utm_campaign=travelguide";
        }
        if ("newyork".equalsIgnoreCase("newyork")) {
            guideTitle = "New York City Guide";
            tgUrl = "https://www.travelmaps.example/travel-guides/new-york-city-travel-guide/?utm_source=newyorkandroid&utm_medium=sidemenu&utm_campaign=travelguide";
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.tg_progress);
        progressBar.setVisibility(View.VISIBLE);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.tg_swiperefresh);
        if (getActivity() != null) {
            getActivity().setTitle(guideTitle);
        }
        webView = (WebView) rootView.findViewById(R.id.webview_travel_guides);
        webView.loadUrl(tgUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished load, including the offline page, so the spinner and the
                // progress bar stop either way.
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation in this WebView
                // instead of handing the link to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // ERROR_UNKNOWN is ignored. Any other error for the main frame replaces the page
                // with the bundled offline page.
                if ((request == null || request.isForMainFrame()) && error.getErrorCode() != WebViewClient.ERROR_UNKNOWN) {
                    refreshLayout.setRefreshing(false);
                    webView.loadUrl("file:///android_asset/NoInternetConnection.html");
                }

            }
        });
        // A final copy is needed because tgUrl is reassigned above and cannot be captured as it
        // is. Refresh therefore always reloads the guide's start URL rather than the current page,
        // so pulling down from the offline page retries the guide.
        final String url = tgUrl;
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(url);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the analytics screen name for the guide shown.
        if ("newyork".equalsIgnoreCase("tubemap")) {
            AnalyticsManager.setFragmentScreen(this, "Menu - London Travel Guide");
        }

        if ("newyork".equalsIgnoreCase("newyork")) {
            AnalyticsManager.setFragmentScreen(this, "Menu - New York City Guide");
        }
    }

    @Override
    protected String getIndexName() {
        return "TravelGuidesFragment";
    }

    @Override
    protected String getScreenPath() {
        return "TravelGuidesFragment";
    }
}
