// Stand-in for Ogury/Presage's manifest service TService (not served): does no work and cannot be
// bound. Only referenced as a component to switch on or off.
package io.presage.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
