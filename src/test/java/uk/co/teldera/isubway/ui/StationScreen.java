package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts HomeActivity with the Firebase app the manifest's provider makes on a device, and opens a
 * station's screen on the day map, as a tap on the map does, for the tests.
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
}
