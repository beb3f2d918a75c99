// Stand-in for Proxama TapPoint's Reporting manager (not served): there is no TapPoint server,
// so reported events are dropped.
package com.proxama.tappoint.reporting;

import android.content.Context;

public class Reporting {
    private static Reporting instance;

    private Reporting() {
    }

    public static synchronized Reporting getReportingManager(Context context) {
        if (instance == null) {
            instance = new Reporting();
        }
        return instance;
    }

    public void reportTriggerEvent(TriggerEventType type, String triggerId) {
    }
}
