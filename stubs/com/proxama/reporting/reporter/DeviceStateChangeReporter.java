// Stand-in for Proxama TapPoint's manifest receiver DeviceStateChangeReporter (not served): ignores every broadcast.
// Only referenced as a component to switch on or off.
package com.proxama.reporting.reporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceStateChangeReporter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
