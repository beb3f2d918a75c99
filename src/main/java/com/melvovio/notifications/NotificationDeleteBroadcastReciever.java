/*
 * Logs a Notification_Deleted analytics event with the message id when the notification_cancelled
 * broadcast arrives, and ignores every other action.
 */
package com.melvovio.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import uk.co.teldera.analytics.AnalyticsManager;

public class NotificationDeleteBroadcastReciever extends BroadcastReceiver {

    private static final String NOTIFICATION_CANCELLED_ACTION = "notification_cancelled";

    @Override
    public final void onReceive(Context context, Intent intent) {

        if(NOTIFICATION_CANCELLED_ACTION.equals(intent.getAction())) {
            // When the messageid extra is absent, the event carries a null id.
            String msgId = intent.getStringExtra("messageid");

            Bundle params = new Bundle();
            params.putString("messageid", msgId);
            AnalyticsManager.logFirebaseEventBundle("Notification_Deleted",params);
        }
    }
}
