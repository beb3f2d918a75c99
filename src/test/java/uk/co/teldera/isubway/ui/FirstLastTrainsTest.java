/*
 * Checks, under Robolectric and against the local test server, that a user who owns the first_last
 * purchase can go from a station's info panel to the first and last trains screen, pick a line and
 * see per-day times that come from the server. The test sets up Firebase and builds the home
 * activity, installs the purchase through PaidIabHelper, shows the station fragment, clicks
 * through to the line list, then polls the per-day list until the server's times arrive. Teardown
 * removes the purchase and deletes the default Firebase app, so the next test can set up both
 * again.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.iap.PaidIabHelper;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class FirstLastTrainsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; every test here depends on the server answering.
        LocalServer.start();
    }

    @After
    public void tearDown() throws Exception {
        PaidIabHelper.uninstall();
        // FirebaseApp.getInstance throws when no default app exists, so each test must run the
        // Firebase content provider setup before it ends.
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void paidFirstLastRowOpensLinesAndPickedLineShowsServersTimesPerDay() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // install takes the activity, so it can only run after the activity has been built.
        PaidIabHelper.install(activity, "first_last");

        // Times Sq-42 St: lines 1 and 7
        Bundle args = new Bundle();
        args.putInt("station-id", 1);
        args.putInt("active-map", 0);
        activity.showFragment("StationInfoHoldFragment", args);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the fragment appears the affiliate image is still hidden; the two-second
        // idle that follows runs the delayed posts before the row is clicked.
        assertFalse(activity.findViewById(R.id.first_last_affiliate_image).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(R.id.aff_first_last).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FirstLastLineFragment"));

        ListView lines = activity.findViewById(R.id.line_selection_list);
        assertEquals(2, lines.getAdapter().getCount());
        // The adapter's order of lines is not assumed: position 0 is used if its code is "1",
        // otherwise position 1.
        int one = "1".equals(((Line) lines.getAdapter().getItem(0)).code) ? 0 : 1;
        // With a null view and id 0, the click carries only the position to the list's listener.
        lines.performItemClick(null, one, 0);

        // the 1 leaves South Ferry-bound at 05:10 weekdays and 06:10 weekends, 4 minutes before Times Sq,
        // and Van Cortlandt-bound 14 minutes before; last trains at 00:40 and 01:10
        List<String> monday = new ArrayList<>();
        // The times are fetched from the server off the main thread, so this tries up to 50 times,
        // 50 ms apart (about 2.5 s). Each pass idles the main looper so a posted result can reach
        // the list, then rebuilds row 0's texts from scratch.
        for (int i = 0; i < 50 && !monday.contains("05:14 to South Ferry"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ListView days = activity.findViewById(R.id.first_last_list);
            monday.clear();
            // The row view comes straight from the adapter rather than from the screen, so no
            // layout pass is needed.
            collectTexts(days.getAdapter().getView(0, null, days), monday);
        }
        // The list has seven rows; the test reads row 0 as Monday and row 5 as Saturday.
        assertEquals(monday.toString(), 7, ((ListView) activity.findViewById(R.id.first_last_list)).getAdapter().getCount());
        // Worked times: 05:10 + 4 = 05:14 and 05:10 + 14 = 05:24 for the first trains; 00:40 + 4 =
        // 00:44 and 00:40 + 14 = 00:54 for the last.
        assertTrue(monday.toString(), monday.containsAll(java.util.Arrays.asList("05:14 to South Ferry",
                "05:24 to Van Cortlandt Park-242 St", "00:44 to South Ferry", "00:54 to Van Cortlandt Park-242 St")));
        ListView days = activity.findViewById(R.id.first_last_list);
        List<String> saturday = new ArrayList<>();
        collectTexts(days.getAdapter().getView(5, null, days), saturday);
        // Saturday uses the weekend times: 06:10 + 4 = 06:14 for the first train, and 01:10 + 14 =
        // 01:24 for the last train.
        assertTrue(saturday.toString(), saturday.contains("06:14 to South Ferry") && saturday.contains("01:24 to Van Cortlandt Park-242 St"));
    }
}
