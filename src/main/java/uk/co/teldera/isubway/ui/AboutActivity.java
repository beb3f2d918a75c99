package uk.co.teldera.isubway.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;

import uk.co.teldera.newyorksub.R;

import unnamed.AppController;
import unnamed.Analytics;
import unnamed.MarketMoreClickListener;
import unnamed.MenuEntry;
import unnamed.Styles;

public class AboutActivity extends MXBaseActivity {
	
	ImageView logoView;
	TextView appNameView;
	TextView copyrightView;
	Button marketMoreButton;
	String appTitle;
	String copyright;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_layout);
		
		final TextView title = (TextView) findViewById(R.id.about_title);
		title.setBackgroundDrawable(Styles.getTitleBackground());
		title.setText(getString(R.string.about_title));
		
		// Get references to our controls
		appNameView = (TextView) findViewById(R.id.appString);
		copyrightView = (TextView) findViewById(R.id.copyString);
		
		// Both the package lookup and each appConfig key can throw; the first failure skips every
		// later setText, so those views keep their layout text.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appTitle = appConfig.getString("appName") + " " + versionName;
			copyright = appConfig.getString("copyright");
			// The build string is appended straight after the version name with no separator added
			// here.
			appNameView.setText(appTitle + appConfig.getString("build"));
			copyrightView.setText(copyright);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// set marketmore onclick
		marketMoreButton = (Button) findViewById(R.id.marketMore);
		marketMoreButton.setOnClickListener(new MarketMoreClickListener(this));
	}
	
	@Override
	protected final String getScreenName() {
		return "About Screen";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with endScreen in onPause, so each visible stretch of the screen is timed once.
		Analytics.startScreen("About Screen");
	}
	
	@Override
	protected void onPause() {
		// Ends the screen before super.onPause, mirroring the start that runs after
		// super.onResume.
		Analytics.endScreen("About Screen");
		
		super.onPause();
	}
	
	/**
	 * Uses the application-wide context from AppController, so a menu can be built before this
	 * activity exists.
	 */
	public static MenuEntry getMenuItems() {
		MenuEntry item = new MenuEntry();
		item.title = AppController.getInstance().context.getString(R.string.about_title);
		item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.about);
		
		return item;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops view and string references once the activity is gone.
		logoView = null;
		appNameView = null;
		appTitle = null;
		copyright = null;
		copyrightView = null;
		marketMoreButton = null;
	}
	
}
