// Stand-in for Proxama TapPoint's manifest receiver BleTriggerEventReceiver (not served): ignores every broadcast.
// Only referenced as a component to switch on or off.
package com.proxama.tappoint.internal.trigger.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BleTriggerEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
