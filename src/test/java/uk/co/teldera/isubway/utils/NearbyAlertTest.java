/*
 * Checks the geofence alert for a station saved as home, from registration through the entry
 * notification to removal. The test tags station 0 as home, which registers a geofence and a
 * PendingIntent for GeofenceIntentService. It then imitates a Play services entry event by sending
 * that PendingIntent with a parcelled geofence. It runs the started service by hand and waits for
 * notification 1903 with the line-status text and link. Tagging the same place again must remove
 * the alert.
 */
package uk.co.teldera.isubway.utils;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

import localserver.LocalServer;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.StationScreen;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyAlertTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One local server serves the whole class and is started before any test.
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        // Each test sets up the Firebase init provider again, so the default app is deleted
        // afterwards to let the next test initialise it afresh.
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void homeStationAlertPostsLineStatusOnEntryUntilRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the saved places file makes the test start with no home station, so the first
        // tag adds it instead of removing it.
        app.deleteFile("favouriteLocations.json");
        // Location permission is granted up front, so registering the geofence is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // 59 St-Columbus Circle (lines 1 and A) saved as home: its geofence is registered.
        StationScreen.tagPlace(controller, 0, R.id.tagged_place_home);
        assertTrue(GeofenceAlerts.hasAlert(app, 0));
        // FLAG_NO_CREATE returns the PendingIntent already registered for the service with request
        // code 0 rather than making a new one, so the event below goes through the same intent.
        PendingIntent registered = PendingIntent.getService(app, 0, new Intent(app, GeofenceIntentService.class), PendingIntent.FLAG_NO_CREATE);

        // Play services reports the entry through the registered intent.
        Geofence fence = new Geofence.Builder().setRequestId("0").setCircularRegion(40.768247, -73.981929, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is parcelled and marshalled to bytes, because the event extra carries the
        // list of geofences as byte arrays.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        Bundle event = new Bundle();
        // The extras use the keys that Play services puts on a geofence event: the transition type
        // and the list of triggering geofences.
        event.putInt("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        event.putSerializable("com.google.android.location.intent.extra.geofence_list", fences);
        registered.send(app, 0, new Intent().putExtras(event));
        // Robolectric only records a started service, so the test takes the recorded intent and
        // drives the service through create and startCommand itself.
        Robolectric.buildService(GeofenceIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits up to about 5 s for notification id 1903, idling the main looper between checks
        // while the line status is fetched.
        for (int i = 0; i < 100 && notifications.getNotification(1903) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The A line is delayed, so the alert tells of problems at the station.
        Notification notification = notifications.getNotification(1903);
        assertEquals("Line issues near you", shadowOf(notification).getContentTitle().toString());
        assertEquals("A line at 59 St-Columbus Circle has problems. Tap to see the line status.",
                shadowOf(notification).getContentText().toString());
        // The notification's tap intent must carry the line-status deep link.
        assertEquals("nycsubway://linestatus", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // Tapping home again removes the place and its alert.
        StationScreen.tagPlace(controller, 0, R.id.tagged_place_home);
        assertFalse(GeofenceAlerts.hasAlert(app, 0));
    }
}
