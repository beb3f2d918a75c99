package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.ConfigReceiver;
import unnamed.StartupRunnable;

/**
 * This activity simple displays a splash screen layout and then initiates a runnable to allow the MainActivity to load.
 * 	
 */
public class SplashActivity extends Activity {

	// Background instance method access.
		private BroadcastReceiver configReceiver;
		private Runnable startupTask;
		private boolean unregistered = false;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the title bar attributes.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Setup the view.
        setContentView(R.layout.splash_activity_layout);
        
        // Prepare for broadcast receiver for central configuration response.
        configReceiver = new ConfigReceiver(this);
        IntentFilter filter = new IntentFilter();
        // Waits for the "configLoaded" broadcast while the splash is showing.
        filter.addAction("configLoaded");
        registerReceiver(configReceiver, filter);
        
        // Set duration for splash screen.
        startupTask = new StartupRunnable(this);
        // Startup runs no sooner than 1000 ms after creation.
        SubwayApplication.getInstance().postDelayed(startupTask, 1000L);
        
    }


    // Registers the configuration receiver again if it was dropped on pause.
    @Override
    protected void onResume() {
    	super.onResume();
    	if (unregistered) {
    		configReceiver = new ConfigReceiver(this);
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("configLoaded");
    		registerReceiver(configReceiver, filter);
    		unregistered = false;
    	}
    }

    // Unregisters the configuration receiver.
    @Override
    protected void onPause() {
    	super.onPause();
		// Wrapped because unregistering a receiver that is not registered throws. While paused
		// the receiver is dropped; it is registered again in onResume.
		try {
			unregisterReceiver(configReceiver);
			unregistered = true;
		} catch (Exception e) {}
    	configReceiver = null;
    }
    

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	
	
}
