/*
 * Feeds FirebaseMessagingService.onMessageReceived hand-built data messages and checks what lands
 * in Robolectric's notification manager. A SIMPLE message is posted under its mxd_msg_id as the
 * notification id. Its tap reaches HomeActivity, which starts InternalNotificationActivity only
 * once, even across a recreate, and that screen's positive button opens the message's deep link. A
 * MONITOR message with the linestatus action links to line status, and a PING posts nothing.
 */
package uk.co.teldera.isubway.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.InternalNotificationActivity;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void simpleMessageNotifiesAndItsTapShowsTheMessageInApp() {
        // The Firebase init provider is registered by hand under the app's authority so Firebase
        // is initialised before HomeActivity and the service use it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("mxd_type", "SIMPLE").addData("mxd_msg_id", "7")
                .addData("mxd_title", "Weekend changes").addData("mxd_body", "A trains run local this weekend.")
                .addData("mx_positive_button", "See status").addData("mxd_deeplink", "nycsubway://linestatus").build());
        // Notification id 7 comes from the message's mxd_msg_id of "7".
        Notification notification = notifications.getNotification(7);
        assertEquals("main_notification_channel", notification.getChannelId());
        assertEquals("Weekend changes", shadowOf(notification).getContentTitle().toString());

        // The tap opens HomeActivity, which hands the message to the in-app message screen.
        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // newIntent hands the tap's saved intent to the already running HomeActivity, and the
        // in-app screen it starts is read as the next started activity.
        Intent shown = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(InternalNotificationActivity.class.getName(), shown.getComponent().getClassName());
        // Opened by the tap and then turned, the app hands the message on once.
        ActivityController<HomeActivity> opened = Robolectric.buildActivity(HomeActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // Clearing what the first setup started leaves only what recreate adds, so the null check
        // below sees any second hand-off.
        shadowOf(opened.get()).clearNextStartedActivities();
        // recreate destroys the activity and builds it again as a configuration change would, with
        // the same intent.
        opened.recreate();
        assertNull(shadowOf(opened.get()).getNextStartedActivity());
        // The message screen is built from the very intent HomeActivity started, so it carries the
        // push data.
        InternalNotificationActivity message = Robolectric.buildActivity(InternalNotificationActivity.class, shown).setup().get();
        assertEquals("A trains run local this weekend.", ((TextView) message.findViewById(R.id.notification_description)).getText().toString());
        View positive = message.findViewById(R.id.notification_button_positive);
        // The positive button is shown for this message, which set mx_positive_button, and the
        // click opens its mxd_deeplink.
        assertEquals(View.VISIBLE, positive.getVisibility());
        positive.performClick();
        assertEquals("nycsubway://linestatus", shadowOf(message).getNextStartedActivity().getDataString());

        // A line status message opens the line status link; a ping shows nothing.
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("mxd_type", "MONITOR").addData("mxd_msg_id", "8").addData("mxd_action", "linestatus")
                .addData("mxd_title", "A line").addData("mxd_body", "Delays").build());
        // This message has no mxd_deeplink; its tap link here comes from the mxd_action value
        // linestatus.
        assertEquals("nycsubway://linestatus", shadowOf(notifications.getNotification(8).contentIntent).getSavedIntent().getDataString());
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("mxd_type", "PING").addData("mxd_msg_id", "9").build());
        // Only two notifications (ids 7 and 8) exist, so the PING with id 9 posted none.
        assertEquals(2, notifications.size());
    }
}
