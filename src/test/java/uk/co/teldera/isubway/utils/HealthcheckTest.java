/*
 * Checks that returning to the app after the session timeout sends a healthcheck to the local
 * server. The test launches the home activity with Firebase set up, sends it to the background and
 * moves the stored session end back. It then resumes the activity and waits for the logged server
 * answer and a stored sequence of 2. It repeats the cycle with analytics turned off, expects the
 * disabled message and an unchanged sequence, and always turns analytics back on.
 */
package uk.co.teldera.isubway.utils;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import localserver.LocalServer;
import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HealthcheckTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One local server serves every test in the class, so it is started once before any of
        // them run.
        LocalServer.start();
    }

    @Test
    public void returnAfterSessionTimeoutSendsHealthcheckWithSequence() throws Exception {
        // Firebase is initialised through its content provider before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Idling the main looper runs the work posted during activity setup before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        SubwayApplication app = SubwayApplication.getInstance();
        SharedPreferences prefs = app.getSharedPreferences("healthcheck", Context.MODE_PRIVATE);

        // Home pressed: the app is stopped and trimmed, so it counts as in the background.
        controller.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The session ended longer ago than the container's 10 s timeout.
        prefs.edit().putLong("lastsessionend", prefs.getLong("lastsessionend", 0) - 11000).apply();
        controller.restart().resume();

        String answer = "response received [{\"status\":\"OK\",\"sequence\":\"1\"}]";
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, idling the main looper each
        // round so queued main-thread work can run.
        for (int i = 0; i < 100 && !logged(answer); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(logged(answer));
        // The default of 1 applies only when no sequence is stored; after one answered healthcheck
        // the stored value must be 2.
        assertEquals(2, prefs.getInt("sequence", 1));

        // The user turns analytics off: the next new session sends nothing.
        AnalyticsManager.disableAnalytics(controller.get());
        try {
            controller.pause().stop();
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            // Both stored times move back by 11000 ms, so the next resume again counts as a return
            // after the timeout.
            prefs.edit().putLong("lastsessionstart", prefs.getLong("lastsessionstart", 0) - 11000)
                    .putLong("lastsessionend", prefs.getLong("lastsessionend", 0) - 11000).apply();
            controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(logged("Analytics disabled by user choice"));
            // Still 2: the healthcheck that was not sent must not advance the sequence.
            assertEquals(2, prefs.getInt("sequence", 1));
        } finally {
            // This runs in finally, so analytics is turned back on even when an assertion above
            // fails.
            AnalyticsManager.enableAnalytics(controller.get());
        }
    }

    /**
     * True only when a log line captured by Robolectric equals the message exactly; a partial
     * match does not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
