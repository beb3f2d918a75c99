/*
 * Loads the map list from the assets file configuration/views.json the first time the shared
 * instance is requested, and answers lookups into that list by index. It also exposes keys and URL
 * schemes from string resources and an Uber on/off preference. Many city checks compare the fixed
 * literal "newyork" against other city names, so each of them has a constant result.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.ServiceTimeZone;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Class ConfigManager
 * <p/>
 * Manages the geographical configuration and setup
 */

public class ConfigManager {

    private static ConfigManager instance;

    /**
     * Synchronized, so only one instance is built and configured. A failed load is printed and the
     * instance is kept without a map list, and since instance is then non-null the load is not
     * attempted again.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
            try {
                instance.loadConfiguration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * The key is read from a string resource on each call.
     */
    public String getFlurryKey() {


        return SubwayApplication.getInstance().
                getApplicationContext().getString(R.string.flurry_key);
    }

    /**
     * Parsed "maps" array from views.json; each entry is a JSON object indexed by map position.
     */
    private JSONArray maps;

    private ConfigManager() {
        Logger.log("ConfigManager", "Creating ConfigManager.");
    }

    /**
     * Returns the entry's dataLocation string, or null when the index is out of range, the key is
     * missing or the map list was never loaded.
     */
    public String getDataLocation(int mapLocation) {
        try {
            return maps.getJSONObject(mapLocation).getString("dataLocation");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file must hold a JSON object with a "maps" array; a read or parse failure is passed to
     * getInstance.
     */
    private void loadConfiguration() throws JSONException, IOException {
        // Open config file
        String mapString = Utils.readStream(SubwayApplication.getAppContext().getAssets().open("configuration/views.json"));
        JSONObject mapsJson = new JSONObject(mapString);
        maps = mapsJson.getJSONArray("maps");
    }

    public int getMapCount() {
        return maps.length();
    }

    public JSONArray getMaps() {
        return maps;
    }

    /**
     * Null for an index outside the array, because getJSONObject then throws JSONException.
     */
    public JSONObject getMap(int index) {
        try {
            return maps.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uber related settings
     */

    public boolean isUberEnabled() {
        // The embargo test is false for this city, so the result depends only on both Uber strings
        // being non-empty.
        boolean embargoed = "newyork".equals("barcelona") || "newyork".equals("dubai");
        return !embargoed &&
                getUberClientId() != null && getUberClientId().length() > 0 && getUberAuthKey() != null && getUberAuthKey().length() > 0;
    }

    /**
     * Defaults to true until setUberPreferenceSupported writes a value.
     */
    public boolean isUberPreferenceSupported() {
        SharedPreferences pref = SubwayApplication.getAppContext().getSharedPreferences("AboutPreferences", Context.MODE_PRIVATE);
        return pref.getBoolean("UberPreferenceSupported", true);
    }

    public void setUberPreferenceSupported(boolean uberPreferenceSupported) {
        SharedPreferences.Editor preferences = SubwayApplication.getAppContext().getSharedPreferences("AboutPreferences", Context.MODE_PRIVATE).edit();
        preferences.putBoolean("UberPreferenceSupported", uberPreferenceSupported).apply();
    }

    public String getUberClientId() {
        return SubwayApplication.getAppContext().getString(R.string.uber_client);
    }

    public String getUberAuthKey() {
        return SubwayApplication.getAppContext().getString(R.string.uber_auth);
    }

    /**
     * True, because one of the comparisons is "newyork" with itself.
     */
    public boolean isSupportedRegion() {
        return "newyork".equals("tubemap") || "newyork".equals("newyork") || "newyork".equals("paris");
    }

    /**
     * The literal never equals "tubemap", so this returns null.
     */
    public String getTubemapDomain() {
        String domainKey = null;
        if ("newyork".equals("tubemap")) {
            domainKey = "transit.example";
        }
        return domainKey;
    }

    public String getPrimaryScheme() {
        return SubwayApplication.getInstance().getString(R.string.primary_scheme);
    }

    public String getSecondaryScheme() {
        return SubwayApplication.getInstance().getString(R.string.secondary_scheme);
    }

    public boolean isTubemap() {
        return "newyork".equals("tubemap");
    }

    /**
     * False for every index here, because the city comparison is false.
     */
    public static boolean isTubemapIndex(int index) {
        return (index == 1) && "newyork".equals("tubemap");
    }

    /**
     * False, since "newyork" matches none of the listed names.
     */
    public static boolean isLiveTrackingCity() {

        return ("newyork".equals("tubemap")
                || "newyork".equals("hamburg")
                || "newyork".equals("hongkong")
                || "newyork".equals("berlin")
                || "newyork".equals("tokyo")
                || "newyork".equals("paris"));
    }

    public static boolean isAccessibleCity() {
        return ("newyork".equals("tubemap")
                || "newyork".equals("berlin")
                || "newyork".equals("paris"));
    }

    public static boolean isExtendedCity() {
        return ("newyork".equals("tubemap")
                || "newyork".equals("newyork")
                || "newyork".equals("hamburg"));
    }

    public static boolean isTubemapBuild() {
        return "newyork".equals("tubemap");
    }

    /**
     * Needs a current graph; true only when it defines two or more service time zones.
     */
    public static boolean hasTimeZones() {
        ServiceTimeZone[] timeZones = DataManager.getCurrentGraph().getTimeZones();
        return timeZones != null && timeZones.length > 1;
    }

    /**
     * The city literal is not "tubemap", so both corner methods return (0, 0).
     */
    public LatLng getTubemapNorthWest() {
        return "newyork".equalsIgnoreCase("tubemap") ? new LatLng(51.257938, -0.531506) : new LatLng(0, 0);
    }

    public LatLng getTubemapSouthEast() {
        return "newyork".equalsIgnoreCase("tubemap") ? new LatLng(51.695879, 0.294007) : new LatLng(0, 0);
    }
}
