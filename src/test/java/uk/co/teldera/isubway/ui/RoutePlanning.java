package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route planner's steps the route tests share: a fresh start with no ends chosen, picking an
 * end through the search screen, and laying the screen out.
 */
public class RoutePlanning {

    /** Starts HomeActivity with its Firebase app and no ends or period chosen. */
    public static HomeActivity startHome() {
        RoutePlannerState.fromLocation = null;
        RoutePlannerState.toLocation = null;
        RoutePlannerState.selectedIndex = -1;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the planner as a new screen over the map. */
    public static RoutePlannerFragment openPlanner(HomeActivity activity) {
        activity.showFragment(RoutePlannerFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        return (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
    }

    /** Taps the field, which opens the search screen, and hands back the station as its result. */
    public static void pick(RoutePlannerFragment planner, int field, String name, int stationId) {
        HomeActivity activity = (HomeActivity) planner.requireActivity();
        planner.getView().findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        StationSearchResult station = new StationSearchResult(name, (short) stationId, SearchableLocation.Type.STATION);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SEARCH_RESULT_PARCELABLE", (android.os.Parcelable) station));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the view's window 720 wide and the given height, so lists make their rows. */
    public static void layout(View view, int height) {
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, height);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void findId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
