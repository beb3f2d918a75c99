// Stand-in for Proxama TapPoint's Authentication manager (not served): there is no TapPoint
// server, so authenticate always fails (SERVICE_UNAVAILABLE, on the main looper).
package com.proxama.tappoint.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.proxama.tappoint.error.ApiError;

public class Authentication {
    private static Authentication instance;

    private Authentication() {
    }

    public static synchronized Authentication getAuthManager(Context context) {
        if (instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    public void authenticate(String apiKey, final AuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthFailure(ApiError.SERVICE_UNAVAILABLE);
            }
        });
    }
}
