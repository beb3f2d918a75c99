/*
 * Shows a web page whose address comes from this screen's config "url" key, in a WebView with
 * JavaScript and built-in zoom turned on. onCreate sets up the view once and hands both the
 * WebView and the progress bar to SimpleWebViewClient. onResume then loads the page again each
 * time the screen returns, hiding the WebView and showing the progress bar at that point.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.MenuItem2;
import unnamed.SimpleWebViewClient;

/**
 * This class simply displays a given url in WebView.
 * 
 */
public class SimpleWebViewActivity extends MXBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simplewebview_activity_layout);    
        ProgressBar myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        WebView myWebView = (WebView) findViewById(R.id.myWebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        // The client receives both views so it has access to the page and its progress indicator.
        myWebView.setWebViewClient(new SimpleWebViewClient(this, myWebView, myProgressBar));    
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	Analytics.startScreen("Web View Screen");
    	
    	ProgressBar myProgressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        WebView myWebView = (WebView) findViewById(R.id.myWebView);

        // Gets url from config and loads into webview.
        try {
			// The page is reloaded on every resume, not only after creation. If the "url" lookup
			// throws, the visibility changes below are skipped and nothing is reported.
			myWebView.loadUrl(appConfig.getString("url"));	
			myWebView.setVisibility(View.GONE);
			myProgressBar.setVisibility(View.VISIBLE);
					
		} catch (Exception e) {}
    }
    
    @Override
    protected void onPause() {
    	Analytics.endScreen("Web View Screen");
    	super.onPause();
    }
    
    public static MenuItem2 getMenuItems() {
    	// The menu entry is built from the application context rather than an activity, so it can
    	// be made before this screen exists. It uses the line status title and icon.
    	MenuItem2 item = new MenuItem2();
    	AppController app = AppController.getInstance();
    	item.title = app.context.getString(R.string.line_status_title);
    	item.icon = app.context.getResources().getDrawable(R.drawable.linestatus);
    	return item;
    }
	
    @Override
    protected final String getScreenName() {
		return "Web View Screen";
	}

}
