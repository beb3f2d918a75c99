/*
 * Receives Firebase Cloud Messaging data messages and routes each one by its mxd_type value. A
 * CONFIG_STATE key sets a stale flag in the default shared preferences. Analytic messages log an
 * event carrying the mxd_event value, four display types are handed to NotificationHelper to show,
 * and ping, debug and unrecognised types are only logged. A refreshed registration token is passed
 * to NotificationHelper as a task it runs.
 */
package com.melvovio.notifications;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.d_2;

import com.google.firebase.messaging.RemoteMessage;

import analytics.AnalyticsLogger;

import java.util.Map;

import pushnotifications.NotificationHelper;

public class FirebaseMessagingService  extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "com.melvovio.notifications.FirebaseMessagingService";

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received a remote message");

        if (remoteMessage == null) {
            return;
        }

        // Only messages with a non-empty data map are acted on; a message whose data map is empty
        // is logged on arrival and otherwise ignored.
        if (remoteMessage.getData() != null) {
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> items = remoteMessage.getData();

                for (String key : items.keySet()) {
                    String value = items.get(key);
                }

                // The presence of the CONFIG_STATE key alone triggers this, whatever its value,
                // and apply() writes the flag asynchronously.
                if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
                    SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
                    s.edit().putBoolean("CONFIG_STALE", true).apply();

                }

                if (remoteMessage.getData().containsKey("mxd_type")) {
                    // Type matching ignores case, so "ping" and "PING" take the same branch; a
                    // message without mxd_type skips all routing.
                    String mxd_type = remoteMessage.getData().get("mxd_type");
                    if ("ANALYTIC".equalsIgnoreCase(mxd_type)) {

                        Bundle params = new Bundle();
                        // The mxd_event value is copied as is and is null when the message lacks
                        // that key.
                        params.putString("mxd_event", remoteMessage.getData().get("mxd_event"));
                        AnalyticsLogger.logEvent(getApplicationContext(), "Notification_Triggered_Analytic", params);
                        Log.d(TAG, "ANALYTIC NOTIFICATION: " + remoteMessage.getData().get("mxd_event"));

                    } else if ("PING".equalsIgnoreCase(mxd_type)) {
                        Log.d(TAG, "PING NOTIFICATION");

                    } else if ("DEBUG".equalsIgnoreCase(mxd_type)) {
                        Log.d(TAG, "DEBUG NOTIFICATION");
                    } else if("SIMPLE".equalsIgnoreCase(mxd_type)){
                        Log.d(TAG, "SIMPLE NOTIFICATION");
                        // SIMPLE, URL, DEEPLINK and MONITOR all make the same showNotification
                        // call with the whole message, so any difference between them is decided
                        // inside NotificationHelper.
                        NotificationHelper.getInstance().showNotification(this,remoteMessage);
                    } else if("URL".equalsIgnoreCase(mxd_type)){
                        Log.d(TAG, "URL NOTIFICATION");
                        NotificationHelper.getInstance().showNotification(this,remoteMessage);
                    } else if("DEEPLINK".equalsIgnoreCase(mxd_type)){
                        Log.d(TAG, "DEEP_LINK NOTIFICATION");
                        NotificationHelper.getInstance().showNotification(this,remoteMessage);
                    } else if("MONITOR".equalsIgnoreCase(mxd_type)){
                        Log.d(TAG, "LINE_STATUS NOTIFICATION");
                        NotificationHelper.getInstance().showNotification(this,remoteMessage);
                    } else {
                        Log.d(TAG, "TYPE NOT RECOGNISED");
                    }
                }
            }
        }
    }

    @Override
    public final void onNewToken(final String token) {
        // The superclass handler runs first, then the new token is handed to NotificationHelper
        // through runTask.
        super.onNewToken(token);

        NotificationHelper helper = NotificationHelper.getInstance();
        helper.runTask(new d_2(19, helper, this));
    }



}
