// Stand-in for the Google Mobile Ads consent library's ConsentInformation (not served). There is
// no consent service: the status starts UNKNOWN and a status set by the app is only kept in memory.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentStatus status = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) {
        this.status = status;
    }
}
