/*
 * Checks that a new FCM token is registered with the server once and then held back until a
 * back-off has passed. The local server starts once for the class. The token is seeded into
 * Firebase's instance id store, onNewToken is called, and the test polls the firebasecounters
 * preferences until the stored hash matches. A repeat call inside the window must not log another
 * push_register request, but one made after last_check is moved five hours back must.
 */
package uk.co.teldera.isubway.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import localserver.LocalServer;
import uk.co.teldera.isubway.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void newTokenRegistersOnceWithinTheBackoff() throws Exception {
        // The Firebase init provider is registered under the app's authority so FirebaseInstanceId
        // and its store exist before the reflection below reads them.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences counters = home.getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);

        // FCM saves the token it issued for the app's sender in the instance id store, then tells
        // the service (the store is the library's own, so it is reached by reflection).
        String token = "fcm-token-for-this-device";
        Field storeField = FirebaseInstanceId.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        Method saveToken = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        saveToken.setAccessible(true);
        saveToken.invoke(store, "", "100000000000", "*", token, "461");
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onNewToken(token);
        // Registration completes asynchronously, so the loop sleeps 50 ms and idles the looper up
        // to 100 times, about five seconds, until the stored hash equals the token's
        // String.hashCode().
        for (int i = 0; i < 100 && counters.getInt("hash", 0) != token.hashCode(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(token.hashCode(), counters.getInt("hash", 0));
        assertEquals("4.6.1", counters.getString("last_app_version", ""));
        // last_check holds the time of this first registration; the later steps compare against
        // it.
        long registered = counters.getLong("last_check", 0);

        // The same token again within the 4 hour back-off sends nothing.
        service.onNewToken(token);
        // A single idle is enough because the expected outcome is that nothing happens; the log
        // count then confirms there was no second request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Sending push_register request"));
        assertEquals(registered, counters.getLong("last_check", 0));

        // Once the back-off has passed, the token is registered again.
        counters.edit().putLong("last_check", registered - 5 * 3600000L).commit();
        service.onNewToken(token);
        // The back-dated value is below registered, so the poll ends only when a new registration
        // writes a fresh last_check, at or after the first one.
        for (int i = 0; i < 100 && counters.getLong("last_check", 0) < registered; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, count("Sending push_register request"));
    }

    /**
     * Counts log entries whose message matches exactly; ShadowLog keeps every entry for the whole
     * test, so the count covers both registrations.
     */
    private static int count(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }
}
