/*
 * Shows the planned service changes page in a WebView with pull to refresh, and pops up a delayed
 * message dialog when the fragment was opened with arguments. onCreateView works out the URL,
 * where a non-empty remote config value replaces the string resource. It loads that URL and sets a
 * WebViewClient that stops the refresh spinner and hides the progress bar when a page finishes,
 * keeps link navigation inside the view, and swaps in a bundled offline page when the main page
 * fails to load. A pull to refresh reloads the same URL. When arguments exist they are kept in a
 * field, read one second later by showPendingMessage, and cleared once the dialog has been shown.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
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
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class PlannedServiceChangesFragment extends uk.co.teldera.isubway.ui.AppIndexingFragment {

    /**
     * TAG is returned both as the screen path and as the index name below.
     */
    public static final String TAG = "y";

    @Override
    protected String getScreenPath() {
        return TAG;
    }
    @Override
    protected String getIndexName() {
        return TAG;
    }

    /**
     * Holds the fragment arguments until the delayed dialog uses them; it is set back to null
     * afterwards so the dialog appears only once.
     */
    private Bundle arguments;
    private SwipeRefreshLayout refreshLayout;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Worked out once in onCreateView and reused by pull to refresh, so a refresh goes back to
     * this page rather than to whatever page the user navigated to.
     */
    private String url;

    public static Fragment newInstance() {
        return new PlannedServiceChangesFragment();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_service_changes_webview, container, false);
        // Top padding equals the toolbar height so the content starts below the toolbar.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
        //noinspection ConstantConditions
        getHomeActivity().selectDrawerItem(R.id.drawer_planned_service_changes);
        webView = rootView.findViewById(R.id.planned_services_webview);
        refreshLayout = rootView.findViewById(R.id.ps_swiperefresh);
        progressBar = rootView.findViewById(R.id.ps_progress);

        if(getActivity() != null) {
            getActivity().setTitle(getString(R.string.title_planned_changes));
        }

        url = getString(R.string.planned_changes_url);
        // The config value wins only when it is both non-null and non-empty; otherwise the string
        // resource stays.
        if (TagContainerManager.getConfigValue("plannedServiceChangesUrlKey") != null) {
            if (!TagContainerManager.getConfigValue("plannedServiceChangesUrlKey").equals("")) {
                url = TagContainerManager.getConfigValue("plannedServiceChangesUrlKey");
            }
        }

        webView.loadUrl(url);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
            // Loading the request URL here and returning true keeps every followed link inside
            // this WebView instead of leaving the navigation to default handling.
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // for API level 21 or greater
                view.loadUrl(String.valueOf(request.getUrl()));
                return true;
            }
            // This overload also fires for failed subresources; only a failed page load replaces
            // the page with the bundled offline page.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request != null && !request.isForMainFrame()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                // The offline page also triggers onPageFinished, which hides the progress bar.
                webView.loadUrl("file:///android_asset/NoInternetConnection.html");
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){

                // Reload the page
                webView.loadUrl(url);

            }
        });

        // Only a fragment created with arguments schedules the dialog; newInstance sets none.
        if(getArguments() != null){

            arguments = getArguments();

            scheduleAlert();

        }

        return rootView;
    }

    private void scheduleAlert() {

        Handler handler = new Handler();
        // Handler() binds to the looper of the calling thread, here the main thread running
        // onCreateView, so the dialog is shown on the UI thread one second later.
        handler.postDelayed(this::showPendingMessage, 1000);

    }

    private void showPendingMessage() {

        // Both keys must be present. If the activity is gone the check fails, and the arguments
        // stay set.
        if (getActivity() != null && arguments != null && arguments.getString("mxd_title") != null && arguments.getString("mxd_body") != null) {

            String title = arguments.getString("mxd_title");
            String msg = arguments.getString("mxd_body");

            Utils.createDialog(getActivity(), title, msg).create().show();

            arguments = null;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is reported on every resume, not only on first creation.
        AnalyticsManager.setFragmentScreen(this, "Menu - Planned Service Changes");
    }

}
