/*
 * Checks the beacon campaign flow for one station, from an SDK trigger to the notification, the
 * station screen and expiry, and then the hourly limit. The test launches the home activity with
 * Firebase set up and confirms the app built a BeaconCampaignManager. It then sends a hand-built
 * trigger broadcast and expects notification 1001. Tapping the notification must open the station;
 * firing the scheduled expiry alarm must remove it; a second trigger reporting two events in the
 * last hour must post nothing.
 */
package uk.co.teldera.newyorksub;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.proxama.tappoint.trigger.Trigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconCampaignTest {

    @After
    public void deleteFirebaseApp() {
        // Each test sets up the Firebase init provider again, so the default app is deleted
        // afterwards to let the next test initialise it afresh.
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void stationTriggerNotifiesWithinRateLimitsOpensStationUntilExpiry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The rest of the test relies on the campaign data manager, so this fails early if another
        // manager is built.
        assertTrue(SubwayApplication.getInstance().createDataManager() instanceof BeaconCampaignManager);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The beacon SDK reports a trigger at 42 St-Port Authority, the first this hour.
        detected(app, "a27", 0);
        // The detected helper already idles the main looper, so the notification is expected to be
        // posted by the time it returns.
        Notification notification = notifications.getNotification(1001);
        assertEquals("You are at 42 St-Port Authority Bus Terminal", shadowOf(notification).getContentTitle().toString());
        assertEquals("Tap to see this station.", shadowOf(notification).getContentText().toString());

        // Its tap opens the station in the app.
        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) home.get().findViewById(R.id.station_info_name)).getText().toString()
                .startsWith("42 St-Port Authority Bus Terminal"));

        // Five minutes later the expiry alarm takes the notification away.
        ShadowAlarmManager.ScheduledAlarm expiry = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expiry alarm must be due about five minutes from now, within a one-minute margin;
        // for example, scheduled at now plus 300000 ms passes and now plus 400000 ms fails.
        assertTrue(Math.abs(expiry.triggerAtTime - System.currentTimeMillis() - 5 * 60000L) < 60000L);
        // The alarm's PendingIntent is sent directly rather than advancing the clock, and idling
        // runs its receiver.
        expiry.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1001));

        // Past the hourly limit a trigger posts nothing.
        detected(app, "a27", 2);
        // The previous notification was removed by expiry, so null here shows the rate-limited
        // trigger posted nothing new.
        assertNull(notifications.getNotification(1001));
    }

    // The ACTION_TRIGGERS_DETECTED broadcast the beacon SDK sends, with one trigger for the station.
    private static void detected(Application app, String stationId, int eventsInTheLastHour) {
        Parcel parcel = Parcel.obtain();
        // The writes must follow the field order that Trigger.CREATOR reads back: id, JSON payload
        // with the station id, three counts and a timestamp; all three counts receive the same
        // value.
        parcel.writeString("trigger-" + stationId);
        parcel.writeString("{\"data\":{\"station_id\":\"" + stationId + "\"}}");
        parcel.writeInt(eventsInTheLastHour);
        parcel.writeInt(eventsInTheLastHour);
        parcel.writeInt(eventsInTheLastHour);
        parcel.writeLong(System.currentTimeMillis());
        // The position is rewound to 0 so that createFromParcel reads from the first written
        // field.
        parcel.setDataPosition(0);
        ArrayList<Trigger> triggers = new ArrayList<>();
        triggers.add(Trigger.CREATOR.createFromParcel(parcel));
        app.sendBroadcast(new Intent("com.proxama.tappoint.action.ACTION_TRIGGERS_DETECTED")
                .putParcelableArrayListExtra("com.proxama.tappoint.extras.EXTRA_DETECTED_TRIGGERS", triggers));
        // Idling runs the receiver for the broadcast, so callers can check notifications right
        // after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
