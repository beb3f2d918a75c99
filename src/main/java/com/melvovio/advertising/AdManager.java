/*
 * Public entry point for host apps. Each method forwards to the package-private AdConfig, Logger
 * or Analytics, so these calls should run before any banner or interstitial is created.
 */
package com.melvovio.advertising;

@SuppressWarnings("unused")
public class AdManager {

    public static void setBackOffSeconds(int interstitialBackOffSeconds) {
        AdConfig.setBackOffSeconds(interstitialBackOffSeconds);
    }

    public static void setBannerId(String bannerId) {
        AdConfig.setBannerId(bannerId);
    }

    public static void setInterstitialId(String interstitialId) {
        AdConfig.setInterstitialId(interstitialId);
    }

    public static void setLicenseKey(String licenseKey) {
        AdConfig.setLicenseKey(licenseKey);
    }

    /**
     * Test mode cannot be turned off from here; through AdConfig.setTestMode it also enables
     * logging.
     */
    public static void enableTestMode() {
        AdConfig.setTestMode(true);
    }

    public static void enableLogging() {
        Logger.enableLogging();
    }

    public static void setEventListener(EventListener listener) {
        Analytics.setEventListener(listener);
    }
}
