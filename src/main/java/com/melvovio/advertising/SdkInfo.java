/*
 * Reports fixed, hard-coded strings: the bundled ad SDK and adapter names with their versions, and
 * this library's own version.
 */
package com.melvovio.advertising;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class SdkInfo {

    public static String [] getSdkDependencies(){
        // A new array is built on each call, so a caller can change it without affecting later
        // results.
        return new String[]{
                "Mopub [5.7.1]",
                "Google Consent [1.0.7]",
                "Third Parties",
                "Facebook FAN [5.4.0]",
                "App Lovin [9.7.1]",
                "Google Play Ads [17.2.1]",
                "Presage [3.0.36.2]",
                "Adapters",
                "Presage Adapter [3.0.36.2]",
                "Facebook FAN Adapter [5.4.0.0]",
                "Google Play Adapter [17.2.1.0]",
                "App Lovin Adapter [9.7.1.0]",
        };
    }

    public static String getVersion() {
        return "1.0.27";
    }
}
