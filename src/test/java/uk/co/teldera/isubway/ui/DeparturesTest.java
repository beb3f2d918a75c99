/*
 * Checks departure boards served by LocalServer. A line picked from a station's line list must
 * lead to a board with both directions and at least one timed row. A line that does not stop at
 * the station, or a stopped server, must instead put the departures-unavailable text first.
 * Fragments are opened by tag through showFragment with a Bundle holding the station id, the map
 * index and, for the board, the line. waitForBoard polls the current fragment's list and builds
 * its rows through the adapter.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void linePickedAtStationShowsTimedBoardAndUnknownStopShowsUnavailable() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Times Sq-42 St: lines 1 and 7
        Bundle args = new Bundle();
        args.putInt("station-id", 1);
        args.putInt("active-map", 0);
        // The first argument is the fragment's tag, and the keys in args must match what that
        // fragment reads.
        activity.showFragment("StatusDeparturesFragment", args);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lines = activity.findViewById(R.id.line_status_list_view);
        assertEquals(2, lines.getAdapter().getCount());
        // A null view, position 0 and id 0 select the first line in the adapter.
        lines.performItemClick(null, 0, 0);

        List<String> texts = waitForBoard(activity);
        assertTrue(texts.toString(), texts.contains("SOUTHBOUND") && texts.contains("NORTHBOUND"));
        assertTrue(texts.toString(), texts.contains("South Ferry") && texts.contains("Van Cortlandt Park-242 St"));
        boolean timed = false;
        for (String text : texts) {
            // Unlike ArrivalBoardsTest, this regex accepts only the plural "mins".
            timed |= text.equals(activity.getString(R.string.due)) || text.matches("\\d+ mins");
        }
        assertTrue(texts.toString(), timed);

        // line A does not stop at Times Sq-42 St: the board is empty and shows the one unavailable row
        Bundle other = new Bundle();
        other.putInt("station-id", 1);
        other.putInt("active-map", 0);
        other.putParcelable("extra-line", DataManager.getGraph(0).lineAt(1));
        // The board fragment gets the line in its arguments, so the line list is bypassed.
        activity.showFragment("DepartureResultsFragment", other);
        texts = waitForBoard(activity);
        // The unavailable text must be the first text collected, which comes from row 0.
        assertEquals(texts.toString(), activity.getString(R.string.departures_unavailable), texts.get(0));
    }

    @Test
    public void serverStoppedShowsUnavailableRow() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putInt("station-id", 1);
        args.putInt("active-map", 0);
        args.putParcelable("extra-line", DataManager.getGraph(0).lineAt(0));
        // Stopping the server before the fragment opens makes its fetch fail; the finally block
        // restarts it even if an assertion fails, because the other test relies on the server
        // started once in @BeforeClass.
        LocalServer.stop();
        try {
            activity.showFragment("DepartureResultsFragment", args);
            List<String> texts = waitForBoard(activity);
            assertEquals(texts.toString(), activity.getString(R.string.departures_unavailable), texts.get(0));
        } finally {
            LocalServer.start();
        }
    }

    /**
     * Up to 50 rounds of 50 ms real sleep plus a looper idle (about 2.5 s), stopping at the first
     * round that collects any text. Rows are built with getView(row, null, board), so a ListView
     * that was never laid out still yields its texts.
     */
    private static List<String> waitForBoard(HomeActivity activity) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 50 && texts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The view is null while the fragment is still being created; that round then collects
            // nothing and the loop tries again.
            View screen = activity.getCurrentFragment().getView();
            ListView board = screen == null ? null : screen.findViewById(R.id.departure_results_table);
            if (board != null && board.getAdapter() != null) {
                for (int row = 0; row < board.getAdapter().getCount(); row++) {
                    collectTexts(board.getAdapter().getView(row, null, board), texts);
                }
            }
        }
        return texts;
    }
}
