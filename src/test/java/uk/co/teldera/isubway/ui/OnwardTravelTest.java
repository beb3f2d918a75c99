/*
 * Checks the station info panel for Times Sq-42 St. The ride affiliate row must show a pickup time
 * and a promotion from the local server, and tapping it must start a sign-up URL carrying the
 * station's coordinates. The onward travel row must open a list whose walking option starts a maps
 * directions intent, and back must return to the station fragment. StationScreen.open(1) builds
 * the activity and panel; the loops poll because the server's answers arrive asynchronously.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class OnwardTravelTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void stationInfoShowsUberPickupAndOnwardTravelOpensWalkingDirections() throws Exception {
        HomeActivity activity = StationScreen.open(1);

        // Times Sq-42 St: the nearest car (at Bryant Park) is 72 s away, plus uberX's minute to dispatch
        TextView uber = null;
        // Up to 60 tries, 50 ms apart (about 3 s); the view is null until it is inflated, and it
        // must also be shown.
        for (int i = 0; i < 60 && (uber == null || !uber.isShown()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            uber = activity.findViewById(R.id.uber_affiliate_text);
        }
        // Worked time: 72 s plus a 60 s dispatch minute is 132 s, or 2.2 minutes, and it is
        // expected as 3 mins, so part minutes count up.
        assertEquals("Get an Uber: 3 mins away", uber.getText().toString());
        TextView promotion = activity.findViewById(R.id.uber_affiliate_subtitle_text);
        // The promotion arrives separately from the pickup time, so it is polled on its own until
        // the text starts with "Free".
        for (int i = 0; i < 60 && !promotion.getText().toString().startsWith("Free"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Free first ride up to $10", promotion.getText().toString());
        // without the Uber app, a tap opens Uber's sign-up page with the station as the pickup
        activity.findViewById(R.id.aff_uber_time).performClick();
        // getNextStartedActivity removes the intent it returns, so each started intent can be read
        // only once.
        String ride = shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(ride, ride.startsWith("https://m.uber.com/sign-up?client_id=nycsubway-uber-client&pickup_latitude=40.75529&pickup_longitude=-73.987495"));

        // Runs the delayed work the panel has posted before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.aff_onward_travel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof OnwardTravelFragment);
        assertEquals("Times Sq-42 St (1, 7)", activity.getTitle().toString());
        ListView options = activity.findViewById(R.id.onwardTravelListView);
        List<String> texts = new ArrayList<>();
        collectTexts(options.getAdapter().getView(0, null, options), texts);
        assertEquals("[Walking, Maps]", texts.toString());
        // Position 0 is the Walking option whose texts were checked above.
        options.performItemClick(null, 0, 0);
        Intent walking = shadowOf(activity).getNextStartedActivity();
        // The destination coordinates match the pickup ones above, so both come from the same
        // station location.
        assertEquals("http://maps.google.com/maps?saddr=Current+Location&daddr=40.75529,-73.987495&directionsmode=walking&dirflg=w",
                walking.getDataString());

        // Back pops the onward travel fragment, leaving the station fragment on top.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StationInfoHoldFragment", activity.getCurrentFragment().getTag());
    }
}
