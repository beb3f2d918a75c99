/*
 * Checks that turning on alerts for two lines and setting a custom schedule reaches the local
 * server, and that the settings stay after a simulated restart. A token entry is written into the
 * instance ID preferences before Firebase starts; the id read afterwards is the hwid the server's
 * notificationlines endpoint is queried with. The test drives the line status screen and waits on
 * the server after each change, then clears the LineNotificationManager singleton with newProcess
 * and builds a new activity to check the saved state. waitFor and waitForServer share poll's retry
 * loop.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.notification.LineNotificationManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class LineAlertsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void alertsOnTwoLinesWithCustomScheduleStaySetAfterRestart() throws Exception {
        // The push token FCM gives a device; this host has no FCM.
        Context context = RuntimeEnvironment.getApplication();
        // Removes Firebase apps and cached instance ID objects left by earlier tests in the same
        // JVM, so the setup below starts from the seeded values.
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            app.delete();
        }
        FirebaseInstanceId.clearInstancesForTest();
        // Cleared before the first start as well, so the manager does not carry state from another
        // test.
        newProcess();
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000000|*",
                new JSONObject().put("token", "token-1").put("appVersion", "1").put("timestamp", System.currentTimeMillis()).toString()).commit();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        // The server stores settings under this id, and waitForServer queries with it.
        String hwid = FirebaseInstanceId.getInstance().getId();

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = openLineStatus(controller.get());
        alertButton(list, "A").performClick();
        // Each change reaches the server asynchronously; waiting after the first click makes the
        // second expected list exactly ["A","1"].
        waitForServer(hwid, "[\"A\"]");
        alertButton(list, "1").performClick();
        waitForServer(hwid, "[\"A\",\"1\"]");

        waitFor(list, "Every day, all day");
        clickText(list, "Every day, all day");
        clickText(controller.get().findViewById(R.id.home_fragment_holder), "Custom");
        View custom = controller.get().getSupportFragmentManager().findFragmentByTag("NotificationCustomSettingsFragment").getView();
        for (int day : new int[]{R.id.circle_saturday, R.id.circle_sunday}) {
            custom.findViewById(day).setPressed(true);
        }
        // Unticking all day and then ticking midday leaves only the midday slot, which is why the
        // server is expected to show ["midday"].
        custom.findViewById(R.id.all_day_checkbox).performClick();
        custom.findViewById(R.id.midday_checkbox).performClick();
        custom.findViewById(R.id.done_button).performClick();
        waitForServer(hwid, "[\"midday\"]");
        // The activity is fully torn down before the simulated restart.
        controller.pause().stop().destroy();

        newProcess();
        list = openLineStatus(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // Seven days minus Saturday and Sunday leaves the five weekdays, shown with the slot as
        // "Weekdays, Midday".
        waitFor(list, "Weekdays, Midday");
        for (String line : new String[]{"A", "1", "4"}) {
            int icon = line.equals("4") ? R.drawable.line_status_off : R.drawable.line_status_on;
            assertEquals(line, context.getDrawable(icon).getConstantState(), alertButton(list, line).getDrawable().getConstantState());
        }
        // The server's JSON is matched by substring: the five day names in this order, followed by
        // the two monitored lines.
        waitForServer(hwid, "[\"monday\",\"tuesday\",\"thursday\",\"friday\",\"wednesday\"],\"monitor_res_ids\":[\"A\",\"1\"]");
    }

    @After
    public void deleteFirebaseApp() {
        FirebaseApp.getInstance().delete();
    }

    /** A new process: the manager starts again from the saved settings. */
    private static void newProcess() throws Exception {
        Field instance = LineNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Needs a static field named instance on the manager; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        instance.set(null, null);
    }

    private static RecyclerView openLineStatus(HomeActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        clickText(activity.getLeftDrawer(), activity.getString(R.string.line_status_title));
        RecyclerView list = activity.findViewById(R.id.line_status_recycler_view);
        waitFor(list, "Delays");
        return list;
    }

    /**
     * Only rows already laid out are searched, so callers lay out the list first (waitFor does). A
     * missing line throws an AssertionError carrying the line's name.
     */
    private static ImageView alertButton(RecyclerView list, String line) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.line_status_name);
            if (name != null && line.contentEquals(name.getText())) {
                return list.getChildAt(i).findViewById(R.id.line_status_alert_image);
            }
        }
        throw new AssertionError(line);
    }

    private static void waitFor(View view, String text) throws Exception {
        poll(() -> {
            // The root is measured and laid out at 720 by 1280 before each read, so the
            // RecyclerView binds rows whose data has arrived since the last read.
            view.getRootView().measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
            view.getRootView().layout(0, 0, 720, 1280);
            List<String> texts = new ArrayList<>();
            collectTexts(view, texts);
            // When the text is missing, returning every collected text makes poll's final failure
            // message show what was on screen.
            return texts.contains(text) ? text : texts.toString();
        }, text);
    }

    private static void waitForServer(String hwid, String expected) throws Exception {
        poll(() -> {
            try (InputStream in = new URL("http://127.0.0.1:" + LocalServer.PORT + "/notificationlines?hwid=" + hwid).openStream()) {
                // The \A delimiter makes Scanner return the whole response body as one token.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        }, expected);
    }

    /**
     * Tries up to 100 times, 50 ms apart (about 5 s), idling the main looper before each read, and
     * stops early once the read value contains expected; a plain substring match is used.
     */
    private static void poll(Callable<String> read, String expected) throws Exception {
        String seen = "";
        for (int i = 0; i < 100 && !seen.contains(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            seen = read.call();
        }
        assertTrue(seen, seen.contains(expected));
    }
}
