/*
 * Widget worker that writes to its own "paidny_" preference file and keys but sends the same
 * WIDGET_UPDATE action as LineWidgetWork. Live and bundled data both pass through
 * parseJsonResponse, which keeps only the lines whose first status is not good service.
 * broadcastWidgetUpdate stamps the time and notifies listeners after every path, and doWork
 * reports success except when reading the raw resource throws.
 */
package uk.co.teldera.isubway.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

/**
 * With an active subscription this requests live status. Otherwise it parses the
 * bundled nycstatus raw resource and stores it the same way a fetch would.
 */
public class PaidLineWidgetWork extends Worker {

    public PaidLineWidgetWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @NonNull
    @Override
    public final Result doWork() {

        Logger.debug("PaidLineWidgetWork", "doWork");
        Logger.debug("PaidLineWidgetWork", "updateLines make request");

        // Defaults to false, so the bundled data is used until this flag has been written as true.
        boolean subscription_active = getApplicationContext().getSharedPreferences("widget_subscribed_state", Context.MODE_PRIVATE).getBoolean("widget_subscribed_state", false);

        if (subscription_active) {
            try {
                String queryString = BaseUrlHelper.buildUrl("linestatus", "source:widget");
                new HttpRequest(new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(HttpRequest request, String response) {
                        // parseJsonResponse catches JSONException, so malformed text leaves the
                        // earlier stored data in place, yet the update is still time-stamped and
                        // broadcast.
                        parseJsonResponse(response);
                        broadcastWidgetUpdate();
                    }

                    @Override
                    public void onError(HttpRequest request, Exception error) {
                        // The same failure marker as the free worker, under this worker's own key;
                        // paidny_linedata_time is not changed on this path.
                        getApplicationContext().getSharedPreferences("paidny_widget_prefs-", Context.MODE_PRIVATE).edit().putString("paidny_linedata", "[{\"Failure\":true}]").apply();
                        broadcastWidgetUpdate();
                    }
                }).execute(queryString);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            //get raw file

            InputStream is = getApplicationContext().getResources().openRawResource(R.raw.nycstatus);
            // The resource is read in chunks of 1024 chars into one string, decoded as UTF-8.
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Read and close errors are rethrown unchecked, so doWork does not reach its
                // return or the broadcast.
                throw new RuntimeException(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            String jsonString = writer.toString();
            parseJsonResponse(jsonString);
            broadcastWidgetUpdate();

        }

        return Result.success();
    }

    /**
     * The returned map is always empty; the results go only to the "paidny_" preferences.
     */
    public final HashMap parseJsonResponse(String jsonResponseString) {

        HashMap resultHashMap = new HashMap<>();
        Logger.debug("PaidLineWidgetWork", "parseJsonResponse");

        try {
            JSONArray filteredArray = new JSONArray();

            JSONObject jsonObject = new JSONObject(jsonResponseString);
            JSONObject responseObject = jsonObject.getJSONObject("msptl_response");

            String widgetPrefsName = "paidny_widget_prefs-" ;
            SharedPreferences subsSettings = getApplicationContext().getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);


            // If server_response or resource_array is missing, an empty array is still stored with
            // a fresh time.
            if (responseObject.has("server_response")) {
                JSONObject serverResponseJsonObject = responseObject.getJSONObject("server_response");
                if (serverResponseJsonObject.has("resource_array")) {

                    JSONArray resourcesArray = serverResponseJsonObject.optJSONArray("resource_array");
                    for (int i = 0; i < resourcesArray.length(); i++) {

                        JSONObject resource = resourcesArray.getJSONObject(i);
                        // Resources without a status_array are skipped, but an empty status_array
                        // throws and ends the whole parse, so nothing is saved.
                        if (resource.has("status_array")) {

                            // only get where the top object isn't "good service"
                            JSONArray specificStatusesArray = resource.getJSONArray("status_array");

                            String type = specificStatusesArray.getJSONObject(0).getString("type");

                            if (!type.equalsIgnoreCase("good service")) {
                                filteredArray.put(resource);
                            }
                        }
                    }
                }
            }
            // only post issues
            subsSettings.edit().putString("paidny_linedata",filteredArray.toString()).apply();
            // paidny_linedata_time marks the last time parsed data was saved, unlike
            // paidny_lastUpdateData, which broadcastWidgetUpdate sets on every path, failures
            // included.
            subsSettings.edit().putLong("paidny_linedata_time", System.currentTimeMillis()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultHashMap;
    }

    /**
     * Sends the same action string as LineWidgetWork, so the receiver that LineWidgetProvider
     * registers reacts to this broadcast as well.
     */
    public final void broadcastWidgetUpdate() {
        Logger.debug("PaidLineWidgetWork", "updateWidgets");
        String widgetPrefsName = "paidny_widget_prefs-" ;

        Date date = new Date();
        Long time = date.getTime();

        SharedPreferences subsSettings = getApplicationContext().getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        subsSettings.edit().putLong("paidny_lastUpdateData",time).apply(); // record the update detail to determine staleness

        Intent intentNotifyWidgets = new Intent();
        intentNotifyWidgets.setAction("uk.co.teldera.newyorksub.WIDGET_UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotifyWidgets);
    }
}
