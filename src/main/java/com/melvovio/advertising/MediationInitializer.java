/*
 * Starts the ad SDKs used for banners and interstitials, and turns third-party SDK components
 * declared in the app manifest on or off. MoPub is started on demand, and its listeners wait in a
 * shared static list until its finish callback runs them. Banner setup starts AppLovin;
 * interstitial setup runs the Ogury, AppLovin and Facebook steps in that order. Ogury and Facebook
 * components are switched through PackageManager, so their enabled state is stored by the system
 * beyond this process. disableThirdParties turns both sets off together.
 */
package com.melvovio.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.internal.ipc.AdsMessengerService;
import com.facebook.ads.internal.ipc.AdsProcessPriorityService;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import io.presage.Presage;
import io.presage.common.profig.schedule.ProfigAlarmReceiver;
import io.presage.common.profig.schedule.ProfigJobService;
import io.presage.common.profig.schedule.ProfigSyncIntentService;
import io.presage.core.activity.ABActivity;
import io.presage.core.receiver.AlarmReceiver;
import io.presage.core.receiver.BluetoothReceiver;
import io.presage.core.receiver.BootCompletedReceiver;
import io.presage.core.receiver.CarrierConfigChangedReceiver;
import io.presage.core.receiver.EventReminderReceiver;
import io.presage.core.receiver.NextAlarmClockChangedReceiver;
import io.presage.core.receiver.PackageFullyRemovedReceiver;
import io.presage.core.receiver.TimeSetReceiver;
import io.presage.core.receiver.UserPresentReceiver;
import io.presage.core.service.AMJobService;
import io.presage.core.service.MCJobService;
import io.presage.core.service.MCService;
import io.presage.core.service.TJobService;
import io.presage.core.service.TService;
import io.presage.interstitial.ui.InterstitialActivity;
import io.presage.interstitial.ui.InterstitialAndroid8RotableActivity;
import io.presage.interstitial.ui.InterstitialAndroid8TransparentActivity;
import io.presage.mraid.browser.ShortcutActivity;

import java.util.ArrayList;

class MediationInitializer {
    private static final String TAG = "k";

    /**
     * Listeners waiting for the MoPub SDK to finish starting. The list is static and not
     * synchronised, so every caller shares it. It is emptied only inside the finish callback,
     * after each queued listener has run.
     */
    private static ArrayList<InitialisedListener> pendingCallbacks = new ArrayList<>();

    /**
     * Runs the listener at once if MoPub is already started; otherwise it queues the listener and
     * asks MoPub to start. The SDK is configured with the banner ad unit id even when the caller
     * wants an interstitial. A null banner id therefore ends the call after a warning event, and
     * the listener never runs.
     */
    static void initialiseMopub(final Context context, final InitialisedListener initialisedListener) {
        if (AdConfig.getBannerId() == null) {
            Analytics.logEvent("WARNING_mopub_banner_id_null_init");
            return;
        }

        Logger.logDebug(TAG, "initialiseMopub");

        if (MoPub.isSdkInitialized()) {
            Logger.logDebug(TAG, "Mopub SDK already initialised");
            initialisedListener.onInitialised();

        } else {
            Logger.logDebug(TAG, "Mopub SDK not initialised");

            // The listener is queued before initializeSdk, so it is in the list whenever the
            // finish callback fires. A second call made before that callback also queues its
            // listener and calls initializeSdk again. The next finish callback then runs both
            // listeners.
            pendingCallbacks.add(initialisedListener);
            SdkConfiguration.Builder configurationBuilder = new SdkConfiguration.Builder(AdConfig.getBannerId());
            MoPub.initializeSdk(context, configurationBuilder.build(), new SdkInitializationListener() {

                @Override
                public void onInitializationFinished() {
                    Logger.logDebug(TAG, "Mopub SDK onInitializationFinished");
                    for (InitialisedListener callback : pendingCallbacks) {
                        callback.onInitialised();
                    }
                    // The list is cleared after the loop rather than inside it, so it is not
                    // changed while it is being iterated.
                    pendingCallbacks.clear();
                }
            });
        }
    }

    /**
     * Banner setup starts only AppLovin here; MoPub is started separately through initialiseMopub.
     */
    static void initialiseBannerMediation(Context context) {
        Logger.logDebug(TAG, "initialiseBannerMediation");

        initialiseAppLovin(context);
    }

    /**
     * Each step checks its own condition: interstitials enabled for Ogury, ads enabled for
     * AppLovin, and purchase state for Facebook. A call with ads off still switches the Ogury and
     * Facebook components.
     */
    static void initialiseInterstitialMediation(Context context) {
        Logger.logDebug(TAG, "initialiseInterstitialMediation");

        initialiseOgury(context);
        initialiseAppLovin(context);
        initialiseFacebook(context);
    }

    private static void initialiseAppLovin(Context context) {
        Logger.logDebug(TAG, "initialiseAppLovin");

        // AppLovin is started only when ads are enabled. Nothing is stopped or undone when they
        // are off.
        if (AdConfig.isAdsEnabled()) {
            AppLovinSdk.initializeSdk(context);
        }
    }

