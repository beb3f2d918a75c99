// Stand-in for Proxama TapPoint's Synchronisation manager (not served): there is no TapPoint
// server, so synchronise always fails (SERVICE_UNAVAILABLE, on the main looper).
package com.proxama.tappoint.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.proxama.tappoint.error.ApiError;

public class Synchronisation {
    private static Synchronisation instance;

    private Synchronisation() {
    }

    public static synchronized Synchronisation getSyncManager(Context context) {
        if (instance == null) {
            instance = new Synchronisation();
        }
        return instance;
    }

    public void synchronise(final SyncListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncFailure(ApiError.SERVICE_UNAVAILABLE);
            }
        });
    }
}
