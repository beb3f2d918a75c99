// Stand-in for Proxama TapPoint's SDK manager (not served): a beacon-campaign service with nothing
// behind it, so initialise reports SERVICE_UNAVAILABLE on the main looper.
package com.proxama.tappoint;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.proxama.tappoint.error.ApiError;

public class TapPoint {
    private static TapPoint instance;

    private TapPoint() {
    }

    public static synchronized TapPoint getTapPointManager(Context context) {
        if (instance == null) {
            instance = new TapPoint();
        }
        return instance;
    }

    public void initialise(String apiKey, final TapPointListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(ApiError.SERVICE_UNAVAILABLE);
            }
        });
    }
}
