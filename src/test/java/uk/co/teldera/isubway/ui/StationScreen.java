package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts HomeActivity with the Firebase app the manifest's provider makes on a device, and opens a
 * station's screen on the day map, as a tap on the map does, for the tests; tags a station as home
 * or work from there.
 */
public class StationScreen {

    public static HomeActivity open(int stationId) {
        return open(arguments(stationId));
    }

    public static HomeActivity open(Bundle args) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showFragment("StationInfoHoldFragment", args);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Bundle arguments(int stationId) {
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", 0);
        return args;
    }

    /** From the station's screen, the route button's tagged places screen marks the station with the row (home or work). */
    public static void tagPlace(ActivityController<HomeActivity> controller, int stationId, int row) {
        HomeActivity activity = controller.get();
        activity.showFragment("StationInfoHoldFragment", arguments(stationId));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.route_fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause();
        TaggedPlacesActivity tagged = Robolectric.buildActivity(TaggedPlacesActivity.class, started.intent).setup().get();
        tagged.findViewById(row).performClick();
        assertTrue(tagged.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(tagged).getResultCode(), shadowOf(tagged).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
