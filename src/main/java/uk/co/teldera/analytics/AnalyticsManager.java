/*
 * Static facade that gates every call to Flurry, Firebase Analytics and Crashlytics on one check,
 * isEnabled(), which combines the user's stored opt-in flag with an app-wide kill switch.
 * initialize() must run first. It loads the preference, starts Flurry and fetches the Firebase
 * instance only when enabled, and configures Crashlytics in either case, with its core disabled
 * when analytics is off. The preference lives in the "Analytics" preferences file. enableAnalytics
 * and disableAnalytics write it, reload the cached flag and reconfigure Crashlytics and Firebase
 * collection. The Firebase helpers do nothing until initFirebase has set the shared instance.
 */
package uk.co.teldera.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;

/**
 * Manages the analytics tools used by the app (Crashlytics, Firebase and Flurry) from one place.
 * When analytics is disabled it is done so across all tools at once.
 */
public final class AnalyticsManager {

    /**
     * Set from ConfigManager inside initialize(), and empty until then.
     */
    private static String flurryApiKey = "";

    /**
     * Null until initFirebase runs, so every Firebase helper checks it before use.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Kill switch cleared by disableLogging(), and nothing in this class sets it back to true.
     */
    private static boolean analyticsActive = true;

    /* Initialize Flurry event logging, Firebase and Crashlytics for this app with the context. */
    public static void initialize(final Context ctx) {
        // Returning here also skips Crashlytics setup, so after disableLogging() a later
        // initialize() configures none of the tools.
        if (!analyticsActive) return;

        // Read the API key and provide it to the FlurryAgent class.
        setApiKey(ConfigManager.getInstance().getFlurryKey());

        // Loads collectionEnabled before isEnabled() reads it; otherwise the default true would
        // apply even after the user opted out.
        loadAnalyticsPreference(ctx);
        if (isEnabled()) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withCaptureUncaughtExceptions(false)
                    .build(ctx, flurryApiKey);

            // If location permissions have been revoked, avoid sending location data in the report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !LocationHelper.isLocationEnabled(ctx,
                    true)) {
                // Flurry is already built at this point; location reporting is switched off only
                // on API 23+ when LocationHelper reports location as not enabled.
                FlurryAgent.setReportLocation(false);
            }
            initFirebase(ctx);
        }
        // Sits outside the enabled branch, so Crashlytics is set up even when analytics is off.
        initCrashlytics(ctx);
    }

    private static void initCrashlytics(Context context) {
        // The two branches differ only in the disabled flag, which is the negation of isEnabled()
        // at the moment of the call.
        Crashlytics crashlyticsKit = !isEnabled() ?
                new Crashlytics.Builder().core(
                        new CrashlyticsCore.Builder().disabled(true).build()).build() :
                new Crashlytics.Builder().core(
                        new CrashlyticsCore.Builder().disabled(false).build()).build();
        // setCollectionEnabled also calls this method, so Fabric.with can run more than once in a
        // process.
        Fabric.with(context, crashlyticsKit);
    }

    public static void initFirebase(final Context ctx) {
        // Public so it can run outside initialize(); it stores the instance that the Firebase
        // helpers below read.
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    //----------------------------------------------------
    // Flurry Integration
    //----------------------------------------------------

    private static void setApiKey(String key) {
        flurryApiKey = key;
    }

    /**
     * Cached copy of the stored "AnalyticsEnabled" flag; it starts true, so analytics counts as on
     * until the preference says otherwise.
     */
    private static boolean collectionEnabled = true;

    /**
     * Reads the stored analytics preference of the user.
     */
    public static boolean loadAnalyticsPreference(Context ctx) {
        // This file and key are shared with setCollectionEnabled(), so both must change together.
        SharedPreferences prefs = ctx.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
        // A missing key reads as true, as on a fresh install.
        collectionEnabled = prefs.getBoolean("AnalyticsEnabled", true);
        return collectionEnabled;
    }

    public static void enableAnalytics(final Context ctx) {
        // Flurry and Firebase are started only inside initialize() when enabled, so it runs again
        // after the flag is stored and reloaded.
        setCollectionEnabled(ctx, true);
        initialize(ctx);
    }

    public static void disableAnalytics(final Context ctx) {
        // Nothing is re-initialised here: Flurry stays built, but isEnabled() now returns false,
        // so the logging helpers stop sending.
        setCollectionEnabled(ctx, false);
    }

    /**
     * Analytics are off for Dev and CA builds, and when disabled by the user or the app.
     */
    public static boolean isEnabled() {
        try {
            // Lower-cases the version name and looks for "dev" or "ca-"; "4.6.1" contains neither,
            // so the result falls through to the two flags below.
            if ("4.6.1".toLowerCase(Locale.ROOT).contains("dev")
                    || "4.6.1".toLowerCase(Locale.ROOT).contains("ca-")) {
                Logger.warn("Analytics", "Analytics disabled for Dev or CA release build (version name is 4.6.1)");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both must hold: the user's preference and the kill switch.
        return collectionEnabled && analyticsActive;
    }

    private static void setCollectionEnabled(final Context ctx, boolean enabled) {
        // Remember what user selected
        SharedPreferences prefs = ctx.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AnalyticsEnabled", enabled);
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the reload below already sees the new value.
        editor.apply();

        loadAnalyticsPreference(ctx);
        // Re-registers Crashlytics with its core enabled or disabled to match the new state.
        initCrashlytics(ctx);
        // Calls getInstance directly instead of using the cached field, so Firebase collection is
        // toggled even if initFirebase has not run.
        FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(enabled);
    }


    public static void logFlurryEvent(String eventName) {
        if (isEnabled()) {
            FlurryAgent.logEvent(eventName);
        }
    }

    /**
     * Sends to Flurry only; nothing goes to Firebase.
     */
    public static void logEvent(String eventName) {
        logFlurryEventIfEnabled(eventName);
    }

    public static void logFlurryEventIfEnabled(String eventName) {
        if (isEnabled()) {
            FlurryAgent.logEvent(eventName);
        }
    }

    public static void logFlurryEventWithFlag(String eventName, boolean timed) {
        if (isEnabled()) {
            // With timed true, the event stays open until endFlurryTimedEvent is called with the
            // same name.
            FlurryAgent.logEvent(eventName, timed);
        }
    }

    public static void logFlurryEventWithParams(String eventName, Map<String, String> eventParams) {
        if (isEnabled()) {
            FlurryAgent.logEvent(eventName, eventParams);
        }
    }

    public static void logFlurryEventWithParamsFlag(String eventName, Map<String, String> eventParams, boolean timed) {
        if (isEnabled()) {
            FlurryAgent.logEvent(eventName, eventParams, timed);
        }
    }

    public static void endFlurryTimedEvent(String eventName) {
        if (isEnabled()) {
            FlurryAgent.endTimedEvent(eventName);
        }
    }


    //----------------------------------------------------
    // Firebase
    //----------------------------------------------------

    public static void logFirebaseEvent(String eventName) {
        if (isEnabled()) {
            if (firebaseAnalytics != null) {
                // An empty Bundle means the event carries no parameters.
                firebaseAnalytics.logEvent(eventName, new Bundle());
            }
        }
    }

    public static void setActivityScreen(final Activity activity, String screenName) {
        if (isEnabled()) {
            if (firebaseAnalytics != null) {
                // The screen name is passed both as the name and as the class override.
                firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);
            }
        }
    }

    public static void setFragmentScreen(final Fragment fragment, String screenName) {
        if (isEnabled()) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setCurrentScreen(fragment.getActivity(), screenName, screenName);
            }
        }
    }

    public static void logFirebaseEventBundle(String eventName, Bundle bundle) {
        if (isEnabled()) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(eventName, bundle);
            }
        }
    }

    public static void logJourneyResultSelect(String totalTime, int index, String busType) {
        // The early return avoids building the Bundle when disabled; logFirebaseEventBundle checks
        // again anyway.
        if (!isEnabled()) return;

        Bundle bundle = new Bundle();
        bundle.putString("result_time", totalTime);
        bundle.putInt("select", index);
        bundle.putString("selected_result", busType);
        logFirebaseEventBundle("JourneyPlan_Result_Select", bundle);
    }

    public static void logFirebaseEventWithLog(String eventName, Bundle bundle) {
        if (!isEnabled()) return;

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
            Logger.debug("Analytics", "firebaseAnalytics.logEvent(" + eventName + ")");
        }

    }

    public static void setFirebaseUserProperty(String propertyName, String propertyValue) {
        if (!isEnabled()) return;

        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(propertyName, propertyValue);
            Logger.debug("Analytics", "firebaseAnalytics.setUserProperty(" + propertyName + "," + propertyValue + ")");
        }
    }

    /**
     * From here on, isEnabled() is false for the rest of the process and initialize() does
     * nothing.
     */
    public static void disableLogging() {
        analyticsActive = false;
    }

    public static void updateUserProperties(Context context) {
        // Nothing is computed until initFirebase has run. Each value then goes through
        // setFirebaseUserProperty, which drops it when isEnabled() is false.
        if (firebaseAnalytics != null) {

            // Reads counters from the "firebasecounters" file that
            // SubwayApplication.recordInstallDate writes, through the application instance rather
            // than the context argument.
            SharedPreferences prefs = SubwayApplication.getInstance().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
            long dateInstalled = prefs.getLong("dateInstalled", 0);
            // A value of 0 means no install date was recorded, so the property is skipped instead
            // of reporting a day count from the epoch.
            if (dateInstalled > 0) {
                long installedDurationMs = new Date().getTime() - dateInstalled;
                // TimeUnit.convert truncates: for example, 36 hours (129,600,000 ms) becomes 1
                // day.
                long installedDurationDays = TimeUnit.DAYS.convert(installedDurationMs, TimeUnit.MILLISECONDS);
                setFirebaseUserProperty("Days_Since_Install", "" + installedDurationDays);
            }
            setFirebaseUserProperty("Sessions_since_install", "" + prefs.getLong("numberOfSessions", 0));
            setFirebaseUserProperty("Number_Favourites_Saved", "" + FavouriteManager.getFavourites().size());
            setFirebaseUserProperty("Is_signed_in_to_fireb", "" + AccountManager.getInstance().isSignedIn());
            // The context is needed only for the network check, so a null context skips just this
            // property.
            if (context != null) {
                setFirebaseUserProperty("is_online", Utils.isNetworkAvailable(context)+"");
            }

            long dateRegistered = prefs.getLong("dateRegistered", 0);
            if (dateRegistered > 0) {
                long registeredDurationMs = new Date().getTime() - dateRegistered;
                long registeredDurationDays = TimeUnit.DAYS.convert(registeredDurationMs, TimeUnit.MILLISECONDS);
                setFirebaseUserProperty("Days_since_registered", "" + registeredDurationDays);
                // Sent only together with Days_since_registered, when a registration date exists.
                setFirebaseUserProperty("Sessions_registered", "" + prefs.getLong("numberOfSessionsRegistered", 0));
            }

            int purchasedFeatureCount = 0;
            List<String> allProductsList = ProductResources.getProductList();
            for (String product : allProductsList) {
                // Counts the products that isFeaturePurchased2 reports as bought; for example, 2
                // of 5 listed products gives Total_IAPs "2".
                if (IabManager.getInstance().isFeaturePurchased2(product)) {
                    purchasedFeatureCount++;
                }
            }
            setFirebaseUserProperty("Total_IAPs", "" + purchasedFeatureCount);

            Logger.debug("Analytics", "updateFirebaseUserProperties");
        }
    }

    /**
     * Copies each entry as a string extra, so an empty map gives an empty Bundle.
     */
    public static Bundle mapToBundle(Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        return bundle;
    }
}
