// Stand-in for Proxama TapPoint's manifest receiver SyncBroadcastReceiver (not served): ignores every broadcast.
// Only referenced as a component to switch on or off.
package com.proxama.tappointauth.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
