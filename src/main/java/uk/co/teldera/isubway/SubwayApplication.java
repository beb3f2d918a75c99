/*
 * Boots shared services at process start, infers whether the app is in the foreground, and hands
 * out the helper objects the rest of the app reaches through getInstance(). The full start-up runs
 * only when the process name does not contain "remote". Other processes skip it, leaving instance
 * and mainHandler unset, but still run a one-time favourites migration. Foreground state comes
 * from activity lifecycle callbacks, onTrimMemory and a screen-off broadcast, which share
 * lifecycleState and the static inBackground flag. The install date written here is read back by
 * AnalyticsManager.updateUserProperties.
 */
package uk.co.teldera.isubway;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.util.Date;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.AdsHelper;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.AnalyticsTracker;
import uk.co.teldera.isubway.model.AppVersionManager;
import uk.co.teldera.isubway.model.CloudSync;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.NoOpAdsHelper;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.route.DefaultRouteViewFactory;
import uk.co.teldera.isubway.model.route.RouteViewFactory;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.ExitState;
import uk.co.teldera.isubway.utils.Healthcheck;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RatingPrompts;
import uk.co.teldera.newyorksub.BeaconCampaignManager;
import uk.co.teldera.newyorksub.R;

import unnamed.SubwayDatabase;

public class SubwayApplication extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {
    /**
     * Set only on the main-process path of onCreate; otherwise it stays null, so getInstance() and
     * getAppContext() depend on that path.
     */
    private static SubwayApplication instance;
    /**
     * The name of the most recent activity lifecycle event; onTrimMemory reads it to detect a move
     * to the background.
     */
    private static String lifecycleState = "";
    private Handler mainHandler;
    /**
     * Set true by the screen-off receiver and by onTrimMemory after a stop; cleared on activity
     * create, resume and destroy.
     */
    public static boolean inBackground;
    private ScreenOffReceiver screenOffReceiver;
    private SubwayDatabase database;

