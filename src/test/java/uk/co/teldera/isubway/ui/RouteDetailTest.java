/*
 * Takes a planned route from 59 St-Columbus Circle to Wall St into its result screen, with the
 * local test server started once for the class. One test steps the map tab through the route's
 * stages, checks the street-map tab, adds a favourite and undoes it through the snackbar, and taps
 * a steps row that opens the store. Another waits for the server's option and decodes each leg's
 * polyline. A third checks the messages shown for a missing end and for a repeated end. Each test
 * first calls startPlanner, which fills the activity and planner fields, and the default Firebase
 * app is deleted after every test.
 */
package uk.co.teldera.isubway.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.maps.android.PolyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileInfo;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailTest {

    /**
     * Set by startPlanner at the start of each test; pick, texts and layout all read them.
     */
    private HomeActivity activity;
    private RoutePlannerFragment planner;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Before
    public void forgetSnackbarOfEarlierTest() throws Exception {
        // Robolectric drops queued messages between tests, so a snackbar an earlier test left would
        // never time out; a new one waits behind it, held only weakly, and may be collected.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        // The field is static, so set(null, null) clears the shared manager, and the next snackbar
        // gets a fresh one with no earlier snackbar queued ahead of it.
        manager.set(null, null);
    }

    @After
    public void tearDown() {
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void mapTabsStepThroughStagesFavouriteUndoesAndUnpaidExitsRowOpensStore() {
        // 59 St-Columbus Circle to Wall St: the A, a change at Fulton St, then the 4.
        startPlanner();
        // Stations as pick maps them: id 0 is 59 St-Columbus Circle and any other id is Wall St,
        // here 14.
        pick(R.id.fromStation, 0);
        pick(R.id.toStation, 14);
        click(planner.getView().findViewById(R.id.calculate_fab));
        layout();
        View row = activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment").getView().findViewById(R.id.route_duration);
        // The duration view carries no listener of its own, so the loop climbs its parents until
        // it reaches the clickable option row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        click(row);
        layout();
        View root = activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerResultBaseFragment").getView();
        TabLayout tabs = root.findViewById(R.id.tab_layout);
        // Tab 1 holds the stage text and the overlay checked below; it opens on stage 1.
        tabs.getTabAt(1).select();
        TextView stage = root.findViewById(R.id.route_layout_text);
        String shown = stage.getText().toString();
        // Right, right, left moves from stage 1 to 2, then 3, then back to 2. Only the "Stage n of
        // 3" part before each colon is kept, so the string joins the full first stage with three
        // short ones.
        for (int button : new int[] {R.id.route_layout_button_right, R.id.route_layout_button_right, R.id.route_layout_button_left}) {
            click(root.findViewById(button));
            shown += "|" + stage.getText().toString().replaceAll(":.*", "");
        }
        assertEquals("Stage 1 of 3: Start at 59 St-Columbus Circle. Take the A towards Far Rockaway-Mott Av.|Stage 2 of 3|Stage 3 of 3|Stage 2 of 3", shown);
        assertEquals("Stage 2 of 3: Change at Fulton St. Take the 4 towards Crown Hts-Utica Av.", stage.getText().toString());
        TileInfo marker = ((MapOverlayView) root.findViewById(R.id.overlay_view)).getRouteOverlay().getMarker();
        // The route overlay's marker position once the steps have returned to stage 2.
        assertEquals("480,900", marker.xPos + "," + marker.yPos);

        tabs.getTabAt(2).select();
        // After tab 2 is selected, its queued work runs before its fade overlay and its stage text
        // are read.
        idleMainLooper();
        assertEquals(View.GONE, root.findViewById(R.id.street_map_fade_overlay).getVisibility());
        assertTrue(((TextView) root.findViewById(R.id.street_map_route_layout_text)).getText().toString().startsWith("Stage 1 of 3"));

        tabs.getTabAt(0).select();
        shadowOf(activity).clickMenuItem(R.id.menu_add_favourite);
        // The snackbar shows once laid out.
        for (int i = 0; i < 20 && !texts().contains(activity.getString(R.string.favourite_added)); i++) {
            // Each pass advances looper time by 500 ms, for at most 20 passes, until the
            // "favourite added" text appears.
            idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // The favourite is keyed by the planner's current origin and destination; tapping the
        // snackbar's undo text must remove it.
        SearchableLocation from = RoutePlannerState.currentPlanner.getOrigin(), to = RoutePlannerState.currentPlanner.getDestination();
        assertTrue(FavouriteManager.isFavourite(from, to));
        assertTrue(texts().contains(activity.getString(R.string.favourite_added)));
        ViewTexts.clickText(activity.getWindow().getDecorView(), activity.getString(R.string.undo));
        assertFalse(FavouriteManager.isFavourite(from, to));

        ListView steps = root.findViewById(R.id.routeList);
        // Clicking position 2 of the steps list opens InAppBillingStoreFragment, whose arguments
        // highlight "tube_exits".
        steps.performItemClick(null, 2, steps.getItemIdAtPosition(2));
        idleMainLooper();
        assertEquals("tube_exits", activity.getSupportFragmentManager().findFragmentByTag("InAppBillingStoreFragment").getArguments().getString("bundleHighlightIAP"));
    }

    @Test
    public void streetMapOfOnlineRouteGetsEachLegThroughItsStations() throws Exception {
        startPlanner();
        pick(R.id.fromStation, 0);
        pick(R.id.toStation, 14);
        click(planner.getView().findViewById(R.id.calculate_fab));
        // Up to 100 polls, each a real 50 ms sleep plus a layout, wait for the local server's
        // option with its "£2.90" fare. Looper idling alone does not wait in real time.
        for (int i = 0; i < 100 && !texts().contains("\u00A32.90"); i++) {
            Thread.sleep(50);
            layout();
        }
        // Tapping the fare text opens that option's result; tab 2 then shows the street map.
        ViewTexts.clickText(activity.getWindow().getDecorView(), "\u00A32.90");
        layout();
        ((TabLayout) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerResultBaseFragment").getView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        idleMainLooper();
        // The A from 59 St-Columbus Circle through its stops to Fulton St, then the 4 to Wall St.
        String drawn = "";
        // Each leg adds "|" and then its decoded polyline points, to 5 decimals in Locale.US so
        // the decimal mark is always ".". The expected string has six points for the first leg and
        // two for the second, and the second leg begins where the first one ends.
        for (RouteResultLeg leg : RoutePlannerState.currentPlanner.getLegs()) {
            drawn += "|";
            for (LatLng point : PolyUtil.decode(leg.geometry)) {
                drawn += String.format(Locale.US, " %.5f,%.5f", point.latitude, point.longitude);
            }
        }
        assertEquals("| 40.76825,-73.98193 40.75731,-73.98973 40.74089,-74.00169 40.73234,-74.00049 40.71411,-74.00858 40.71020,-74.00769"
                + "| 40.71020,-74.00769 40.70756,-74.01186", drawn);
    }

    @Test
    public void missingOrSameEndShowsMessage() {
        startPlanner();
        // With only the origin set, calculating shows the missing-station message; setting the
        // destination to the same id 0 then shows the duplicate message.
        pick(R.id.fromStation, 0);
        click(planner.getView().findViewById(R.id.calculate_fab));
        assertTrue(texts().contains(activity.getString(R.string.route_planner_missing_station)));
        pick(R.id.toStation, 0);
        click(planner.getView().findViewById(R.id.calculate_fab));
        assertTrue(texts().contains(activity.getString(R.string.route_planner_duplicate_station)));
    }

    /**
     * Each call starts a fresh HomeActivity with no ends chosen and opens the planner over it.
     */
    private void startPlanner() {
        activity = RoutePlanning.startHome();
        planner = RoutePlanning.openPlanner(activity);
    }

    private void pick(int field, int station) {
        RoutePlanning.pick(planner, field, station == 0 ? "59 St-Columbus Circle" : "Wall St", station);
    }

    /**
     * After each click the main looper runs, so any fragment change the click posts is in place
     * before the next check.
     */
    private static void click(View view) {
        view.performClick();
        idleMainLooper();
    }

    /**
     * Gathers every text under the window's decor view, so the snackbar is included along with the
     * fragment's views.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        ViewTexts.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private void layout() {
        // Lays the whole window out at 720 by 1280 so its lists create their rows.
        RoutePlanning.layout(activity.getWindow().getDecorView(), 1280);
    }
}
