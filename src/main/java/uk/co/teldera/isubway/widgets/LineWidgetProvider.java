/*
 * Home-screen widget provider that shows how many lines currently have service issues, using line
 * data that a background worker saves to shared preferences. Each update request and each received
 * broadcast first checks whether data was saved within the last minute. If so, the widgets are
 * redrawn from the stored data; if not, a refresh is scheduled, limited to one every 15 seconds,
 * which queues LineWidgetWork. The worker announces new data with a local broadcast that a static
 * instance of this class receives, which leads back to a redraw. Size preferences kept per widget
 * hide the icon on narrow widgets, and they are cleared when a widget is deleted.
 */
package uk.co.teldera.isubway.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class LineWidgetProvider extends AppWidgetProvider {

    /**
     * Stored data younger than this counts as fresh; older data causes a server refresh first.
     */
    private static final int MAX_ACCEPTABLE_UPDATE_TIME_MS = 1 * 60 * 1000; // 1 minute

    /**
     * The one instance registered with LocalBroadcastManager for the worker's update action; it is
     * static so all provider instances share it, and it is guarded by the class lock, so it is
     * registered at most once until onDisabled clears it.
     */
    private static LineWidgetProvider localReceiver;

    /**
     * Called from onEnabled and from every onReceive; the null check turns repeat calls into
     * no-ops, and a process restart, which resets the static field, leads to a fresh registration.
     */
    private static synchronized void registerLocalReceiver(Context context) {
        if (localReceiver != null) return;
        localReceiver = new LineWidgetProvider();
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, new IntentFilter("uk.co.teldera.newyorksub.WIDGET_UPDATE"));
    }

    /**
     * Compares the current time with the time LineWidgetWork last saved data in the shared
     * "ny_widget_prefs-" file. With no stored time, the default 0 makes the elapsed time huge, so
     * the data counts as stale. Exactly one minute still counts as recent, and so does a negative
     * elapsed time from a clock set back.
     */
    public static boolean isRecentlyUpdated(Context context) {
        String widgetPrefsName = "ny_widget_prefs-";
        SharedPreferences subsSettings = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        long timeOfLastData = subsSettings.getLong("ny_lastUpdateData", 0);

        Date date = new Date();
        Long time = date.getTime();

        double elapsedTime = time - timeOfLastData;
        return !(elapsedTime > MAX_ACCEPTABLE_UPDATE_TIME_MS);
    }

    /**
     * appWidgetIds is not used; updateWidgetsWithData and scheduleWork both act on every widget of
     * this provider.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.debug("LineWidgetProvider", "onUpdate");

        if (isRecentlyUpdated(context.getApplicationContext())) {
            Logger.debug("LineWidgetProvider", "Update already done recently");
            updateWidgetsWithData(context);
        } else {
            Logger.debug("LineWidgetProvider", "Update not recent, refresh with server first");
            scheduleWork(context);
        }
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.debug("LineWidgetProvider", "onDisabled");
        synchronized (LineWidgetProvider.class) {
            if (localReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
                localReceiver = null;
            }
        }
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("widget_enabled", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("widget_enabled", false).apply();
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug("LineWidgetProvider", "onEnabled");
        registerLocalReceiver(context);
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("widget_enabled", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("widget_enabled", true).apply();
    }


    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {


        // Stores the new minimum size for updateWidgetsWithData, then redraws every widget with
        // the stored status.
        // These sizes are in dp. Width is read later to hide the icon below 140.
        int widthRaw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int heightRaw = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Size is kept in a file named with the widget id appended, separate from the shared data
        // file, whose name has no id.
        SharedPreferences subsSettings = context.getApplicationContext().getSharedPreferences("ny_widget_prefs-" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        subsSettings.edit().putInt("height_raw_pref", heightRaw).apply();
        subsSettings.edit().putInt("width_raw_pref", widthRaw).apply();

        updateWidgetsWithData(context);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only the size files of the deleted widgets are cleared; the shared data file stays for
        // the widgets that remain.
        for (int id : appWidgetIds) {
            SharedPreferences subsSettings = context.getSharedPreferences("ny_widget_prefs-" + id, Context.MODE_PRIVATE);
            subsSettings.edit().clear().apply();
        }

        Logger.debug("LineWidgetProvider", "Widget onDeleted called,");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Registering before anything else means any broadcast this provider receives also sets up
        // the local listener if it is missing.
        registerLocalReceiver(context);
        // super sends the standard widget actions to onUpdate and the other callbacks, and the
        // freshness check below then runs for every action as well, including the local
        // WIDGET_UPDATE broadcast from the worker.
        super.onReceive(context, intent);
        Logger.debug("LineWidgetProvider", "onReceive: " + intent.getAction());

        if (isRecentlyUpdated(context.getApplicationContext())) {
            Logger.debug("LineWidgetProvider", "onReceive - Update already done recently");
            updateWidgetsWithData(context);
        } else {
            Logger.debug("LineWidgetProvider", "onReceive - Update not recent, refresh with server first");
            scheduleWork(context);
        }
    }

    /**
     * A request within 15 seconds of the last accepted one is dropped without updating the stored
     * time; e.g. requests at 0 s and 10 s queue one job, and a third request at 16 s queues
     * another.
     */
    public static void scheduleWork(Context context) {
        Logger.debug("LineWidgetProvider", "scheduleWork");

        String widgetPrefsName = "ny_widget_prefs-";
        SharedPreferences subsSettings = context.getSharedPreferences(widgetPrefsName, Context.MODE_PRIVATE);
        long timeOfLastUpdateRequest = subsSettings.getLong("ny_lastUpdateReq", 0);

        Date date = new Date();
        Long time = date.getTime();

        boolean skipUpdate = false;
        double elapsedTime = time - timeOfLastUpdateRequest;
        if (elapsedTime < 15 * 1000) { // do not allow an update if there was another one within 15 seconds
            skipUpdate = true;
        } else {
            subsSettings.edit().putLong("ny_lastUpdateReq", time).apply();
        }

        if (skipUpdate) return;

        Logger.debug("LineWidgetProvider", "updateWidgetsStart");
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        // Each widget gets the unmodified layout, which replaces whatever it showed until the
        // worker's data arrives.
        int[] ids = wm.getAppWidgetIds(new ComponentName(context, LineWidgetProvider.class));
        for (int widgetId : ids) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.line_widget_layout);
            try {
                wm.updateAppWidget(widgetId, remoteViews);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A one-shot job with no constraints; its data comes back through the local broadcast, not
        // through this method.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LineWidgetWork.class).build();
        WorkManager.getInstance(context).enqueue(request);

    }

    /**
     * Hides every status view and shows only the message. It changes only the RemoteViews passed
     * in, so the caller must still push them with updateAppWidget.
     */
    public static void showFailureState(RemoteViews remoteViews, String message) {
        Logger.debug("LineWidgetProvider", "addFailureState");

        remoteViews.setViewVisibility(R.id.issues_holder_layout, View.GONE);
        remoteViews.setViewVisibility(R.id.no_issues_layout, View.GONE);
        remoteViews.setViewVisibility(R.id.number_issues_text, View.GONE);
        remoteViews.setViewVisibility(R.id.status_image, View.GONE);
        remoteViews.setViewVisibility(R.id.status_prompt_text, View.GONE);
        remoteViews.setViewVisibility(R.id.status_further_issues_text, View.GONE);

        remoteViews.setViewVisibility(R.id.failure_state, View.VISIBLE);
        remoteViews.setTextViewText(R.id.failure_state, message);
    }

    /**
     * Redraws every widget from the JSON array of lines with issues stored under "ny_linedata"; an
     * empty string means nothing has been saved yet.
     */
    public static void updateWidgetsWithData(Context context) {
        Logger.debug("LineWidgetProvider", "updateWidgetsWithData");
        // get a list of all linewidget instances, and update data for each, and update to manager

        String sharedPrefID = "ny_widget_prefs-";
        SharedPreferences subsSettings = context.getSharedPreferences(sharedPrefID, Context.MODE_PRIVATE);
        String widgetLineData = subsSettings.getString("ny_linedata", "");

        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        int[] ids = wm.getAppWidgetIds(new ComponentName(context, LineWidgetProvider.class));

        if (!widgetLineData.isEmpty()) {

            // A parse failure leaves statusArray null, and each widget below then shows the
            // failure state; the loop does not stop.
            JSONArray statusArray = null;
            try {
                statusArray = new JSONArray(widgetLineData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int widgetId : ids) {
                Logger.debug("LineWidgetProvider", "Updating Widget: " + widgetId);

                //get the width
                SharedPreferences idSettings = context.getSharedPreferences(sharedPrefID + String.valueOf(widgetId), Context.MODE_PRIVATE);
                int heightRawPrf = idSettings.getInt("height_raw_pref", 0);
                int widthRawPrf = idSettings.getInt("width_raw_pref", 0);

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.line_widget_layout);

                Intent launchIntent = new Intent(context, HomeActivity.class);
                launchIntent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");
                launchIntent.putExtra("open_all_tab", true);
                // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one
                // PendingIntent with the same action and extras.
                PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(android.R.id.background, launchPendingIntent);

                if (statusArray == null) {
                    showFailureState(remoteViews, context.getString(R.string.status_unavailable));
                    try {
                        wm.updateAppWidget(widgetId, remoteViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                } else if (statusArray.length() == 1 && statusArray.optJSONObject(0).has("Failure")) {
                    showFailureState(remoteViews, context.getString(R.string.status_unavailable));
                    try {
                        wm.updateAppWidget(widgetId, remoteViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    remoteViews.setViewVisibility(R.id.failure_state, View.GONE);
                }

                // A stored width of 0 means no size has been recorded for this widget, so the icon
                // stays; e.g. 110 dp hides it and 140 dp shows it.
                if (widthRawPrf > 0 && widthRawPrf < 140) {
                    remoteViews.setViewVisibility(R.id.widget_icon, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.widget_icon, View.VISIBLE);
                }

                // The stored array holds only lines with issues, so its length is the issue count;
                // a length of 1 uses the singular string, and a length of 3 fills issues_count
                // with "3".
                if ((statusArray.length() > 0)) {
                    Logger.debug("LineWidgetProvider", "there are issues");

                    remoteViews.setImageViewResource(R.id.status_image, R.drawable.graphic_widget_issues);

                    if (statusArray.length() > 1) {
                        remoteViews.setTextViewText(R.id.number_issues_text, context.getString(R.string.issues_count, String.valueOf(statusArray.length())));
                    } else {
                        remoteViews.setTextViewText(R.id.number_issues_text, context.getString(R.string.one_issue));
                    }

                    remoteViews.setTextViewText(R.id.status_prompt_text, context.getString(R.string.show_status));
                    remoteViews.setViewVisibility(R.id.issues_blob_view, View.VISIBLE);

                } else {
                    Logger.debug("LineWidgetProvider", "are are NO issues");

                    remoteViews.setImageViewResource(R.id.status_image, R.drawable.graphic_widget_good);
                    remoteViews.setTextViewText(R.id.number_issues_text, context.getString(R.string.no_issues));
                    remoteViews.setTextViewText(R.id.status_prompt_text, context.getString(R.string.good_service_across_network));
                    remoteViews.setViewVisibility(R.id.issues_blob_view, View.GONE);
                }

                try {
                    Logger.debug("LineWidgetProvider", "send update to manager");
                    wm.updateAppWidget(widgetId, remoteViews);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With nothing stored yet, each widget shows the failure text, and a tap on it still
            // opens the app.
            for (int widgetId : ids) {
                Logger.debug("LineWidgetProvider", "Updating Widget: " + widgetId);

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.line_widget_layout);
                showFailureState(remoteViews, context.getString(R.string.status_unavailable));

                Intent launchIntent = new Intent(context, HomeActivity.class);
                launchIntent.setAction("uk.co.teldera.isubway.intent.action.LINE_STATUS");
                launchIntent.putExtra("open_all_tab", true);
                PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(android.R.id.background, launchPendingIntent);

                try {
                    wm.updateAppWidget(widgetId, remoteViews);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
