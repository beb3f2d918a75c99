package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteResultTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void tappingAnOptionShowsItsLegsAndStops() throws Exception {
        RoutePlannerState.fromLocation = null;
        RoutePlannerState.toLocation = null;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.showFragment(RoutePlannerFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        RoutePlannerFragment planner = (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
        pick(activity, planner, R.id.fromStation, new StationSearchResult("59 St-Columbus Circle", (short) 0, SearchableLocation.Type.STATION));
        pick(activity, planner, R.id.toStation, new StationSearchResult("Wall St", (short) 14, SearchableLocation.Type.STATION));
        planner.getView().findViewById(R.id.calculate_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RoutePlannerSelectFragment select = (RoutePlannerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment");
        RecyclerView options = select.getView().findViewById(R.id.route_select_list);
        layout(options);
        List<View> rows = new ArrayList<>();
        findId(options, R.id.route_duration, rows);
        View row = rows.get(0);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RoutePlannerResultFragment result = (RoutePlannerResultFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerResultBaseFragment");
        ListView steps = result.getView().findViewById(R.id.routeList);
        layout(steps);
        // Each row as the list shows it (the summary header first), and the line image of each ride.
        List<String> shown = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < steps.getCount(); i++) {
            View rowView = steps.getAdapter().getView(i, null, steps);
            rowView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            shown.addAll(texts(rowView));
            Object item = steps.getItemAtPosition(i);
            if (item instanceof RouteLeg && ((RouteLeg) item).minutes == 4) {
                lines.append(((RouteLeg) item).colour.replaceAll(".*Line-Icon_|@2x.png", "")).append(' ');
            }
        }
        // 20 minutes over 5 stations with one change: the A towards Far Rockaway to Fulton St, then the 4 to Wall St.
        assertEquals("[20, minutes, 5, stations, 1, changes, 59 St-Columbus Circle, Far Rockaway-Mott Av, Fulton St, Crown Hts-Utica Av, Wall St, ] A 4", shown.toString().replaceAll(", (, )*", ", ") + " " + lines.toString().trim());
    }

    private static void pick(HomeActivity activity, RoutePlannerFragment planner, int field, SearchableLocation station) {
        planner.getView().findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SEARCH_RESULT_PARCELABLE", (android.os.Parcelable) station));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View view) {
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, 4000);
        shadowOf(Looper.getMainLooper()).idle();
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

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
