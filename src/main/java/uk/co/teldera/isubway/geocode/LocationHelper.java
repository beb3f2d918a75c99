package uk.co.teldera.isubway.geocode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import androidx.core.content.ContextCompat;

import uk.co.teldera.isubway.SubwayApplication;

/**
 * Utility functions for distances and location settings
 */
public class LocationHelper  {
	
	/**
	 * Uses the native Android Location class to figure out the distance in meters between two long/lat coordinates
	 */
	public static int distanceMeters(double latA, double lngA, double latB, double lngB) {

		// The provider strings are only labels. distanceTo uses just the coordinates.
		Location locationA = new Location("location 1");
		locationA.setLatitude(latA);
		locationA.setLongitude(lngA);
		Location locationB = new Location("location 2");
		locationB.setLatitude(latB);
		locationB.setLongitude(lngB);
		
		// The float distance is truncated toward zero, so 149.9 m becomes 149.
		return (int) locationA.distanceTo(locationB);
	}

     
    /**
     * Determines if location is on or not
     *
     * @param context
     * @param checkPermission - if set to true, checks if you have permission. If you don't, always returns false
     */
    public static boolean isLocationEnabled(Context context, boolean checkPermission) {
    	// Only fine location is checked here, unlike hasLocationPermission.
    	if (checkPermission && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
	        return false;
	    }
    	try {
    		// Any mode other than off counts as enabled. A missing setting falls through to false.
    		if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
    			return true;
    		}
    	} catch (SettingNotFoundException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
	
	/**
	 * True if has permissions otherwise false
	 */
	public static boolean hasLocationPermission() {
		// Both fine and coarse must be granted, otherwise this returns false. It uses the
		// application context, so no activity is needed.
		if (ContextCompat.checkSelfPermission(SubwayApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(SubwayApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
}
