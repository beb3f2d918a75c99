/*
 * Handles geofence transition intents on the IntentService worker thread and, when the user enters
 * a station's geofence, posts a notification about that station's lines. handleTransition stores
 * the first triggering geofence's request id in geofenceId, registers this service as the
 * LineStatusManager listener and requests fresh statuses; onStatusUpdated later reads geofenceId
 * as an integer station id, so it depends on that order. Event errors are only logged, and
 * transitions other than enter are ignored.
 */
package uk.co.teldera.isubway.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Locale;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.notification.LineStatusManager;
import uk.co.teldera.newyorksub.R;

public class GeofenceIntentService extends IntentService implements LineStatusManager.LineStatusListener {

    private String TAG = "GeofenceIntentService";
    /**
     * Shared between handleTransition and the status callback; the geofence request id is the
     * station id as text.
     */
    String geofenceId = "";

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(TAG, "geofence entered");
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent can return null for an intent that carries no geofencing data, so nothing is
        // done then.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            int errorCode = event.getErrorCode();
            Logger.e(TAG, String.valueOf(errorCode));
        } else {
            handleTransition(event);
        }
    }

    private void handleTransition(GeofencingEvent event) {
        int transition = event.getGeofenceTransition();
        Logger.d(TAG, "geoTrans: " + transition);

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Logger.d(TAG, "GEOFENCE_TRANSITION_ENTER");
            // Only the first triggering geofence is used when several are entered at once.
            geofenceId = event.getTriggeringGeofences().get(0).getRequestId();
            LineStatusManager.getInstance().setListener(this);
            LineStatusManager.getInstance().requestLineStatus();
        }
    }

    // Called once line statuses are available; warns the user if a line at the entered station is disrupted.
    @Override
    public void onStatusUpdated(boolean success) {
        // Looked up outside the try block, so the station name is resolved before any line checks.
        String localName = DataManager.getCurrentGraph().getStationName(Integer.parseInt(geofenceId));
        String title = String.format(getString(R.string.nearby_alerts_notification_title_1), localName);
        String desc = getString(R.string.nearby_alerts_notification_description_1);

        try {
            ArrayList<Line> lines = DataManager.getCurrentGraph().getLinesAtStation(Integer.parseInt(geofenceId), false);
            if (lines != null) {
                for (Line line : lines) {
                    // A line counts as disrupted when its status text lacks "good"; lowercasing
                    // with Locale.UK lets "Good Service" match. One disrupted line is enough to
                    // switch both title and description to the second, warning wording.
                    if (!LineStatusManager.getInstance().findStatusByLineId(line.id, true).status
                            .toLowerCase(Locale.UK).contains("good")) {
                        title = getString(R.string.nearby_alerts_notification_title_2);
                        desc = String.format(getString(R.string.nearby_alerts_notification_description_2), localName);
                    }
                }
            }
        } catch (Exception x) {
            // On any failure the first, non-warning title and description are kept and the
            // notification is still shown.
            x.printStackTrace();
        }

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setData(Uri.parse(getString(R.string.primary_scheme) + "://linestatus"));
        // FLAG_ONE_SHOT lets the pending intent that opens the line status screen through the
        // app's own URI scheme be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, target, PendingIntent.FLAG_ONE_SHOT);

        String channel = getString(R.string.main_notification_channel);
        Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channel)
                .setContentTitle(title)
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(sound_uri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(desc))
                .setChannelId("main_notification_channel");

        // Both branches set the same small icon; only the accent tint is limited to Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.pw_notification);
            mBuilder.setColor(getResources().getColor(R.color.accent_colour));
        } else {
            mBuilder.setSmallIcon(R.drawable.pw_notification);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            Logger.d(TAG, "Displaying a geofence notification to user");
            // The fixed notification id means each new geofence notification replaces the previous
            // one instead of stacking.
            manager.notify(1903, mBuilder.build());
        }
    }
}
