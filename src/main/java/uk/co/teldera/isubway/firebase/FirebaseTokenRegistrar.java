/*
 * Decides when this device's Firebase push token must be registered with the server, and sends
 * that registration as an HTTP request. A token change calls scheduleRegistrationCheck, which
 * waits for the tag container, then uses needsRegistration to compare the current token hash, the
 * time since the last success and the stored app version against the "firebasecounters"
 * preferences. sendRegistration builds the request, and onSuccess writes those three values back,
 * so a failed request leaves them unchanged and the next check tries again. toggleNotificationTest
 * flips a stored test flag and re-registers at once, without the check.
 */
package uk.co.teldera.isubway.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;

public class FirebaseTokenRegistrar implements HttpRequest.ResponseListener {
    private static final String LOG_TAG = "uk.co.teldera.isubway.firebase.a";

    private static FirebaseTokenRegistrar instance;

    private FirebaseTokenRegistrar() {
    }

    /**
     * Lazily creates the single shared instance on first call; each caller receives that one
     * object, and it also listens for the HTTP responses.
     */
    public static FirebaseTokenRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebaseTokenRegistrar();
        }
        return instance;
    }

    public void scheduleRegistrationCheck() {
        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (needsRegistration()) {
                    Logger.d(LOG_TAG, "checkRegistration would like to send an update");
                    SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                    // Only a stored "t" (any case) counts as enabled; a missing value reads as
                    // "f", so registrations default to non-test.
                    final boolean isEnabled = sharedPreferences.getString("notification_test_enabled", "f").equalsIgnoreCase("t");
                    sendRegistration(isEnabled);
                } else {
                    Logger.d(LOG_TAG, "checkRegistration did not send an update");

                }
            }
        });
    }

    /**
     * The checks run in order: a changed token hash, then more than the backoff period since the
     * last success, then a stored version other than "4.6.1". Any one is enough; a null token
     * always gives false.
     */
    private boolean needsRegistration() {
        String token = getToken();
        Logger.d(LOG_TAG, "shouldSendRegister id [" + FirebaseInstanceId.getInstance().getId() + "]");
        Logger.d(LOG_TAG, "shouldSendRegister token present [" + (token != null) + "]");
        if (token != null) {
            SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
            // Zero and empty defaults mean a fresh install has no stored hash or version, so the
            // hash check normally sends at once.
            long lastCheck = sharedPreferences.getLong("last_check", 0);
            int hash = sharedPreferences.getInt("hash", 0);
            String lastVersion = sharedPreferences.getString("last_app_version", "");
            int backoffHours = getBackoffHours();
            if (hash != token.hashCode()) {
                Logger.d(LOG_TAG, "shouldSendRegister Token hash has changed");
                return true;
            } else if (System.currentTimeMillis() - lastCheck > backoffHours * 3600000L) {
                Logger.d(LOG_TAG, "shouldSendRegister Token hasn't been refreshed in more than " + backoffHours + " hours");
                return true;
            } else {
                Logger.d(LOG_TAG, "shouldSendRegister Token unchanged in last " + backoffHours + " hours");
                if (!lastVersion.equals("4.6.1")) {
                    Logger.d(LOG_TAG, "shouldSendRegister User has changed app version since last token");
                    return true;
                }
            }
        } else {
            Logger.e(LOG_TAG, "shouldSendRegister Token is null");
        }
        return false;
    }

    /**
     * Reads the backoff from tag container config, falling back to 4 hours. Only plain digits are
     * accepted, so "12" gives 12, while "-3", "" or "abc" keep 4; "0" gives 0, so any time since
     * the last success triggers a send, and a digit string too large for an int makes
     * Integer.valueOf throw.
     */
    private int getBackoffHours() {
        final String configIntKey = "firebaseRegisterBackoffHours";
        int hours = 4;
        String hourString = TagContainerManager.getConfigValue(configIntKey);
        if (hourString != null && hourString.length() > 0 && hourString.matches("\\d+")) {
            hours = Integer.valueOf(hourString);
        }
        return hours;
    }

    public void toggleNotificationTest() {
        final Context context = SubwayApplication.getAppContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        final boolean isEnabled;
        // Any stored value other than "f" (any case) counts as on and is switched to "f", so an
        // unknown value turns the test flag off.
        if (sharedPreferences.getString("notification_test_enabled", "f").equalsIgnoreCase("f")) {
            editor.putString("notification_test_enabled", "t");
            isEnabled = true;
        } else {
            editor.putString("notification_test_enabled", "f");
            isEnabled = false;
        }
        editor.apply();

        // Sends straight away with the new flag, without needsRegistration.
        sendRegistration(isEnabled);
    }

    private void sendRegistration(boolean isTest) {
        String token = getToken();
        String appVersion = "4.6.1";
        if ("4.6.1".contains("Dev") || "4.6.1".contains("CA")) {
            appVersion = "Dev";
            isTest = true;
        }
        // Parameters go to BaseUrlHelper as one semicolon-separated list of name:value pairs; a
        // null token is appended by StringBuilder as the text "null".
        final String url = BaseUrlHelper.buildUrl("push_register", new StringBuilder().append("package:").append(SubwayApplication.getAppContext().getPackageName()).append(";uid:").append(FirebaseInstanceId.getInstance().getId()).append(";token:").append(token).append(";version:").append(appVersion).append(";test:").append(isTest ? "t" : "f").append(";platform:").append("android").toString());
        Logger.d(LOG_TAG, "Sending push_register request");
        // The request finishes later through onSuccess or onError on this same instance.
        new HttpRequest(this).execute(url);
    }

    public String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public String getId() {
        return FirebaseInstanceId.getInstance().getId();
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, String response) {
        Logger.d(LOG_TAG, "responseReceived [" + response + "]");
        // The token is read again when the response arrives, and its hash is what later checks
        // compare against.
        String token = getToken();
        if (token != null) {
            SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("last_check", System.currentTimeMillis());
            editor.putString("last_app_version", "4.6.1");
            editor.putInt("hash", token.hashCode());
            editor.apply();
        } else {
            Logger.d(LOG_TAG, "Token null for responseReceived");
        }
    }

    @Override
    public void onError(HttpRequest httpRequest, Exception e) {
        // Nothing is stored on failure, so the next scheduled check still finds the registration
        // out of date and sends again.
        Logger.e(LOG_TAG, "Firebase Token register with Pushdesk failed");
        e.printStackTrace();
    }
}
