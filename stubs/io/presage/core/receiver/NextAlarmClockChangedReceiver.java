// Stand-in for Ogury/Presage's manifest receiver NextAlarmClockChangedReceiver (not served): ignores every broadcast. Only
// referenced as a component to switch on or off.
package io.presage.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NextAlarmClockChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
