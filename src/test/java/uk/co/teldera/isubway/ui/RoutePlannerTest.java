package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void planFromDrawerListsOfflineAndOnlineRoutes() throws Exception {
        RoutePlannerState.fromLocation = null;
        RoutePlannerState.toLocation = null;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        clickText(activity.getLeftDrawer(), activity.getString(R.string.route_planner_title));
        RoutePlannerFragment planner = (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
        pick(activity, planner, R.id.fromStation, new StationSearchResult("59 St-Columbus Circle", (short) 0, SearchableLocation.Type.STATION));
        pick(activity, planner, R.id.toStation, new StationSearchResult("Wall St", (short) 14, SearchableLocation.Type.STATION));
        assertEquals("Wall St", ((TextView) planner.getView().findViewById(R.id.toStation)).getText().toString());

        planner.getView().findViewById(R.id.calculate_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RoutePlannerSelectFragment select = (RoutePlannerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment");
        RecyclerView list = select.getView().findViewById(R.id.route_select_list);
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains("Real-time results"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            layout(list);
            shown = texts(list).toString();
        }
        // The offline route (the data's A to Fulton St, then the 4), the server's route with its fare,
        // and uberX's drive time and fare range with the promotion between the two stations.
        assertEquals("[20\nmins, Real-time results, 20\nmins, £2.90, Alternatives, 22\nmins, Take an Uber, Free first ride up to $23, $17-23]", shown.replaceAll(", (, )*", ", ")
                .replaceAll(", \\d\\d:\\d\\d to \\d\\d:\\d\\d", "").replaceAll(", Labs.*", "]"));
        List<View> rows = new ArrayList<>();
        findId(list, R.id.route_duration, rows);
        assertEquals("true:A 4, false:A 4", tap(rows.get(0)) + ", " + tap(rows.get(1)));
    }

    private static String tap(View row) {
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        StringBuilder codes = new StringBuilder(RoutePlannerState.currentPlanner.isOffline() + ":");
        for (RouteResultLeg leg : RoutePlannerState.currentPlanner.getLegs()) {
            codes.append(leg.line.code).append(' ');
        }
        return codes.toString().trim();
    }

    private static void findId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static void pick(HomeActivity activity, RoutePlannerFragment planner, int field, SearchableLocation station) {
        planner.getView().findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SEARCH_RESULT_PARCELABLE", (android.os.Parcelable) station));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts((((ViewGroup) view).getChildAt(i))));
            }
        }
        return texts;
    }
}
