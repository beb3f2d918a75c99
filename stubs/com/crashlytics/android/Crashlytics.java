// Stand-in for Crashlytics (com.crashlytics.android, not served): no crash reports are collected
// or sent. crash() still crashes the app, as the debug "crash" button expects.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics(new CrashlyticsCore.Builder().build());
        }
        return instance;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            Crashlytics kit = new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
            synchronized (Crashlytics.class) {
                instance = kit;
            }
            return kit;
        }
    }
}
