// Stand-in for Ogury/Presage's manifest receiver ProfigAlarmReceiver (not served): ignores every broadcast. Only
// referenced as a component to switch on or off.
package io.presage.common.profig.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfigAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
