/*
 * Fetches the status JSON and the master JSON for one station and keeps them in the private
 * stationinfoprefs preferences. The two bodies share one timestamp and one station id.
 * fetchStationInfo clears the store, finds the station in the current RouteGraph and fires two
 * HttpRequests, each with a type label in its url field. onSuccess runs on the main thread and
 * routes each body by that label to the matching cache writer. The static getters return a body
 * only while isCacheValid accepts the shared timestamp and the stored id equals the requested id.
 */
package uk.co.teldera.isubway.comms;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;

/**
 * Class for caching information about the currently selected station.
 */
public class StationInfoCache implements HttpRequest.ResponseListener {
    private static final String KEY_STATIONMASTER_JSON = "stationmasterJson";
    private static final String KEY_STATION_STATUS_JSON = "stationStatusJson";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_CACHED_STATION_ID = "cachedStationId";
    private static final String PREFS_NAME = "stationinfoprefs";
    /**
     * Each request object is reused, so starting a new fetch of one kind cancels any in-flight
     * request of the same kind.
     */
    private HttpRequest statusRequest;
    private HttpRequest masterRequest;

    public StationInfoCache() {
        
    }
    
    public void fetchStationInfo(String stationName) {
        if ("newyork".equals("tubemap"))
        {
            // Clearing first means the getters return null, not another station's data, until a
            // new response is cached.
            clearCache();

            RouteGraph graph = DataManager.getCurrentGraph();
            if (graph != null) {
                int stationId = graph.findStationByName(stationName).id;
                requestStationStatus(graph, stationId);
                requestStationMaster(graph, stationId);
            }
        }
    }
    
    private void requestStationStatus(RouteGraph graph, int stationId) {
        if (statusRequest == null) {
            statusRequest = new HttpRequest(this);
        }

        try {
            String stationCode = graph.findStationById(stationId).code;
            String url = BaseUrlHelper.buildUrl("stationstatus", "stationcode:"+stationCode);
            Logger.info("StationInformationCache", "station status cache url = "+url);

            // onSuccess matches on this label, not on the address, to choose cacheStationStatus.
            statusRequest.setUrl("status");
            statusRequest.setRequestId(stationId);
            statusRequest.execute(url);
        }
        catch (Exception error) {
            // A failure while building the URL goes to onError with a null request.
            this.onError(null, error);
        }
    }
    
    private void requestStationMaster(RouteGraph graph, int stationId) {
        if (masterRequest == null) {
            masterRequest = new HttpRequest(this);
        }

        String stationCode = graph.findStationById(stationId).code;
        String url = BaseUrlHelper.buildUrl("stationmaster", "stationcode:" + stationCode);
        Logger.info("StationInformationCache", "stationmaster url = "+url);

        masterRequest.setUrl("stationmaster");
        masterRequest.setRequestId(stationId);
        masterRequest.execute(url);
    }
    
    @Override
    public void onSuccess(HttpRequest request, String response) {
        // This runs on the main thread because HttpRequest posts its results there. A label other
        // than the two set above is only logged.
        if (request.getUrl() != null &&
                request.getUrl().equals("status")) {
            cacheStationStatus(response, request.getRequestId());
        }
        else if (request.getUrl() != null &&
                request.getUrl().equals("stationmaster")){
            cacheStationMaster(response, request.getRequestId());
        }
        else {
            Logger.error("StationInformationCache", "Unknown request type " + request.getUrl() + " received");
        }
    }
    
    @Override
    public void onError(HttpRequest request, Exception error) {
        
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    private static void clearCache() {
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_STATIONMASTER_JSON);
        editor.remove(KEY_STATION_STATUS_JSON);
        editor.remove(KEY_TIMESTAMP);
        editor.remove(KEY_CACHED_STATION_ID);
        editor.apply();
    }

    private void cacheStationMaster(String stationMasterJson, int cachedStationId) {
        Logger.info("StationInformationCache", "stationmaster cached for " + cachedStationId);
       
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_STATIONMASTER_JSON, stationMasterJson);
        // Each write also resets the shared timestamp and station id, so the ten-minute window
        // runs from whichever response was cached last.
        editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
        editor.putInt(KEY_CACHED_STATION_ID, cachedStationId);
        editor.apply();
    }

    private void cacheStationStatus(String stationStatusJson, int cachedStationId) {
        Logger.info("StationInformationCache", "station status cached for " + cachedStationId);
        
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_STATION_STATUS_JSON, stationStatusJson);
        editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
        editor.putInt(KEY_CACHED_STATION_ID, cachedStationId);
        editor.apply();
    }

    public static String getCachedStationMaster(int stationId) {
        // Return null if nothing valid is cached
        if (isCacheValid()) {
            SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stationMaster = prefs.getString(KEY_STATIONMASTER_JSON, null);
            // A stored id that differs from stationId yields null. A matching id can still yield
            // null if only the other response has been cached.
            return prefs.getInt(KEY_CACHED_STATION_ID, -1) == stationId ? stationMaster : null;
        }
        else {
            return null;
        }
    }

    public static String getCachedStationStatus(int stationId) {
        if (isCacheValid()) {
            SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String stationStatus = prefs.getString(KEY_STATION_STATUS_JSON, null);
            return prefs.getInt(KEY_CACHED_STATION_ID, -1) == stationId ? stationStatus : null;
        }
        else {
            return null;
        }
    }

    /**
     * Besides answering, this clears the whole store when it finds the entry expired, so a read of
     * stale data has a write side effect.
     */
    private static boolean isCacheValid() {
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Check for valid stationId
        int stationId = prefs.getInt(KEY_CACHED_STATION_ID, -1);
        // -1 is the default returned when no id is stored, as after clearCache.
        if (stationId == -1) {
            return false;
        }

        // Check timestamp
        long timestamp = prefs.getLong(KEY_TIMESTAMP, -1);
        if (timestamp == -1) {
            // Illegal value
            return false;
        }
        else {
            long now = System.currentTimeMillis();

            // m / s / ms
            long tenMinutes = 60 * 10 * 1000;
            // Example: an entry cached at 1,000,000 ms and read at 1,600,001 ms gives 1,000,000 +
            // 600,000 < 1,600,001, so it is expired; read at 1,600,000 ms it is still valid.
            if (timestamp + tenMinutes < now) {
                // 10 minutes cache timeout expired
                clearCache();
                return false;
            }
        }

        return true;
    }
}
