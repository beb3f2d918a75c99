/*
 * Opens a station screen backed by LocalServer, which is started once for the class. The test
 * checks that the arrivals row shows an alert icon, opens the service list and then one service's
 * board, and asserts on texts gathered from RecyclerViews it lays out by hand. The default
 * FirebaseApp is deleted after each test. waitFor combines real sleep, which gives background
 * replies time to arrive, with virtual main-looper time.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class ArrivalBoardsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void arrivalsRowListsServicesAndServiceBoardShowsPlatformsTimesAndDelay() throws Exception {
        // 14 St (8 Av): the A only, which the local server reports delayed
        HomeActivity activity = StationScreen.open(6);
        // Two seconds of looper time (one of them slept for real) lets the station's live data
        // load before the icon is checked.
        waitFor(activity, 2000);
        assertTrue(activity.findViewById(R.id.arrivals_alert_icon).isShown());
        activity.findViewById(R.id.aff_status_arrivals).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView services = activity.findViewById(R.id.arrival_list);
        // Polls up to 50 times; each waitFor(activity, 50) sleeps 25 ms and advances the looper 50
        // ms, so it gives up after about 1.25 s real and 2.5 s virtual time.
        for (int i = 0; i < 50 && services.getAdapter().getItemCount() == 0; i++) {
            waitFor(activity, 50);
        }
        assertEquals(1, services.getAdapter().getItemCount());
        // RecyclerView only creates child views when measured and laid out; without this,
        // getChildAt(0) would be null and collectTexts would see nothing.
        services.measure(1000, 1000);
        services.layout(0, 0, 1000, 1000);
        List<String> texts = new ArrayList<>();
        collectTexts(services, texts);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.delays)));
        services.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.arrival_board_issue_layout).isShown());
        texts.clear();
        collectTexts(activity.findViewById(R.id.arrival_board_issue_layout), texts);
        // texts.get(2) relies on the issue layout yielding its reason as the third text in view
        // order.
        assertTrue(texts.toString(), texts.contains("Delays") && texts.get(2).contains("signal problem"));
        RecyclerView board = activity.findViewById(R.id.arrival_board_list);
        // A 4000-pixel-tall layout gives room for all eight board items to be bound before their
        // texts are collected.
        board.measure(1000, 4000);
        board.layout(0, 0, 1000, 4000);
        texts.clear();
        collectTexts(board, texts);
        // two platforms, three trains each
        assertEquals(8, board.getAdapter().getItemCount());
        assertTrue(texts.toString(), texts.contains("Northbound") && texts.contains("Southbound")
                && texts.contains("Inwood-207 St") && texts.contains("Far Rockaway-Mott Av"));
        boolean timed = false;
        for (String text : texts) {
            // At least one row must show a time: the due string, or a count such as "1 min" or "12
            // mins", since the regex makes the s optional.
            timed |= text.equals(activity.getString(R.string.due)) || text.matches("\\d+ mins?");
        }
        assertTrue(texts.toString(), timed);
    }

    /**
     * Sleeps half the span so background threads get real time, then advances the main looper by
     * the whole span so posted and delayed callbacks run; for example, 2000 sleeps 1 s and
     * advances 2 s.
     */
    private static void waitFor(HomeActivity activity, long millis) throws InterruptedException {
        Thread.sleep(millis / 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
