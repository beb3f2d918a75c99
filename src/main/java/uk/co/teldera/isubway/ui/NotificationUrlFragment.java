/*
 * Shows the web page linked from a notification inside a WebView, with the notification title as
 * the activity title. newInstance packs the title and link into arguments, and onCreateView reads
 * them and loads the link. The installed client hides the spinner and the refresh indicator when a
 * page finishes, keeps followed links in the same WebView, and shows a bundled no-connection page
 * when the main frame fails. Pull-to-refresh always reloads the original link.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import uk.co.teldera.newyorksub.R;

public class NotificationUrlFragment extends BaseFragment {
	private WebView webView;
	private ProgressBar progressBar;
	private String currentUrl = "";
	private SwipeRefreshLayout refreshLayout;

	@Override
	protected String getScreenPath() {
		return TAG;
	}

	@Override
	protected String getIndexName() {
		return TAG;
	}

	/**
	 * Also returned by getScreenPath and getIndexName, so both identify this screen by the same
	 * string.
	 */
	public static final String TAG = "uk.co.teldera.isubway.ui.r";

	public static NotificationUrlFragment newInstance(String title, String link) {
		Bundle args = new Bundle();
		args.putString("notificationTitle", title);
		args.putString("notificationLink", link);

		NotificationUrlFragment fragment = new NotificationUrlFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_notification_url, container, false);
		root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
		getHomeActivity().setDrawerIndicatorEnabled(false);
		progressBar = (ProgressBar) root.findViewById(R.id.notification_url_progress);
		progressBar.setVisibility(View.VISIBLE);
		webView = (WebView) root.findViewById(R.id.webview_notification_url);
		refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.notification_url_swiperefresh);
		Bundle args = getArguments();

		// Without arguments no page is loaded and no client is installed, so the progress bar
		// stays visible.
		if (args != null && args.size() > 0) {
			String notificationTitle = args.getString("notificationTitle", "");
			currentUrl = args.getString("notificationLink", "");

			getActivity().setTitle(notificationTitle);

			webView.loadUrl(currentUrl);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					refreshLayout.setRefreshing(false);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL here and returning true keeps followed links inside this
					// WebView.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// Failures of images, scripts and other sub-resources are ignored; only a
					// main-frame failure replaces the page.
					if (!request.isForMainFrame()) {
						return;
					}
					refreshLayout.setRefreshing(false);
					// currentUrl is left unchanged, so a pull-to-refresh after this retries the
					// original link.
					webView.loadUrl("file:///android_asset/NoInternetConnection.html");
				}
			});
		}

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Reloads the link from the arguments, not the page the user has since navigated
				// to.
				webView.loadUrl(currentUrl);
			}
		});
		getHomeActivity().refreshToolbar();

		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items other screens added, so this screen shows no menu items.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// Returning true marks the home item as handled, so super is not called for it.
				selectMapScreen();
				return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
}
