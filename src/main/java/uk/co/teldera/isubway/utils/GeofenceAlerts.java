/*
 * Keeps a home and a work station alert in the "NearbyAlerts" preferences as station ids, and
 * registers a geofence around each alerted station so that GeofenceIntentService starts when the
 * device enters it. addAlert first toggles the preference slot, then builds a 100 m fence from the
 * station coordinates held by the current graph, appends it to the static geofences list and
 * resubmits the whole list. removeAlert clears the slot only when it holds the station, and drops
 * the fence from both the list and the geofencing client. clearAlerts changes only the
 * preferences, and hasAlert reads only the preferences.
 */
package uk.co.teldera.isubway.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.DataManager;

public class GeofenceAlerts {

    /**
     * Every geofence added in this process collects here and the whole list is resubmitted on each
     * registration. removeAlert takes the station's entries out.
     */
    private static ArrayList<Geofence> geofences = new ArrayList<>();

    public static boolean isNewYork() {
        return "newyork".equalsIgnoreCase("newyork");
    }

    /**
     * The preference is toggled before the coordinates are parsed. If a latitude or longitude
     * string is not a number, Double.parseDouble throws, so the slot has changed but no fence is
     * added. Calling this again for the same station appends a second fence with the same request
     * id.
     */
    public static void addAlert(Context context, SearchableLocation station, String alarm) {
        saveAlertPreference(context, station.getId(), alarm);
        int stationId = station.getId();
        String latitude = DataManager.getCurrentGraph().getStationLatitude(stationId);
        String longitude = DataManager.getCurrentGraph().getStationLongitude(stationId);
        double lat = Double.parseDouble(latitude);
        double lon = Double.parseDouble(longitude);

        // The request id is the station id as text, and that is what removeAlert matches and
        // passes to removeGeofences. The radius is in metres, and the fence reports only entering.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(String.valueOf(station.getId()))
                .setCircularRegion(lat, lon, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();

        // The fence stays in the list even when registerGeofences returns early for lack of
        // permission, so it is resubmitted with the next registration that gets through.
        geofences.add(geofence);

        registerGeofences(context, stationId);
    }

    private static void registerGeofences(Context context, int stationId) {
        // Without fine location permission nothing is registered, and the caller is not told.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Every fence in the list is sent together with the PendingIntent of the station just
        // added. A failure is only printed.
        LocationServices.getGeofencingClient(context).addGeofences(buildGeofencingRequest(), buildPendingIntent(context, stationId))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(e -> logAddError(e));
    }

    private static void logAddError(Exception e) {
        e.printStackTrace();
    }

    /**
     * The station id is the request code, so each station gets its own PendingIntent. removeAlert
     * removes a station's fence by its request id.
     */
    private static PendingIntent buildPendingIntent(Context context, int stationId) {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        return PendingIntent.getService(context, stationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static GeofencingRequest buildGeofencingRequest() {
        // INITIAL_TRIGGER_ENTER makes a fence fire at once if the device is already inside it when
        // it is registered.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL)
                .addGeofences(geofences)
                .build();
    }

    /**
     * This toggles rather than sets: the named slot is cleared when it already holds the station
     * and is set to the station otherwise. An alarm other than "home" or "work" writes nothing.
     * Example: with home "12" and work "7", saving station 12 as "home" clears home, while saving
     * it as "work" sets work to "12".
     */
    private static void saveAlertPreference(Context context, int stationId, String alarm) {
        String pid = String.valueOf(stationId);
        SharedPreferences sharedPrefs = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String home = sharedPrefs.getString("NearbyAlertStationHome", "");
        String work = sharedPrefs.getString("NearbyAlertStationWork", "");
        if (home != null && work != null && home.equals(pid) && work.equals(pid)) {
            // Both home and work hold this station, so clear both values.
            editor.putString("NearbyAlertStationHome", "");
            editor.putString("NearbyAlertStationWork", "");
            editor.apply();
            return;
        }
        if (alarm.equals("home")) {
            if (home != null)   {
                if (home.equals(pid)) editor.putString("NearbyAlertStationHome", "");
                else editor.putString("NearbyAlertStationHome", pid);
            }
        } else if (alarm.equals("work")) {
            if (work != null)   {
                if (work.equals(pid)) editor.putString("NearbyAlertStationWork", "");
                else editor.putString("NearbyAlertStationWork", pid);
            }
        }
        editor.apply();
    }

    /**
     * Returns true when either slot holds this station id as text; an unset slot is empty and
     * never matches.
     */
    public static boolean hasAlert(Context context, int stationId) {
        String pid = String.valueOf(stationId);
        SharedPreferences sharedPrefs = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
        String home = sharedPrefs.getString("NearbyAlertStationHome", "");
        String work = sharedPrefs.getString("NearbyAlertStationWork", "");
        if (home != null && !home.equals("") && home.equals(pid)) return true;
        if (work != null && !work.equals("") && work.equals(pid)) return true;
        return false;
    }

    /**
     * The toggle of addAlert runs only when the slot holds this station, so it clears it; a slot
     * that holds a different station is left as it is.
     */
    public static void removeAlert(Context context, int stationId, String alarm) {
        // Update local SharedPreferences
        String slot = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE)
                .getString(alarm.equals("home") ? "NearbyAlertStationHome" : "NearbyAlertStationWork", "");
        if (String.valueOf(stationId).equals(slot)) {
            saveAlertPreference(context, stationId, alarm);
        }
        // Removing through the iterator takes out every fence for this station, including
        // duplicates from repeated addAlert calls, without a ConcurrentModificationException.
        for (Iterator<Geofence> it = geofences.iterator(); it.hasNext(); ) {
            if (it.next().getRequestId().equals(String.valueOf(stationId))) {
                it.remove();
            }
        }
        // Removal goes by request id, so it works whichever PendingIntent the fence was registered
        // with. A failure is only printed.
        LocationServices.getGeofencingClient(context).removeGeofences(Collections.singletonList(String.valueOf(stationId)))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofences removed
                    }
                })
                .addOnFailureListener(e -> logRemoveError(e));
    }

    private static void logRemoveError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Clears whichever slots hold the station, both if both do. Unlike removeAlert, it leaves the
     * in-memory list and the registered geofences as they are.
     */
    public static void clearAlerts(Context context, int stationId) {
        String pid = String.valueOf(stationId);
        SharedPreferences sharedPrefs = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        String home = sharedPrefs.getString("NearbyAlertStationHome", "");
        String work = sharedPrefs.getString("NearbyAlertStationWork", "");
        if (home != null && !home.equals("") && home.equals(pid))   {
            editor.putString("NearbyAlertStationHome", "");
        }
        if (work != null && !work.equals("") && work.equals(pid))   {
            editor.putString("NearbyAlertStationWork", "");
        }
        editor.apply();
    }
}
