package uk.co.teldera.isubway.widgets;

import requests.DeparturesRequest;
import requests.LineStatusCallback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import broadcast.LocalBroadcaster;

import java.util.Date;

import uk.co.teldera.isubway.utils.AppUtils;

/**
 * Background job that starts a line-status request for the widget. The response is handled by
 * LineStatusCallback in mode 0.
 */
public class LineWidgetWork extends Worker {

    public LineWidgetWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @NonNull
    @Override
    public final Result doWork() {

        AppUtils.log("LineWidgetWork", "doWork");
        AppUtils.log("LineWidgetWork", "updateLines make request");

        // Errors while building or starting the request are only logged. The job still reports
        // success, so WorkManager does not retry it.
        try {
            String queryString = AppUtils.fetchData(getApplicationContext(), "linestatus", "source=widget");
            new DeparturesRequest(new LineStatusCallback(this, 0)).execute(queryString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Result.success();
    }

    /**
     * Stamps "ny_lastUpdateData", which isRecentlyUpdated reads to skip refreshes for a minute. It
     * then sends WIDGET_UPDATE through the local broadcaster.
     */
    public static void broadcastWidgetUpdate(LineWidgetWork work) {
        AppUtils.log("LineWidgetWork", "updateWidgets");
        String widgetPrefsName = "ny_widget_prefs-" ;

        Date date = new Date();
        Long time = date.getTime();

        SharedPreferences subsSettings = work.getApplicationContext().getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        subsSettings.edit().putLong("ny_lastUpdateData",time).apply(); // record the update detail to determine staleness

        Intent intentNotifyWidgets = new Intent();
        intentNotifyWidgets.setAction("uk.co.teldera.newyorksub.WIDGET_UPDATE");
        LocalBroadcaster.getInstance(work.getApplicationContext()).sendBroadcast(intentNotifyWidgets);
    }
}
