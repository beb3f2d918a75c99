package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.MenuItem2;

/**
 * This class allows the user to share the application with others.
 * It presents information to the user and the click on a single button to call up email.
 * There is no real interaction in this class.
 * 
 * On some devices it is necessary to explicitly check the device manufacturer (HTC).
 * 
 */
public class ShareActivity extends MXBaseActivity implements View.OnClickListener {
	
	Button shareButton;
	String appName;
	String subject;
	String bodyText;
	String detailText;
	TextView detailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.share_activity_layout);
    	
    	// Get container.
    	View container = findViewById(R.id.share_view);
    	container.setBackgroundColor(unnamed.Theme.current.getBackgroundColor());
    	
    	// Set and format title
    	TextView titleTextView = (TextView) findViewById(R.id.share_title);
        titleTextView.setBackgroundDrawable(unnamed.Styles.getTitleBackground());
        String titleText = getString(R.string.share_title);
        titleTextView.setText(titleText);
    	
    	
        // Initialise required view access and get app name.
        try {
			// On a JSONException the error is only logged and the remaining fields stay null.
			// String.format then prints "null" for appName.
			appName = appConfig.getString("appName");
			subject = String.format(getString(R.string.share_subject_string), appName);
			bodyText = appConfig.getString("bodyText");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} // Access from config.
        
        // Set detail body text view and add app name.
        detailText = String.format(getString(R.string.share_detail_string), appName);
        detailView = (TextView) findViewById(R.id.shareDetail);
        detailView.setText(detailText);

        // Set button click listener.
        shareButton = (Button) findViewById(R.id.shareButton);    
        shareButton.setOnClickListener(this);
        
	}
    
    /**
     * Static, so a menu can be built without an instance; it uses the application context held by
     * AppController.
     */
    public static MenuItem2 getMenuItems() {
    	MenuItem2 item = new MenuItem2();
    	AppController app = AppController.getInstance();
    	item.title = app.context.getString(R.string.share_title);
    	item.icon = app.context.getResources().getDrawable(R.drawable.share);
    	return item;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Analytics.startScreen("Share Screen");
    	
    }
    
    @Override
    protected void onPause() {
    	Analytics.endScreen("Share Screen");
    	super.onPause();
    }
    
    @Override
    protected final String getScreenName() {
		return "Share Screen";
	}
    
    
    /*
     * Handle UI elements onClick events and perform necessary operations.
     * 
     * @param view the view that had been clicked.
     */
    @Override
    public void onClick(View view) {
    	if (view.getId() == R.id.shareButton) {
    		Analytics.logEvent("Share Action");
    		
    		// HTC devices won't allow ACTION_SEND method so must use ACTION_VIEW with mailto.
    		// The %20 character required to be used instead of '+' character.
    		if ("HTC".equals(Build.MANUFACTURER)) {
    			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    			StringBuilder uriString = new StringBuilder("mailto:");
    			// Each value is percent-encoded separately, so '&', '?' and spaces inside the text
    			// do not break the query.
    			uriString.append("?subject=").append(Uri.encode(subject));    
    			uriString.append("&body=").append(Uri.encode(bodyText));
    			intent.setData(Uri.parse(uriString.toString()));

    			// startActivity throws when no app can handle the intent; the user then sees a
    			// toast instead.
    			try {
    				startActivity(intent);  
    			} catch (Exception e) {
    				Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
    			}
    		} else {
            	// All other devices use standard method.
    			Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // A single empty address leaves the recipient field blank.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                try {
                  // The chooser lists every app that takes text/plain, not only email apps.
                  startActivity(Intent.createChooser(emailIntent, "Share " + appName));
                } catch (Exception e)
                {
                	Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                } 
            }                
    	}
    }
    
    /*
     * Ensure all unnecessary object references are destroyed appropriately.
     * 
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		shareButton = null;
		appName = null;
		subject = null;
		bodyText = null;
		detailText = null;
		detailView = null;
	}
}
