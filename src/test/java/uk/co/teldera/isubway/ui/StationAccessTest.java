/*
 * Checks two station sub-screens against LocalServer. The first is the elevator and escalator
 * alerts row for Times Sq-42 St and the list it opens. The second is the accessibility list for
 * Fulton St, with its line-coloured bullets, an expandable row, and the station plan download that
 * is cached and reused. Each test opens the station screen through StationScreen and drains the
 * main looper after each action so posted fragment transactions are applied before asserting. The
 * Firebase app that StationScreen sets up is deleted after each test, since the next open sets it
 * up again.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class StationAccessTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void alertsRowCountsStationsOutagesAndListsThem() throws Exception {
        // Times Sq-42 St: lines 1 and 7, one elevator out of service
        HomeActivity activity = StationScreen.open(1);
        // The real sleep gives the outage request time to answer off the main thread; the
        // two-second idle then runs what it posted, including delayed callbacks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("1", ((TextView) activity.findViewById(R.id.ee_number_of_alerts_info)).getText().toString());
        ViewTexts.clickText(activity.getWindow().getDecorView(), "Elevator and escalator alerts");
        shadowOf(Looper.getMainLooper()).idle();

        ListView alerts = activity.findViewById(R.id.ee_list);
        // One adapter row per outage; getView with a null convertView inflates a fresh row to
        // read.
        assertEquals(1, alerts.getAdapter().getCount());
        List<String> texts = new ArrayList<>();
        collectTexts(alerts.getAdapter().getView(0, null, alerts), texts);
        // containsAll rather than equality, so extra labels in the row do not fail the test; the
        // collected texts become the failure message.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Issue 1: Elevator",
                "Street to mezzanine at 42 St and 7 Av", "1,7", "Repairs", "No")));
    }

    @Test
    public void accessibilityListsPlatformsByLevelAndPlanRowShowsTheStationPdf() throws Exception {
        // Fulton St: the A and the 4, step-free
        Bundle args = StationScreen.arguments(9);
        HomeActivity activity = StationScreen.open(args);
        // this build requests the station master only in the tube map build: the test hands the
        // station screen the server's answer as that request does
        StationInfoFragment2 station = (StationInfoFragment2) activity.getSupportFragmentManager().findFragmentByTag("StationInfoHoldFragment");
        HttpRequest request = new HttpRequest(station);
        request.setUrl("stationmaster");
        // readStream turns the server body into the string onSuccess takes, and the request is
        // given the stationmaster URL a live request would carry.
        station.onSuccess(request, Utils.readStream(new java.net.URL(BaseUrlHelper.buildUrl("stationmaster", "stationcode:A38")).openStream()));
        activity.showFragment("AccessibilityFragment", args);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.accessibility_list);
        // two headers, a platform per direction with both lines, two footers
        assertEquals(6, list.getAdapter().getCount());
        List<String> texts = new ArrayList<>();
        collectTexts(list.getAdapter().getView(2, null, list), texts);
        // The line cell repeats bullet, space, line code, space for each line, A first and then 4.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Platform 1", "Southbound", "\u25CF A \u25CF 4 ", "Accessible")));
        // each line's bullet is in its line's colour
        TextView lines = list.getAdapter().getView(2, null, list).findViewById(R.id.lineName);
        // The checks below take the first span as the A bullet and the second as the 4 bullet.
        ForegroundColorSpan[] bullets = ((Spanned) lines.getText()).getSpans(0, lines.length(), ForegroundColorSpan.class);
        assertEquals(DataManager.getCurrentGraph().findLineByCode("A").colour, bullets[0].getForegroundColor());
        assertEquals(DataManager.getCurrentGraph().findLineByCode("4").colour, bullets[1].getForegroundColor());
        // A row rebuilt after the click shows its detail container, so the open state lives in the
        // adapter and not in the discarded views.
        list.performItemClick(null, 2, 0);
        View open = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, open.findViewById(R.id.accessibility_detail_container).getVisibility());
        assertEquals("Elevator to the street", ((TextView) open.findViewById(R.id.ground_level_result)).getText().toString());

        // Position 5 is the last footer, the one that holds the station plan row.
        list.getAdapter().getView(5, null, list).findViewById(R.id.station_plan_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = "http://127.0.0.1:8765/stationpdf/A38-plan.pdf";
        // Waits up to 50 rounds of 50 ms for the progress bar to stop being visible, which marks
        // the end of the download.
        for (int i = 0; i < 50 && activity.findViewById(R.id.pdf_progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new java.io.File(activity.getCacheDir(), "A38-plan.pdf").length() > 0);
        // The downloaded file is kept under its last path segment, and the full URL is recorded
        // under cacheFile1.
        assertEquals(url, activity.getSharedPreferences("pdfCache", 0).getString("cacheFile1", ""));
        // (Robolectric has no PDF engine to draw the page.) A cached map opens without a download.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof AccessibilityFragment);
        Bundle map = new Bundle();
        map.putString("pdfUrl", url);
        activity.showFragment("StationPdfFragment", map);
        shadowOf(Looper.getMainLooper()).idle();
        // With the URL already cached, the progress bar is hidden as soon as the fragment shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_progress_bar).getVisibility());
    }
}
