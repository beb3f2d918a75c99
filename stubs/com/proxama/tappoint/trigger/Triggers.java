// Stand-in for Proxama TapPoint's Triggers manager (not served): no beacon scanning device here,
// so monitoring only records whether it was asked for.
package com.proxama.tappoint.trigger;

import android.content.Context;

public class Triggers {
    private static Triggers instance;

    private boolean monitoring;

    private Triggers() {
    }

    public static synchronized Triggers getTriggersManager(Context context) {
        if (instance == null) {
            instance = new Triggers();
        }
        return instance;
    }

    public void startMonitoring() {
        monitoring = true;
    }

    public void stopMonitoring() {
        monitoring = false;
    }
}
