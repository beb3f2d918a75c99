package uk.co.teldera.isubway.geocode;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.utils.Logger;

/**
 * Handles the searching and delivery of geocoder results
 */
public class GeocodeSearch {

    /**
     * One shared instance for the whole app. The activity passed on the first getInstance call is
     * kept, and later callers' activities are ignored.
     */
    private static GeocodeSearch instance;
    private Activity activity;
    private ResultListener listener;

    private GeocodeSearch(Activity activity) {
        this.activity = activity;
    }

    /**
     * Retrieves an instance
     * @param activity The activity hosting the view/map
     * @return The current instance
     */
    public static GeocodeSearch getInstance(Activity activity) {
        // Only the first call creates the instance, so the activity argument has no effect
        // afterwards.
        if (instance == null) {
            instance = new GeocodeSearch(activity);
        }
        return instance;
    }

    /**
     * Initiates the geocode lookup for a given address or place name
     * @param query - The address or place name
     */
    public void geocode(String query) {
        // query must not be null, since length() is called on it. An empty query, or a device
        // without Play services, starts nothing, so the listener is never called. The thread pool
        // executor lets several lookups run at once instead of queuing on AsyncTask's serial
        // executor.
        if (isPlayServicesAvailable(activity) && query.length() > 0) {

            // Android geocoder lookup
            new GeocodeTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }
    }

    /**
     * Sets the listener for the geocode results
     * @param listener A listener implementation
     */
    public void setListener(ResultListener listener) {
        // Replaces any earlier listener. Passing null stops delivery, because notifyResults checks
        // for it.
        this.listener = listener;
    }

    /**
     * Performs a check to see if Google Play services are available on the device
     * @param activity The activity hosting the view/map
     * @return True if Google Play services are available, otherwise false
     */
    private boolean isPlayServicesAvailable(Activity activity) {

        // Check to see if google services are available
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if(status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notifies the listener that a result has been delivered
     * @param query The original searched query
     * @param places An array of results containining one or more places
     */
    private void notifyResults(String query, ArrayList<Place> places) {
        // Results that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.onResults(query, places);
        }
    }

    /**
     * Converts a geocoder address to a Place object
     */
    private Place toPlace(Address address) {

        // Fields the geocoder did not supply keep the Place defaults.
        Place place = new Place();
        // Coordinates are copied only when both latitude and longitude are present.
        if (address.hasLatitude() && address.hasLongitude()) {
            place.setLatitude(address.getLatitude());
            place.setLongitude(address.getLongitude());
        }
        if (address.getFeatureName() != null) {
            place.setName(address.getFeatureName());
        }

        // Joins street, sublocality, locality, admin area and postcode in that order, skipping
        // nulls. Street "Main St" and locality "Springfield" with the rest null give "Main St
        // Springfield".
        StringBuilder sb = new StringBuilder();
        String thoroughFare = address.getThoroughfare();
        if (thoroughFare != null) {sb.append(thoroughFare).append(" ");}
        String area = address.getSubLocality();
        if (area != null) {sb.append(area).append(" ");}
        String locality = address.getLocality();
        if (locality != null) {sb.append(locality).append(" ");}
        String state = address.getAdminArea();
        if (state != null) {sb.append(state).append(" ");}
        String postCode = address.getPostalCode();
        if (postCode != null) {sb.append(postCode).append(" ");}

        // trim drops the trailing space. If every field is null the address is "".
        place.setAddress(sb.toString().trim());
        return place;
    }

    ////////////////////////////////////////////////////////////////
    // ASYNC TASK CALLS
    ////////////////////////////////////////////////////////////////

    /**
     * Asynchronous task for looking up addresses from a given query
     * using the Android geocoder.
     */
    class GeocodeTask extends AsyncTask<String, Void, ArrayList<Place>> {

        /**
         * Written in lookupAddresses on the background thread and read in deliverResult on the UI
         * thread once the task has finished.
         */
        String query;
        Context context;

        public GeocodeTask(Context context) {
            this.context = context;
        }

        /**
         * Runs off the UI thread, because the geocoder call blocks on network I/O.
         */
        @Override
        protected ArrayList<Place> doInBackground(String... rawQuery) {
            return lookupAddresses(rawQuery);
        }

        /**
         * Runs on the UI thread, so the listener is called there. A null result is delivered too.
         */
        protected void onPostExecute(ArrayList<Place> result) {
            deliverResult(result);
        }

        /**
         * Gets one or more addresses if available based on the search text provided,
         * restricted to the configured search bounds
         * @param rawQuery The initial search text typed in the search box
         */
        protected ArrayList<Place> lookupAddresses(String... rawQuery) {

            // List of addresses to store the results
            List<Address> addresses;

            // Get the geocode converter
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            // Only the first argument is used. Calling with no arguments throws here, outside the
            // try block.
            query = rawQuery[0];

            // Any exception, such as no network, out-of-range bounds or missing config, yields
            // null instead of results.
            try {
                // Lower left and upper right corners of the search area
                LatLng lowerLeft = ConfigManager.getInstance().getTubemapNorthWest();
                // The geocoder takes the lower-left then upper-right latitude/longitude of the box
                // and returns at most 20 matches inside it.
                LatLng upperRight = ConfigManager.getInstance().getTubemapSouthEast();

                // Restrict the search to certain bounds;
                addresses = coder.getFromLocationName(query,
                        20,
                        lowerLeft.latitude,
                        lowerLeft.longitude,
                        upperRight.latitude,
                        upperRight.longitude);

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // A failed lookup and an empty match both end as null, so listeners never receive an
            // empty list.
            if (addresses != null && addresses.size() > 0) {

                // Form results for delivery
                ArrayList<Place> results = new ArrayList<Place>();
                for (Address address: addresses) {
                    results.add(toPlace(address));
                    Logger.d("ADDRESS", address.toString());
                }
                return results;
            } else {
                return null;
            }
        }

        /**
         * Notifies the listener that a result has been delivered
         * @param result
         */
        protected void deliverResult(ArrayList<Place> result) {
            notifyResults(query, result);
        }
    }

    ////////////////////////////////////////////////////////////////
    // INTERFACES
    ////////////////////////////////////////////////////////////////

    /**
     * Interface for delivering results back to the implementor
     */
    public interface ResultListener {
        /**
         * results is null when the lookup failed or matched nothing. Called on the UI thread.
         */
        public void onResults(String query, ArrayList<Place> results);
    }
}