    /**
     * Does not start any Facebook SDK; it only sets the state of its two services. They are
     * disabled once the user has a purchase. Otherwise COMPONENT_ENABLED_STATE_DEFAULT clears any
     * earlier override and returns them to their manifest state.
     */
    private static void initialiseFacebook(Context context) {
        if (AdState.getInstance().hasPurchase()) {
            changeFanManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        } else {
            changeFanManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        }
    }

    private static void initialiseOgury(Context context) {
        Logger.logDebug(TAG, "initialiseOgury");

        // A missing or empty key is only logged. If interstitials are enabled, Presage is still
        // started with that key.
        if (AdConfig.getLicenseKey() == null || AdConfig.getLicenseKey().length() == 0) {
            Logger.logError(TAG, "initialiseOgury NO OGURY KEY SET");
        }

        // The components are returned to their manifest state before Presage starts. When
        // interstitials are off, they are disabled and Presage is not started.
        if (AdConfig.isInterstitialEnabled()) {
            changeOguryManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            Presage.getInstance().start(AdConfig.getLicenseKey(), context);
        } else {
            changeOguryManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
    }

    /**
     * Applies one enabled state to every Ogury (Presage) activity, service and receiver listed
     * below. componentState must be one of the PackageManager COMPONENT_ENABLED_STATE values. The
     * system stores the setting and it survives restarts, so whichever caller ran last decides the
     * state.
     */
    private static void changeOguryManifestState(Context context, int componentState) {
        Logger.logDebug(TAG, "changeOguryManifestState state[" + componentState + "]");

        ComponentName receiver = new ComponentName(context, ProfigAlarmReceiver.class);
        ComponentName service = new ComponentName(context, ProfigSyncIntentService.class);
        ComponentName jobService = new ComponentName(context, ProfigJobService.class);
        ComponentName activity = new ComponentName(context, InterstitialActivity.class);
        ComponentName trActivity = new ComponentName(context, InterstitialAndroid8TransparentActivity.class);
        ComponentName rotatableActivity = new ComponentName(context, InterstitialAndroid8RotableActivity.class);
        ComponentName shortcut = new ComponentName(context, ShortcutActivity.class);
        ComponentName userPresentReceiver = new ComponentName(context, UserPresentReceiver.class);
        ComponentName bootCompletedReceiver = new ComponentName(context, BootCompletedReceiver.class);
        ComponentName timeSetReceiver = new ComponentName(context, TimeSetReceiver.class);
        ComponentName carrierConfigChangedReceiver = new ComponentName(context, CarrierConfigChangedReceiver.class);
        ComponentName nextAlarmClockChangedReceiver = new ComponentName(context, NextAlarmClockChangedReceiver.class);
        ComponentName eventReminderReceiver = new ComponentName(context, EventReminderReceiver.class);
        ComponentName bluetoothReceiver = new ComponentName(context, BluetoothReceiver.class);
        ComponentName packageFullyRemovedReceiver = new ComponentName(context, PackageFullyRemovedReceiver.class);
        ComponentName alarmReceiver = new ComponentName(context, AlarmReceiver.class);
        ComponentName abActivity = new ComponentName(context, ABActivity.class);
        ComponentName mcService = new ComponentName(context, MCService.class);
        ComponentName mcJobService = new ComponentName(context, MCJobService.class);
        ComponentName amJobService = new ComponentName(context, AMJobService.class);
        ComponentName tService = new ComponentName(context, TService.class);
        ComponentName tJobService = new ComponentName(context, TJobService.class);

        final PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while a component's state changes. Without
        // it, the system may kill the app on each of these calls.
        pm.setComponentEnabledSetting(receiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(service, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(jobService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(activity, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(trActivity, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(rotatableActivity, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(shortcut, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(userPresentReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(bootCompletedReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(timeSetReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(carrierConfigChangedReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(nextAlarmClockChangedReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(eventReminderReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(bluetoothReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(packageFullyRemovedReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(alarmReceiver, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(abActivity, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(mcService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(mcJobService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(amJobService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(tService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(tJobService, componentState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the Ogury and Facebook components.
     */
    static void disableThirdParties(Context context) {
        Logger.logDebug(TAG, "disableThirdParties");

        // Unlike initialiseFacebook, this disables the Facebook services whatever the purchase
        // state.
        changeOguryManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        changeFanManifestState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Sets one component state on the two Facebook ads IPC services. Both initialiseFacebook and
     * disableThirdParties use it, with the same DONT_KILL_APP flag as the Ogury switch.
     */
    private static void changeFanManifestState(Context context, int componentState) {
        Logger.logDebug(TAG, "changeFanManifestState state[" + componentState + "]");

        ComponentName processPriorityService = new ComponentName(context, AdsProcessPriorityService.class);
        ComponentName messengerService = new ComponentName(context, AdsMessengerService.class);

        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(processPriorityService, componentState, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(messengerService, componentState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs once the MoPub SDK is ready. It may run synchronously inside initialiseMopub or later
     * from MoPub's finish callback.
     */
    interface InitialisedListener {
        void onInitialised();
    }
}
