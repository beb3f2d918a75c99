/*
 * Centres a Google Maps view on a latitude and longitude passed as two strings, zooming to the
 * level given in the app's map settings. It extends MapActivity rather than the app's base
 * activity. For that reason it opens and closes its own Analytics session on start and stop and
 * reports the screen on resume and pause.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import org.json.JSONObject;

import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;

public class GoogleMapActivity extends MapActivity {
	MapView mapView;
	/**
	 * Starts as an empty object but is replaced with AppController's settings in onCreate.
	 */
	private JSONObject mapSettings = new JSONObject();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.googlemap);
		
		// load map settings from app
		mapSettings = AppController.getInstance().getMapSettings(this);
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		// get the lat/lng from app
		Object[] params = (Object[]) getIntent().getSerializableExtra("extras");
		// Expects exactly {latitude, longitude} as decimal strings; any other shape closes the
		// screen.
		if (params != null && params.length == 2) {
			double lat = Double.parseDouble((String) params[0]);
			double lon = Double.parseDouble((String) params[1]);
			
			try {
				// GeoPoint takes integer microdegrees: 40.7128 × 1E6 = 40712800, and intValue
				// truncates any fraction left over.
				Double latTemp = lat;
				latTemp *= 1E6;
				lat = latTemp.intValue();
				
				Double lonTemp = lon;
				lonTemp *= 1E6;
				lon = lonTemp.intValue();
				
				GeoPoint point = new GeoPoint((int) lat, (int) lon);
				mapView.getController().setCenter(point);
				// The centre is set before this call, so a missing or bad zoomLevel leaves the map
				// centred at its default zoom.
				mapView.getController().setZoom(mapSettings.getInt("zoomLevel"));
			} catch (Exception ex) {
				/* Ignore conversion and map setting errors */
			}
		} else {
			// finish activity
			finish();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with endSession in onStop, so each visible period is its own session.
		Analytics.startSession(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Analytics.startScreen("Google Maps Screen");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Analytics.endScreen("Google Maps Screen");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mapView = null;
		mapSettings = null;
	}
	
}
