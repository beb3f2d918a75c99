/*
 * Records GDPR consent and passes it on to the ad SDKs. grantConsent first saves a flag and
 * timestamp in the "GDPR" SharedPreferences file. It then grants consent in MoPub, marks Google
 * Consent as personalized and notifies registered ConsentListeners such as MelvovioBanner.
 * hasConsent reads only the saved preferences, while getConsentStatus reads MoPub's live status
 * for analytics.
 */
package com.melvovio.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"StatementWithEmptyBody", "WeakerAccess", "unused"})
public class ConsentManager {

    private final static String TAG = "com.melvovio.advertising.i";
    private static ConsentManager instance;
    // The class has no removal method, so the singleton holds every added listener for the life of
    // the process.
    private ArrayList<ConsentListener> consentListeners = new ArrayList<>();

    public static ConsentManager getInstance(){
        if(instance == null){
            instance = new ConsentManager();
        }
        return instance;
    }
    private ConsentManager() {}

    void addConsentListener(ConsentListener listener){
        consentListeners.add(listener);
    }

    public void grantConsent(Context context) {
        Logger.logDebug(TAG, "grantConsent");
        // Passes forceSave=false, so an already saved consent date is kept unchanged.
        grantConsent(context, false);
    }

    public void grantConsent(Context context, boolean forceSave){
        Logger.logDebug(TAG, "grantConsent");
        // Preferences are written before the SDK calls, and apply() updates them in memory at
        // once, so hasConsent is already true when listeners run.
        saveConsentGrantData(context, forceSave);
        grantConsentInSdks(context);
    }

    private void grantConsentInSdks(Context context) {
        Logger.logDebug(TAG,"grantConsentInSdks");
        PersonalInfoManager psiManager = MoPub.getPersonalInformationManager();
        if(psiManager != null) {
            psiManager.grantConsent();
        }
        else{
            // With no PersonalInfoManager yet, grantMopubConsent is handed to
            // MediationInitializer.initialiseMopub as a callback; it grants only if a manager
            // exists when it runs.
            MediationInitializer.initialiseMopub(context, ()-> grantMopubConsent());
        }

        ConsentInformation googleConsentInformation = ConsentInformation.getInstance(context);
        // Google consent is set to personalized on every grant, whatever MoPub's state.
        googleConsentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

        // Listeners run on the caller's thread after both SDKs have been updated.
        for (ConsentListener listener : consentListeners) {
            if(listener!=null) {
                try {
                    listener.onConsentGranted();
                }
                catch (Exception e){
                    // a failing listener must not stop the others
                }
            }
        }
    }

    private static void grantMopubConsent() {
        PersonalInfoManager psiManager = MoPub.getPersonalInformationManager();
        if(psiManager != null){
            psiManager.grantConsent();
        }
    }

    // Returns MoPub's consent value for analytics. When MoPub reports an explicit refusal or DNT,
    // each call also logs a GDPR_Consent_Revoked event, so every banner or interstitial request
    // that reads the status logs it again.
    String getConsentStatus(){
        com.mopub.common.privacy.ConsentStatus status;
        PersonalInfoManager psiManager = MoPub.getPersonalInformationManager();
        if(psiManager != null){
            status = psiManager.getPersonalInfoConsentStatus();

            Logger.logDebug(TAG, "mopub consent = " + status.getValue());
            if(status == com.mopub.common.privacy.ConsentStatus.EXPLICIT_NO || status == com.mopub.common.privacy.ConsentStatus.DNT){
                Bundle params = new Bundle();
                params.putString("provider","mopub");
                Analytics.logEventWithParams("GDPR_Consent_Revoked", params);
            }

            return status.getValue();
        }
        else{
            // With no PersonalInfoManager, the UNKNOWN value is reported.
            return com.mopub.common.privacy.ConsentStatus.UNKNOWN.getValue();
        }
    }

    public void saveConsent(Context context){
        saveConsentGrantData(context, false);
    }

    // The first call stores consent=true with the current timestamp. Later calls change nothing
    // unless forceSave is set, which appends ", " and the new time, so a stored "A" becomes "A,
    // B".
    private void saveConsentGrantData(Context context, boolean forceSave){
        Logger.logDebug(TAG, "saveConsentGrantData");
        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        String currentDate = formatCurrentDate();
        if(!isConsentSaved(context)){
            edit.putBoolean("consent", true);
            edit.putString("consentdate", currentDate);
            edit.apply();
            Logger.logDebug(TAG, "saveConsentGrantData consent time " + currentDate);
        }
        else{
            Logger.logDebug(TAG, "saveConsentGrantData consent already set, won't overwrite");
            if(forceSave){
                Logger.logDebug(TAG, "saveConsentGrantData consent needs to be set again, append new date");
                edit.putString("consentdate", getConsentDate(context) + ", " + currentDate);
                edit.apply();
            }
        }
    }

    private String formatCurrentDate() {
        // Locale.ROOT keeps the digits and the ZZZ offset, such as +0100, independent of the
        // device locale.
        final String TS_FORMAT_WITH_TZ = "dd-MM-yyyy HH:mm:ss ZZZ";
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TS_FORMAT_WITH_TZ, Locale.ROOT);
        return simpleDateFormat.format(currentDate);
    }

    private boolean isConsentSaved(Context context){
        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        boolean consentStatus = prefs.getBoolean("consent", false);
        String consentDate = prefs.getString("consentdate", null);

        // Both keys must be present; a true flag without a date counts as no consent.
        return consentStatus && consentDate != null;
    }

    public boolean hasConsent(Context context){
        return isConsentSaved(context);
    }

    public String getConsentDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // Returns "" rather than null when nothing has been saved.
        return prefs.getString("consentdate", "");
    }

    interface ConsentListener {
        void onConsentGranted();
    }
}
