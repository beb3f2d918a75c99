/*
 * Receives Firebase Cloud Messaging data messages and acts on the "mxd_type" entry of their data
 * map: ANALYTIC messages log an analytics event, PING and DEBUG are only logged, and SIMPLE, URL,
 * DEEPLINK and MONITOR messages become a system notification. onMessageReceived checks and routes
 * each message, and showNotification records an analytics event for the message id, chooses what a
 * tap opens, and posts the notification under that id. A new push token is passed to the
 * FirebaseTokenRegistrar singleton, which decides whether the server must be told about it.
 */
package uk.co.teldera.isubway.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String LOG_TAG = FirebaseMessagingService.class.getName();

    @Override
    public void onNewToken(String token) {
        // Calls the parent first, then asks the registrar to check whether the new token needs
        // sending; the check itself runs later, once the tag container is ready.
        super.onNewToken(token);
        FirebaseTokenRegistrar.getInstance().scheduleRegistrationCheck();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(LOG_TAG, "Received a remote message");
        // A message is only handled when its data map is non-empty and holds "mxd_type"; anything
        // else, including a null message, is logged as invalid and dropped.
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size() > 0
                && remoteMessage.getData().get("mxd_type") != null) {
            Map<String, String> map = remoteMessage.getData();
            for (String key : map.keySet()) {
                Logger.e(LOG_TAG, "key = [" + key + "] value = " + map.get(key));
            }

            // Type matching ignores case, so "simple" and "SIMPLE" take the same branch; a type
            // matching none of the branches is dropped silently after the key dump above.
            if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("ANALYTIC")) {
                // Firebase analytics is initialised with the application context before every
                // event, so logging still works when the service starts before any activity.
                AnalyticsManager.initFirebase(FirebaseMessagingService.this.getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("Notification_Triggered_Analytic", remoteMessage.getData().get("mxd_event"));
                AnalyticsManager.logFirebaseEventWithLog("Notification_Triggered_Analytic", bundle);
                Logger.d(LOG_TAG, "ANALYTIC_NOTIFICATION: " + remoteMessage.getData().get("mxd_event"));

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("PING")) {
                Logger.d(LOG_TAG, "PING_NOTIFICATION");

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("DEBUG")) {
                Logger.d(LOG_TAG, "DEBUG_NOTIFICATION");

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("SIMPLE")) {
                showNotification(remoteMessage);
                Logger.d(LOG_TAG, "SIMPLE_NOTIFICATION");

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("URL")) {
                Logger.d(LOG_TAG, "URL_NOTIFICATION");
                showNotification(remoteMessage);

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("DEEPLINK")) {
                Logger.d(LOG_TAG, "DEEP_LINK_NOTIFICATION");
                showNotification(remoteMessage);

            } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
                showNotification(remoteMessage);
                Logger.d(LOG_TAG, "LINE_STATUS_NOTIFICATION");

            }

        } else {
            Logger.w(LOG_TAG, "Notification received but invalid");
        }
    }


    /**
     * Expects "mxd_type" to be present, which onMessageReceived has already checked; other keys
     * may be missing and then leave an empty title, text or link.
     */
    private void showNotification(RemoteMessage remoteMessage) {

        // The message id serves as the analytics value, the URL request code and the notification
        // id; a missing or non-numeric "mxd_msg_id" makes parseInt throw here, before anything is
        // shown.
        int uid = Integer.parseInt(remoteMessage.getData().get("mxd_msg_id"));

        AnalyticsManager.initFirebase(FirebaseMessagingService.this.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("Notification_Triggered_Analytic", String.valueOf(uid));
        AnalyticsManager.logFirebaseEventWithLog("Notification_Triggered_Analytic", bundle);

        // Default tap target for SIMPLE messages: opens HomeActivity with the whole RemoteMessage
        // as an extra. FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setAction("intentRemoteMessage");
        intent.putExtra("intentRemoteMessage", remoteMessage);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // MONITOR, URL and DEEPLINK replace the default target with an ACTION_VIEW intent. URL
        // PendingIntents use the message id as request code; the others use 0, so with
        // FLAG_UPDATE_CURRENT a matching earlier one has its extras replaced.
        if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
            String monitor = remoteMessage.getData().get("mxd_action");
            // Builds the link from the app's scheme resource and the "mxd_action" value, e.g. an
            // action of "status/A" gives "<scheme>://status/A".
            deeplinkIntent.setData(Uri.parse(getString(R.string.primary_scheme) + "://" + monitor));
            pendingIntent = PendingIntent.getActivity(this, 0, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("URL")) {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
            String url = remoteMessage.getData().get("mxd_doc_url");
            // The URL itself is not part of the Uri; the host is the fixed word "URL", and the
            // page address and title travel as extras for the receiving activity to read.
            deeplinkIntent.setData(Uri.parse(getString(R.string.primary_scheme) + "://URL"));
            deeplinkIntent.putExtra("mxd_title", remoteMessage.getData().get("mxd_title"));
            deeplinkIntent.putExtra("mxd_doc_url", url);
            pendingIntent = PendingIntent.getActivity(this, uid, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("DEEPLINK")) {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
            String alertDeepLink = remoteMessage.getData().get("mxd_deeplink");
            // DEEPLINK messages carry a complete link, so it is parsed as sent, without adding the
            // app scheme.
            deeplinkIntent.setData(Uri.parse(alertDeepLink));
            deeplinkIntent.putExtra("mxd_title", remoteMessage.getData().get("mxd_title"));
            deeplinkIntent.putExtra("mxd_body", remoteMessage.getData().get("mxd_body"));
            pendingIntent = PendingIntent.getActivity(this, 0, deeplinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        }


        String channelId = getString(R.string.main_notification_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(remoteMessage.getData().get("mxd_title"))
                        .setContentText(remoteMessage.getData().get("mxd_body"))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("mxd_body")))
                        .setChannelId("main_notification_channel");

        // Only line status notifications get the "linestatus" category.
        if (remoteMessage.getData().get("mxd_type").equalsIgnoreCase("MONITOR")) {
            notificationBuilder.setCategory("linestatus");
        }

        // Both branches set the same small icon; the accent colour is applied only from Lollipop
        // onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.accent_colour));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.pw_notification);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Logger.d(LOG_TAG, "Displaying a notification to user");
            // Posting under the message id means a second message with the same id replaces the
            // first notification, while different ids stack.
            notificationManager.notify(uid, notificationBuilder.build());
        }
    }

}
