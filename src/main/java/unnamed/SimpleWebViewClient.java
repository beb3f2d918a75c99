/*
 * Toggles a progress bar and a web view around page loads: onPageStarted shows the bar, and
 * onPageFinished hides the bar (GONE, so it frees its space) and shows the web view stored at
 * construction, which need not be the view the callback passes in.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the progress bar while a page loads and the web view once it has loaded.
 */
public class SimpleWebViewClient extends WebViewClient {
	private final WebView webView;
	private final ProgressBar progressBar;

	public SimpleWebViewClient(final Activity activity, final WebView webView, final ProgressBar progressBar) {
		this.webView = webView;
		this.progressBar = progressBar;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		progressBar.setVisibility(View.GONE);
		// Nothing here hides the web view again, so after the first finished load it stays visible
		// during later loads.
		webView.setVisibility(View.VISIBLE);
	}
}