    @Override
    public void onCreate() {
        // getCurrentProcessName returns "" when the process is not found, and "" contains no
        // "remote", so that case takes the full start-up path.
        if (!getCurrentProcessName().contains("remote")) {
            instance = this;
            // Created on the main thread during onCreate, so runnables posted through it run on
            // the main looper.
            mainHandler = new Handler();

            TagContainerManager.init(getApplicationContext());

            AppVersionManager.getInstance().checkVersion(getApplicationContext());

            // Called only to create the singleton early; AnalyticsManager.initialize reads the
            // Flurry key from it.
            ConfigManager.getInstance();

            registerReceivers();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }

            RatingPrompts.incrementAppUses(this);

            // A plain thread keeps graph loading off onCreate; the factory call after it runs on
            // the same thread once loading returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Load the graphs off the main thread.
                    DataManager.loadGraphs();

                    createDataProvider().setCompact(false);
                }
            }).start();

            FavouriteManager.migrateOldFavourites();

            AdvertManager.initialize(getApplicationContext());

            // Initialize Firebase.
            if (AccountManager.isDemo) {
                // The current user is logged and CloudSync's Firebase is set up only when
                // AccountManager.isDemo is true.
                AccountManager.getInstance().logCurrentUser();

                CloudSync.getInstance().initFirebase();
            }

            recordInstallDate();
        } else {
            Logger.debug("SubwayApplication", "presage SDK is starting SubwayApplication, ignore all processing");
        }

        // this needs to run regardless of whether we are starting up a presage sdk or our own app
        SharedPreferences sharedPref = getSharedPreferences("handleCurrentLocationInFavourites", Context.MODE_PRIVATE);
        // The flag makes resolveCurrentLocations run once per install. It is written after the
        // call, so if the call throws, it runs again on the next launch.
        if (!sharedPref.getBoolean("swapForNearestStation", false)) {
            FavouriteManager.resolveCurrentLocations();
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putBoolean("swapForNearestStation", true);
            ed.apply();
        }

        super.onCreate();
    }

    private void recordInstallDate() {
        SharedPreferences prefs = getSharedPreferences("firebasecounters", 0);
        long dateInstalled = prefs.getLong("dateInstalled", 0);
        // A value of 0 means the date was never recorded, so the first launch stores the current
        // time and later launches keep it; Days_Since_Install therefore counts from the first
        // launch.
        if (dateInstalled == 0) {
            // store date first time installed.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("dateInstalled", new Date().getTime());
            editor.apply();
        }

        RatingPrompts.recordSessionDateIfUnset(this);
    }

    public void updateDataCollection() {
        // The ad flow runs only while "remove_ads" is not unlocked.
        if (!IabManager.getInstance().isUnlocked("remove_ads")) {
            // createDataCollector returns a new helper on each call, so every call in the callback
            // acts on a separate instance.
            createDataCollector().loadAd(getApplicationContext(), new AdsHelper.ResultListener() {
                @Override
                public void onResult(boolean result) {
                    Logger.debug("SubwayApplication", "Data collection callback: " + result);
                    try {
                        if (result) {
                            Logger.debug("SubwayApplication", "Turning on data collection");
                            getInstance().createDataCollector().initAds(getApplicationContext());
                        } else {
                            Logger.debug("SubwayApplication", "Data collection disabled");
                            getInstance().createDataCollector().showAd(getApplicationContext());
                            getInstance().createDataCollector().pauseAd(getApplicationContext());
                        }
                    } catch (Exception ex) {
                        // Exceptions in the callback are printed and swallowed, so they do not
                        // escape into the caller of onResult.
                        ex.printStackTrace();
                    }
                }
            });
            // Runs straight after loadAd is requested, without waiting for the callback.
            updateLocationPrefs();
        } else {
            // With ads removed, the helper is shown and then paused, as in the callback's false
            // branch.
            getInstance().createDataCollector().showAd(getApplicationContext());
            getInstance().createDataCollector().pauseAd(getApplicationContext());
        }
    }

    public void updateLocationPrefs() {
        SharedPreferences prefs = getSharedPreferences("DataCollectionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String ID = "location_prefs";
        // The stored state is "NOT_SET", "ON" or "OFF". For example, a stored "OFF" while the
        // permission is now held writes "ON" and logs Granted, and a stored "ON" with the
        // permission still held changes and logs nothing.
        String locationState = prefs.getString(ID, "NOT_SET");
        if (locationState.equals("NOT_SET")) {
            //First time
            if (LocationHelper.hasLocationPermission()) {
                editor.putString(ID, "ON").apply();
                AnalyticsManager.logFlurryEventIfEnabled("Location Permission Granted");
            } else {
                editor.putString(ID, "OFF").apply();
                AnalyticsManager.logFlurryEventIfEnabled("Location Permission Denied");
            }
        } else {
            if (LocationHelper.hasLocationPermission()) {
                if (locationState.equals("OFF")) {
                    //Permission has been granted since previous check
                    editor.putString(ID, "ON").apply();
                    AnalyticsManager.logFlurryEventIfEnabled("Location Permission Granted");
                }
            } else {
                if (locationState.equals("ON")) {
                    //Permission has been denied since previous check
                    editor.putString(ID, "OFF").apply();
                    AnalyticsManager.logFlurryEventIfEnabled("Location Permission Denied");
                }
            }
        }
    }

    /**
     * Finds the process whose pid matches this one; it returns "" when the manager or the process
     * list is null, or when no entry matches.
     */
    private String getCurrentProcessName() {
        String currentProcName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    currentProcName = processInfo.processName;
                    Logger.debug("SubwayApplication", "process** = " + processInfo.processName);

                    break;
                } else {
                    Logger.debug("SubwayApplication", "process = " + processInfo.processName);
                }
            }
            Logger.debug("SubwayApplication", "current process = " + currentProcName);
        } else {
            Logger.warn("SubwayApplication", "running processes is null");
            // This goes through isEnabled(), so it is dropped when analytics is off.
            AnalyticsManager.logFlurryEventIfEnabled("null running processes");
        }

        return currentProcName;
    }

    public static SubwayApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException when instance was never set, as before onCreate or outside
        // the main-process path.
        return instance.getApplicationContext();
    }

    // WorkManager starts on demand with the default configuration (the widgets' workers).
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void runOnMainThread(Runnable runnable) {
        // Needs mainHandler, which only the main-process path of onCreate creates; the same holds
        // for postDelayed and removeCallbacks.
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public SubwayDatabase getDatabase() {
        if (database == null) {
            // Created lazily on first use and reused by later calls.
            database = new SubwayDatabase();
        }
        return database;
    }

    public AnalyticsTracker createDataManager() {
        // Returns the shared BeaconCampaignManager singleton rather than a new object.
        return BeaconCampaignManager.getInstance();
    }

    public RouteViewFactory createDataProvider() {
        // A new factory is created on each call.
        return new DefaultRouteViewFactory();
    }

    public AdsHelper createDataCollector() {
        return new NoOpAdsHelper();
    }

    /**
     * Called from the OnCreate() of the SubwayApplication if Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
     * to initialise the Notification channel required for an Android version of 8 or greater.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            CharSequence name = getString(R.string.main_notification_channel);
            // Notifications must name the id "main_notification_channel" to use this channel; the
            // same string resource gives both its name and its description.
            NotificationChannel channel = new NotificationChannel("main_notification_channel",
                    name, NotificationManager.IMPORTANCE_DEFAULT);

            String description = getString(R.string.main_notification_channel);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void registerReceivers() {
        // Registering this object makes the onActivity* methods below run for every activity.
        registerActivityLifecycleCallbacks(this);

        screenOffReceiver = new ScreenOffReceiver();

        // A screen-off broadcast is treated as the app entering the background.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        inBackground = false;
        lifecycleState = "Create";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        lifecycleState = "Start";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // onEnterForeground fires only on a change from background, so an ordinary resume while
        // moving between activities does not call it.
        if (inBackground) {
            // Coming to the acitvity from the background.
            onEnterForeground();
        }
        inBackground = false;
        lifecycleState = "Resume";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = "Pause";

    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = "Stop";

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        inBackground = false;
        lifecycleState = "Destroy";
        // Destroying HomeActivity, other than for a configuration change, is treated as the app
        // closing. The receiver and lifecycle callbacks are removed, so later activities no longer
        // update lifecycleState or inBackground.
        if (activity instanceof HomeActivity && !activity.isChangingConfigurations()) {
            if (screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
            }
            unregisterActivityLifecycleCallbacks(this);
            Healthcheck.getInstance().onAppInBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // A trim while the last activity is stopped means the app went to the background.
        if (lifecycleState.equals("Stop")) {
            // For example, pressing Home stops the last activity, leaving "Stop". A trim then
            // marks the app as in the background. If an activity resumed first, the state reads
            // "Resume" and nothing happens.
            inBackground = true;
            onEnterBackground();
        }

        super.onTrimMemory(level);
    }

    private void onEnterBackground() {
        Logger.debug("SubwayApplication", "app in background");

        ExitState.set(false);

        Healthcheck.getInstance().onAppInBackground();
    }

    private void onEnterForeground() {
        Logger.debug("SubwayApplication", "app in foreground");

        Healthcheck.getInstance().onAppInForeground();
    }

    /**
     * An inner class so it can call onEnterBackground. registerReceivers registers it, and the
     * HomeActivity destroy path unregisters it.
     */
    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A screen-off marks the app as in the background whatever lifecycleState says, so the
            // next resume calls onEnterForeground.
            inBackground = true;
            onEnterBackground();
        }
    }
}
