/*
 * Takes the route planner end to end, starting from the navigation drawer and using the local test
 * server. It picks two stations and waits for the offline option, the server's option and a ride
 * option to be listed. It opens options' details and backs out to the planner, then recalculates
 * with the late-night switch. Because the option list fills over time, the test polls with real
 * sleeps and looper idling until the normalized texts match. The local texts helper keeps only
 * TextViews that are shown.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.RoutePlanning.findId;
import static uk.co.teldera.isubway.ui.RoutePlanning.layout;
import static uk.co.teldera.isubway.ui.RoutePlanning.pick;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void planFromDrawerListsOfflineAndOnlineRoutes() throws Exception {
        HomeActivity activity = RoutePlanning.startHome();

        // Clicking the drawer item by its title text opens the planner, which is then looked up by
        // its tag.
        clickText(activity.getLeftDrawer(), activity.getString(R.string.route_planner_title));
        RoutePlannerFragment planner = (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
        pick(planner, R.id.fromStation, "59 St-Columbus Circle", 0);
        pick(planner, R.id.toStation, "Wall St", 14);
        assertEquals("Wall St", ((TextView) planner.getView().findViewById(R.id.toStation)).getText().toString());

        planner.getView().findViewById(R.id.calculate_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RoutePlannerSelectFragment select = (RoutePlannerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment");
        RecyclerView list = select.getView().findViewById(R.id.route_select_list);
        // The offline route (the data's A to Fulton St, then the 4), the server's route with its fare,
        // and uberX's drive time and fare range with the promotion between the two stations, each
        // answer as it comes.
        String expected = "[20\nmins, Real-time results, 20\nmins, £2.90, Alternatives, 22\nmins, Take an Uber, Free first ride up to $23, $17-23]";
        String shown = "";
        // Up to 100 rounds of a 50 ms sleep, an idle and a layout 4000 high, until the texts
        // match. Normalizing folds runs of empty texts into one separator, drops "hh:mm to hh:mm"
        // ranges, and cuts everything from "Labs" on, closing the list with "]".
        for (int i = 0; i < 100 && !shown.equals(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            layout(list, 4000);
            shown = texts(list).toString().replaceAll(", (, )*", ", ")
                    .replaceAll(", \\d\\d:\\d\\d to \\d\\d:\\d\\d", "").replaceAll(", Labs.*", "]");
        }
        assertEquals(expected, shown);
        List<View> rows = new ArrayList<>();
        findId(list, R.id.route_duration, rows);
        // Row 0 is the offline option and row 1 the server's option, both the A then the 4; tap
        // reports "offline:codes" for each.
        assertEquals("true:A 4, false:A 4", tap(rows.get(0)) + ", " + tap(rows.get(1)));

        // Back from a detail to the options, an option opens its detail again; back from the
        // options returns to the planner with both ends.
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the detail returns to the options, whose list is looked up again and laid out
        // before its first row is tapped.
        back(activity);
        list = activity.getCurrentFragment().getView().findViewById(R.id.route_select_list);
        layout(list, 4000);
        rows.clear();
        findId(list, R.id.route_duration, rows);
        tap(rows.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof RoutePlannerResultFragment);
        // The first back goes from the detail to the options, the second from the options to the
        // planner.
        back(activity);
        back(activity);
        planner = (RoutePlannerFragment) activity.getCurrentFragment();
        assertEquals("59 St-Columbus Circle - Wall St", ((TextView) planner.getView().findViewById(R.id.fromStation)).getText()
                + " - " + ((TextView) planner.getView().findViewById(R.id.toStation)).getText());

        // Late nights the A and the 4 make all local stops, so the offline route takes longer.
        planner.getView().findViewById(R.id.timezone_switch).performClick();
        planner.getView().findViewById(R.id.calculate_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment").getView().findViewById(R.id.route_select_list);
        layout(list, 4000);
        // The first text of the new list is the offline option's duration, 24 minutes against the
        // 20 minutes seen earlier.
        assertEquals("24\nmins", texts(list).get(0));
    }

    private static void back(HomeActivity activity) {
        // The idle after the back press lets the fragment change finish before the caller looks
        // anything up.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tap(View row) {
        // Climbs to the first ancestor that has a click listener and clicks it, then reads the
        // chosen route from the planner state. It returns "true:" or "false:" for offline,
        // followed by each leg's line code, separated by spaces.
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

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects texts depth first, but only from TextViews that are shown; a view inside a
        // hidden parent counts as not shown, and leaves that are not TextViews add nothing.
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
