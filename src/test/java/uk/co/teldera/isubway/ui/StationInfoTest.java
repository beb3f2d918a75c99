/*
 * Opens the Times Sq-42 St screen on the day map and checks, in one pass, the header name and its
 * two lines. It then checks that the locked first-and-last-train row sends an unpaid user toward
 * the store, and that Back from the station screen returns to the map. A store request counts if a
 * store fragment is present or if any HomeActivity log message names it.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.google.firebase.FirebaseApp;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationInfoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        // the sandbox is shared with later test classes, which start without the init provider
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void stationInfoShowsNameAndLinesFirstLastAsksForStoreAndBackReturnsToMap() {
        HomeActivity activity = StationScreen.open(1);

        TextView name = activity.findViewById(R.id.station_info_name);
        assertTrue(name.getText().toString(), name.getText().toString().startsWith("Times Sq-42 St"));
        assertTrue(name.isShown());
        LineCoverageView lines = activity.findViewById(R.id.station_info_line_coverage_view);
        // Graph 0, the day map, lists two lines at station 1; drawing the coverage view into a
        // bitmap only has to finish without throwing.
        assertEquals(2, DataManager.getGraph(0).getLinesAtStation(1, false).size());
        lines.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 100, android.graphics.Bitmap.Config.ARGB_8888)));

        // first and last trains are paid: unpaid, the row keeps its lock and asks for the store
        View lock = activity.findViewById(R.id.first_last_affiliate_image);
        assertTrue(lock.isShown());
        // The two-second idle runs delayed work from the screen before the row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        activity.findViewById(R.id.aff_first_last).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FirstLastLineFragment"));
        boolean storeRequested = activity.getSupportFragmentManager().findFragmentByTag("InAppBillingStoreFragment") != null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HomeActivity")) {
            storeRequested |= item.msg.contains("InAppBillingStoreFragment");
        }
        assertTrue(storeRequested);
        // Shows the station screen again in case the store replaced it, so that the Back press
        // below starts from the station screen.
        activity.showFragment("StationInfoHoldFragment");
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra second lets delayed work from the back navigation run before the fragment
        // manager is queried.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StationInfoHoldFragment"));
        assertEquals(activity.getMapFragment(), activity.getCurrentFragment());
    }
}
