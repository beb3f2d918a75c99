/*
 * Sends a healthcheck HTTP request at most once per app session while analytics are enabled, and
 * logs the result as an analytics event. onAppInForeground and onAppInBackground store session
 * start and end times in the "healthcheck" preferences. A foreground counts as a new session only
 * after the app has stayed in the background longer than a configurable timeout. The request
 * carries a hashed user id built from the package name and the advertising id, a stored sequence
 * number, the app version, purchase flags and OS details. The advertising id is cached in the one
 * shared instance from getInstance, so it is fetched once per process.
 */
package uk.co.teldera.isubway.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.newyorksub.R;

public class Healthcheck implements HttpRequest.ResponseListener {

    private final static String TAG = "uk.co.teldera.isubway.utils.d";

    private static Healthcheck instance;

    /**
     * Stays null until AdvertisingIdProvider delivers an id. Once it is set, later sessions send
     * at once instead of fetching the id again.
     */
    private String advertisingId = null;

    public static Healthcheck getInstance()    {
        if (instance == null)   {
            instance = new Healthcheck();
        }
        return instance;
    }

    public Healthcheck()    {

    }

    public void onAppInForeground()    {
        Logger.d(TAG, "onAppInForeground");
        // Send a healthcheck when the app comes into foreground
        // but not if the last session ended within the configured timeout
        if(AnalyticsManager.isEnabled()) {
            // The check waits for the tag container because the timeout comes from its config.
            // Saving the start makes it later than the stored end until the next
            // onAppInBackground, so another foreground call before then does not count as new.
            TagContainerManager.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (isNewSession()) {
                        saveSessionStart();
                        if (advertisingId == null)
                            refreshAdvertisingId();
                        else
                            sendHealthcheckRequest();
                    } else {
                        Logger.d(TAG, "Session is not new");
                    }

                }
            });

        } else {
            Logger.d(TAG, "Analytics disabled by user choice");
        }
    }

    private void saveSessionStart() {
        // Save time now to compare against session end time in next session (see below)
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastsessionstart", System.currentTimeMillis());
        editor.apply();
    }

    private void refreshAdvertisingId() {
        Logger.d(TAG, "refreshAdvertisingId");
        AdvertisingIdProvider.requestAdvertisingId(new AdvertisingIdProvider.AdvertisingIdListener() {
            @Override
            public void onIdReceived(String id) {
                advertisingId = id;
                sendHealthcheckRequest();

            }
        });
    }

    /**
     * A session is new when the last background time plus the timeout is before now, and that
     * background came after the last saved start. Example with the 10 s default: end 1,000,000 ms,
     * start 900,000 ms and now 1,011,000 ms give 1,010,000 < 1,011,000 and 100,000 >= 0, so the
     * session is new. On first run both stored values are 0, so it is new.
     */
    private boolean isNewSession()  {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        long sessionEnd = sharedPreferences.getLong("lastsessionend", 0L);
        long timeNow = System.currentTimeMillis();
        boolean isNew = sessionEnd + getTimeoutMillis() < timeNow;

        long sessionStart = sharedPreferences.getLong("lastsessionstart", 0L);
        isNew = isNew && (sessionEnd - sessionStart) >= 0L;
        return isNew;
    }

    public void onAppInBackground() {
        Logger.d(TAG, "onAppInBackground");
        saveSessionEnd();
    }

    private void saveSessionEnd() {
        // Save time now to compare against session start time for new session (see above)
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastsessionend", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The config value is used only when it is all digits, so "30" gives 30,000 ms. A missing or
     * empty value, or one such as "-5" or "2.5", gives the 10 s default.
     */
    private int getTimeoutMillis() {
        int timeoutValue = 10;
        String timeout = TagContainerManager.getConfigValue("healthcheckTimeoutSeconds");
        if (timeout != null && timeout.length() > 0 && timeout.matches("\\d+"))
            timeoutValue = Integer.valueOf(timeout);

        return timeoutValue * 1000;
    }

    public void sendHealthcheckRequest() {
        Logger.d(TAG, "sendHealthcheckRequest");
        HttpRequest httpRequest = new HttpRequest(this);
        // The query string is built before incrementSequence runs, so the request carries the
        // sequence as it was. The first request sends 1 and leaves 2 stored.
        String url = BaseUrlHelper.buildUrl("healthcheck:1", "healthcheck", buildQueryString());
        incrementSequence();
        Logger.d(TAG, "url = " + url);

        httpRequest.execute(url);

    }

    private String buildQueryString()   {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("id", getUserId());
        params.put("sequence", String.valueOf(getSequence()));
        params.put("version", getAppVersion());
        params.put("bulkiap", hasBulkIap());
        params.put("adsiap", hasAdsRemoved());
        params.put("os", getOsName());
        params.put("osversion", getOsVersion());
        params.put("app", getAppId());

        StringBuilder paramsString = new StringBuilder();
        // Keys come out in HashMap order, not the order they were put in. The map holds eight
        // keys, so toArray returns a new array of eight and no null entries are appended. Values
        // are appended as they are.
        String[] keysArray = params.keySet().toArray(new String[5]);
        for (int i = 0; i < keysArray.length; i++) {
            paramsString.append(keysArray[i]).append("=").append(params.get(keysArray[i]));
            if (i < keysArray.length - 1)   {
                paramsString.append("&");
            }
        }

        return paramsString.toString();
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getOsName() {
        return "android";
    }

    private String getAppId() {
        return SubwayApplication.getInstance().getString(R.string.healthcheck_id);
    }

    private String getUserId() {
        // The advertising id is joined as text, so if it is still null the string "null" is
        // hashed. When Utils.hash throws, the id sent is empty.
        String id = SubwayApplication.getInstance().getPackageName() + "_" + advertisingId;
        String hashedId = "";
        try {
            hashedId = Utils.hash(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "Basic user ID: " + id + ", hashed server value: " + hashedId);
        return hashedId;
    }

    private int getSequence() {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        // Defaults to 1 until incrementSequence has written a value.
        return sharedPreferences.getInt("sequence", 1);
    }

    private String getAppVersion() {
        String version = "";
        try {
            version = SubwayApplication.getInstance().getPackageManager().getPackageInfo(SubwayApplication.getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    private String hasBulkIap() {
        return IabManager.getInstance().hasLifetimeAccess() ? "1" : "0";
    }

    private String hasAdsRemoved() {
        return IabManager.getInstance().isFeaturePurchased2("remove_ads") ? "1" : "0";
    }

    private void incrementSequence() {
        Logger.d(TAG, "incrementSequence");
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        int sequence = sharedPreferences.getInt("sequence", 1);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sequence", sequence + 1);
        editor.apply();
    }

    @Override
    public void onSuccess(HttpRequest request, String response) {
        Logger.d(TAG, "response received [" + response + "]");
        AnalyticsManager.logFirebaseEvent("healthcheck_success");
    }

    @Override
    public void onError(HttpRequest httpRequest, Exception e) {
        Logger.e(TAG, "failure received [" + e.getMessage() + "]", e);
        AnalyticsManager.logFirebaseEvent("healthcheck_failure");
    }
}
