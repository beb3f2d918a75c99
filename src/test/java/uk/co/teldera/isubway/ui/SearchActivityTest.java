/*
 * Tests the search screen two ways against the local test server. Opened from the map's search
 * menu, a picked station is returned to HomeActivity, moves the map and becomes a recent. Opened
 * for a route start, a location fix lists nearby stations, typed words match station titles, and a
 * place query waits for the server's places. Rows are read by laying the results list out at 480
 * by 4000 and taking each child's header text, or its title with its subtitle. The default
 * Firebase app is created before each test if none exists yet.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.LiveLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.map.TileView;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Before
    public void startFirebase() {
        // On a device FirebaseInitProvider (a manifest provider, which Robolectric does not create)
        // sets up the default app before the Application starts.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            // Created only when the app list is empty, so a default app kept from an earlier test
            // in the same process is reused.
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("nycsubway").build());
        }
    }

    @Test
    public void searchFromMapListsStationAndPickingItCentresTheMap() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.getMapFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        // The search screen is started for a result, so its intent is taken from the shadow and
        // SearchActivity is built from that intent.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        // "colum" matches a single station. The list opens with the "My places" header and its
        // sign-in row, then an empty header before the results, so the station sits at position 3.
        type(search, "colum");
        assertEquals(Arrays.asList("My places", "Add home and work in your account", "", "59 St-Columbus Circle (1, A)"),
                rows(search));
        row(search, 3).performClick();

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // The returned station has id 0, the same id RoutePlanning uses for 59 St-Columbus Circle.
        assertEquals(0, ((StationSearchResult) result.getParcelableExtra("SEARCH_RESULT_PARCELABLE")).getStationId());

        TileView tiles = home.findViewById(R.id.mapview);
        // The map centre's x before the result is delivered; after two seconds of looper time it
        // must be smaller than before.
        int before = tiles.getCentre().xPos;
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(before + " -> " + tiles.getCentre().xPos, tiles.getCentre().xPos < before);

        // The picked station is now a recent.
        search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        // "59" now lists a "Recent" section holding the picked station, then an empty header and
        // the matches, which include the picked station again.
        type(search, "59");
        assertEquals(Arrays.asList("My places", "Add home and work in your account", "Recent",
                "59 St-Columbus Circle (1, A)", "", "59 St (4)", "59 St-Columbus Circle (1, A)"), rows(search));
    }

    @Test
    public void routeSearchListsNearbyStationsAndLivePlaces() throws Exception {
        // A route-start search with SEARCH_ACTIVE_MAP 0; with no query typed, the list shows
        // nearby rows once a location arrives.
        Intent intent = new Intent().putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_START)
                .putExtra("SEARCH_ACTIVE_MAP", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // A fix near Times Sq lists the 3 nearest stations with their distance.
        Location fix = new Location("fused");
        fix.setLatitude(40.7557);
        fix.setLongitude(-73.9870);
        // The fix goes straight to the activity's location callback. Rows 2 to 6 are then the
        // "Nearby" header, current location, and three stations with distances in miles and km, in
        // the order shown.
        search.onLocationChanged(fix);
        List<String> rows = rows(search);
        assertEquals(rows.toString(), Arrays.asList("Nearby", "Current location",
                "42 St-Port Authority Bus Terminal (A) | 0.18 miles (0.29 km)", "5 Av (7) | 0.29 miles (0.47 km)",
                "Times Sq-42 St (1, 7) | 0.04 miles (0.06 km)"), rows.subList(2, 7));
        // An empty query asks the server nothing, so no places are listed.
        assertFalse(rows.toString(), rows.contains("Bryant Park, 42nd St & 6th Ave | "));

        // Words match the start of title words, with the street aliases ("5th" for 5, "ave" for Av).
        type(search, "5th ave");
        // Each call to type replaces the whole query, so every check here runs on a new search.
        assertEquals(Arrays.asList("My places", "Add home and work in your account", "", "5 Av (7)"), rows(search));
        type(search, "rockef");
        assertEquals("Rockefeller Center", rows(search).get(3));

        type(search, "park");
        // Up to 50 rounds of 100 ms looper time plus a real 20 ms sleep wait for the server's
        // places. Place rows show a subtitle even when it is empty, which gives the trailing " |
        // ".
        for (int i = 0; i < 50 && !rows(search).contains("Bryant Park, 42nd St & 6th Ave | "); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("My places", "Add home and work in your account", "", "Bryant Park, 42nd St & 6th Ave | ",
                "Washington Square Park | ", "City Hall Park | "), rows(search));
        // Picking row 3, the first place, returns a LiveLocation whose coordinates read as
        // "lat,lng".
        row(search, 3).performClick();
        LiveLocation place = shadowOf(search).getResultIntent().getParcelableExtra("SEARCH_RESULT_PARCELABLE");
        assertEquals("40.753597,-73.983233", place.getCoordinates());
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.searchBox)).setText(text);
        // Replaces the box's whole text, then runs queued main-looper work so the results list
        // reflects the new query.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(SearchActivity search, int position) {
        // Called first for its layout, so the list has created its children before one is taken by
        // position; positions count header rows too.
        rows(search);
        return ((RecyclerView) search.findViewById(R.id.search_results_list)).getChildAt(position);
    }

    // Each row as shown: a header's text, or a result's title and its subtitle when shown.
    private static List<String> rows(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.search_results_list);
        // The list is measured 480 wide and 4000 high, tall enough to lay out as children all the
        // rows these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.searchListTitle);
            TextView subtitle = row.findViewById(R.id.searchListSubtitle);
            // A row without a title view is a section header, read from section_text; an empty
            // header gives "".
            if (title == null) {
                rows.add(((TextView) row.findViewById(R.id.section_text)).getText().toString());
            } else {
                // The subtitle is appended after " | " only when it is visible, even when its text
                // is empty.
                rows.add(title.getText() + (subtitle.getVisibility() == View.VISIBLE ? " | " + subtitle.getText() : ""));
            }
        }
        return rows;
    }
}
