/*
 * Checks the detail screen of the first option planned from 59 St-Columbus Circle to Wall St. The
 * planner is filled through RoutePlanning, the options list is laid out, and its first row is
 * clicked. The result fragment's step list is then read row by row. Each row is built from the
 * adapter and measured, and its visible texts are gathered. For each leg whose segmentType is 4,
 * the line name is cut from its icon asset name, and both parts are checked in a single string.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.RoutePlanning.findId;
import static uk.co.teldera.isubway.ui.RoutePlanning.layout;
import static uk.co.teldera.isubway.ui.RoutePlanning.pick;

@RunWith(RobolectricTestRunner.class)
public class RouteResultTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void tappingAnOptionShowsItsLegsAndStops() throws Exception {
        HomeActivity activity = RoutePlanning.startHome();
        RoutePlannerFragment planner = RoutePlanning.openPlanner(activity);
        pick(planner, R.id.fromStation, "59 St-Columbus Circle", 0);
        pick(planner, R.id.toStation, "Wall St", 14);
        planner.getView().findViewById(R.id.calculate_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RoutePlannerSelectFragment select = (RoutePlannerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment");
        RecyclerView options = select.getView().findViewById(R.id.route_select_list);
        layout(options, 4000);
        List<View> rows = new ArrayList<>();
        findId(options, R.id.route_duration, rows);
        View row = rows.get(0);
        // Climbs from the duration view to its clickable option row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RoutePlannerResultFragment result = (RoutePlannerResultFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerResultBaseFragment");
        ListView steps = result.getView().findViewById(R.id.routeList);
        layout(steps, 4000);
        // Each row as the list shows it (the summary header first), and the line image of each ride.
        List<String> shown = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < steps.getCount(); i++) {
            // Each row is built from the adapter for its own position, so every position is
            // covered whichever children the list holds. Measuring 720 wide with free height lets
            // each row size its texts.
            View rowView = steps.getAdapter().getView(i, null, steps);
            rowView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            shown.addAll(texts(rowView));
            Object item = steps.getItemAtPosition(i);
            if (item instanceof RouteLeg && ((RouteLeg) item).segmentType == 4) {
                lines.append(((RouteLeg) item).lineIconAsset.replaceAll(".*Line-Icon_|@2x.png", "")).append(' ');
            }
        }
        // 20 minutes over 5 stations with one change: the A towards Far Rockaway to Fulton St, then the 4 to Wall St.
        assertEquals("[20, minutes, 5, stations, 1, changes, 59 St-Columbus Circle, Far Rockaway-Mott Av, Fulton St, Crown Hts-Utica Av, Wall St, ] A 4", shown.toString().replaceAll(", (, )*", ", ") + " " + lines.toString().trim());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Checks only the view's own visibility, not its parents', so rows built outside any
        // window still give their texts, while a hidden group drops all its children.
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
