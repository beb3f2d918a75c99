/*
 * Process-wide static holder for ad settings. AdManager writes the back-off, ad unit ids, license
 * key and test flag, and InterstitialManager and MelvovioBanner read them. Nothing is persisted,
 * so each process starts again from these defaults, and the values must be set before banners or
 * interstitials are created.
 */
package com.melvovio.advertising;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
class AdConfig {

    private static int retryCount = 20;
    // Minimum gap in seconds between interstitials; 7200 is two hours.
    private static int backOffSeconds = 7200;
    // Stays null until set; MelvovioBanner then builds no view.
    private static String bannerId;
    private static String interstitialId;
    private static boolean testMode = false;
    private static boolean adsEnabled = true;
    private static boolean interstitialEnabled = true;
    private static String licenseKey;

    static int getBackOffSeconds() {
        return backOffSeconds;
    }

    static void setBackOffSeconds(int backOffSeconds) {
        AdConfig.backOffSeconds = backOffSeconds;
    }

    static String getBannerId() {
        return bannerId;
    }

    static void setBannerId(String bannerId) {
        AdConfig.bannerId = bannerId;
    }

    static String getInterstitialId() {
        return interstitialId;
    }

    static void setInterstitialId(String interstitialId) {
        AdConfig.interstitialId = interstitialId;
    }

    static boolean isTestMode() {
        return testMode;
    }

    static void setTestMode(boolean testMode) {
        AdConfig.testMode = testMode;
        // Turning test mode on or off both enable logging, and Logger offers no way to mute it
        // again.
        Logger.enableLogging();
    }

    static boolean isAdsEnabled() {
        return adsEnabled;
    }

    static boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    static String getLicenseKey() {
        return licenseKey;
    }

    static void setLicenseKey(String licenseKey) {
        AdConfig.licenseKey = licenseKey;
    }
}
