/*
 * Both listener paths save something and then stamp the time and broadcast: the success path saves
 * the filtered issues, and the error path saves a one-element failure marker. The stamp and the
 * WIDGET_UPDATE broadcast are the pair that LineWidgetProvider relies on for its freshness check
 * and its redraw. doWork reports success whatever happens to the request.
 */
package uk.co.teldera.isubway.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;

/**
 * Background job that starts a line-status request for the widget. The response is stored in
 * "ny_linedata" (the lines whose first status is not good service) and announced to the widgets.
 */
public class LineWidgetWork extends Worker {

    public LineWidgetWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @NonNull
    @Override
    public final Result doWork() {

        Logger.debug("LineWidgetWork", "doWork");
        Logger.debug("LineWidgetWork", "updateLines make request");

        try {
            String queryString = BaseUrlHelper.buildUrl("linestatus", "source:widget");
            // Captured so the listener's callbacks can pass the worker to the static helpers,
            // which use it for the application context.
            final LineWidgetWork work = this;
            new HttpRequest(new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(HttpRequest request, String response) {
                    JSONArray issues = new JSONArray();
                    try {
                        JSONArray resources = new JSONObject(response).getJSONObject("msptl_response")
                                .getJSONObject("server_response").getJSONArray("resource_array");
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject resource = resources.getJSONObject(i);
                            // Only the first entry of each line's status_array is checked,
                            // ignoring case. A line with a missing key or an empty array throws,
                            // and the whole response then goes to onError.
                            if (!resource.getJSONArray("status_array").getJSONObject(0).getString("type").equalsIgnoreCase("good service")) {
                                issues.put(resource);
                            }
                        }
                    } catch (Exception e) {
                        onError(request, e);
                        return;
                    }
                    saveLineData(work, issues.toString());
                }

                @Override
                public void onError(HttpRequest request, Exception error) {
                    // Failure marker that LineWidgetProvider recognises as a one-element array
                    // with a "Failure" key.
                    saveLineData(work, "[{\"Failure\":true}]");
                }
            }).execute(queryString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }

    /**
     * The data is put into preferences before the broadcast, so the widgets read the new value
     * when they redraw.
     */
    private static void saveLineData(LineWidgetWork work, String lineData) {
        work.getApplicationContext().getSharedPreferences("ny_widget_prefs-", Context.MODE_PRIVATE).edit().putString("ny_linedata", lineData).apply();
        broadcastWidgetUpdate(work);
    }

    /**
     * Stamping ny_lastUpdateData just before broadcasting makes isRecentlyUpdated true when the
     * provider receives the broadcast, so it redraws instead of scheduling another fetch.
     */
    public static void broadcastWidgetUpdate(LineWidgetWork work) {
        Logger.debug("LineWidgetWork", "updateWidgets");
        String widgetPrefsName = "ny_widget_prefs-" ;

        Date date = new Date();
        Long time = date.getTime();

        SharedPreferences subsSettings = work.getApplicationContext().getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        subsSettings.edit().putLong("ny_lastUpdateData",time).apply(); // record the update detail to determine staleness

        Intent intentNotifyWidgets = new Intent();
        intentNotifyWidgets.setAction("uk.co.teldera.newyorksub.WIDGET_UPDATE");
        LocalBroadcastManager.getInstance(work.getApplicationContext()).sendBroadcast(intentNotifyWidgets);
    }
}
