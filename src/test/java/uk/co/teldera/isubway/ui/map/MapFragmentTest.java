/*
 * Exercises the map fragment in HomeActivity against LocalServer. It covers network data for both
 * maps, panning, pinch zoom, and switching maps by tab, fling and menu. It also covers the walking
 * overlay, drawing on a tall screen, tapping stations, and centring on the nearest station after a
 * location update. Every test first calls start, which creates the Firebase app only when none
 * exists, marks onboarding complete, builds the activity and reads the map fragment and its
 * TileView. Gestures are MotionEvents built in code and sent straight to the TileView, and the
 * shared downTime field stamps every event of a gesture. The looper is drained or advanced after
 * each step.
 */
package uk.co.teldera.isubway.ui.map;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.StationInfoFragment2;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    // From src/build/make-network-data.py: Times Sq-42 St at map (400, 300)
    private static final int TIMES_SQ = 1;

    private HomeActivity activity;
    private MapFragment map;
    /**
     * Set by start; touches go to it, and its centre and visible rectangle are read in map units.
     */
    private TileView tiles;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    private void start() {
        // The sandbox may already hold the default app from an earlier class, so the provider is
        // set up only when there is none.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        }
        // a returning user: onboarding, which holds back the location prompt, was completed
        OnBoardingManager.getInstance().completeOnboarding(RuntimeEnvironment.getApplication());
        OnBoardingManager.clearActive();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        map = activity.getMapFragment();
        tiles = (TileView) map.getView().findViewById(R.id.mapview);
    }

    @Test
    public void networksLoadForTheDayAndNightMaps() {
        start();
        // Both maps, day and night, load 17 stations with Times Sq-42 St at id 1.
        assertEquals(2, ConfigManager.getInstance().getMapCount());
        for (int i = 0; i < 2; i++) {
            RouteGraph graph = DataManager.getGraph(i);
            assertEquals(17, graph.getStationCount());
            assertEquals("Times Sq-42 St", graph.findStationById(TIMES_SQ).name);
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void mapPansZoomsSwitchesAndShowsWalkingLinks() {
        start();
        TabLayout tabs = (TabLayout) map.getView().findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());

        // Copies the centre first so the comparison uses the values from before the drag.
        TilePoint before = new TilePoint(tiles.getCentre());
        // The finger moves 100 left and 150 up, and the centre moves 100 right and 150 down, one
        // map unit per pixel at the opening scale.
        drag(-100, -150);
        assertEquals(before.xPos + 100, tiles.getCentre().xPos);
        assertEquals(before.yPos + 150, tiles.getCentre().yPos);

        int width = tiles.getVisibleRectangle().size.width;
        // Fingers spreading from 100 to 400 px apart zoom in, so fewer map units fit across.
        pinch(100, 400);
        assertTrue(tiles.getVisibleRectangle().size.width < width);

        tabs.getTabAt(1).select();
        idleFor(1000);
        assertEquals(1, map.getActiveMap());
        // Flinging right from 100 to 900 returns to map 0 and the tab follows it; flinging left
        // goes back to map 1.
        fling(100, 900);
        idleFor(1000);
        assertEquals(0, map.getActiveMap());
        assertEquals(0, tabs.getSelectedTabPosition());
        fling(900, 100);
        idleFor(1000);
        assertEquals(1, map.getActiveMap());
        // From map 1 the switch-map item goes back to map 0.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_map));
        idleFor(1000);
        assertEquals(0, map.getActiveMap());

        View overlay = map.getView().findViewById(R.id.overlay_view);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_walking));
        // The first walking selection tints the overlay at once; the second is checked only after
        // a one-second idle.
        assertEquals(ContextCompat.getColor(activity, R.color.transparent_white), ((ColorDrawable) overlay.getBackground()).getColor());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_walking));
        idleFor(1000);
        assertEquals(ContextCompat.getColor(activity, R.color.transparent), ((ColorDrawable) overlay.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void zoomedInMapIsDrawnDownToTheBottomOfATallScreen() {
        start();
        // Every frame is drawn into one bitmap the size of the view.
        Bitmap drawn = Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888);
        // drawn after each step, as on a device, so the next fit sees that frame's clip offset
        for (int i = 0; i < 4; i++) {
            pinch(100, 400);
            tiles.draw(new Canvas(drawn));
        }
        tiles.draw(new Canvas(drawn));
        // After four zooms, the pixel 10 px above the bottom edge, midway across, must be opaque,
        // so map content reaches the bottom of the 2400 dp screen.
        assertEquals(255, Color.alpha(drawn.getPixel(tiles.getWidth() / 2, tiles.getHeight() - 10)));
    }

    @Test
    public void tappingAStationOpensItsInfoAndAClosedOneSaysSo() {
        start();
        // Two 300 px upward drags shift the view 600 map units down, which brings y 900 on screen;
        // tap asserts the point is visible.
        drag(0, -300);
        drag(0, -300);
        tap(400, 900); // WTC Cortlandt, closed
        assertTrue(texts().contains(activity.getString(R.string.station_closed)));
        // A closed station shows its message and opens no station screen.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StationInfoHoldFragment"));

        drag(0, 300);
        drag(0, 300);
        // Two drags back restore the opening view, where Times Sq-42 St is drawn at (400, 300).
        tap(400, 300);
        Fragment info = activity.getCurrentFragment();
        assertTrue(String.valueOf(info), info instanceof StationInfoFragment2);
        assertEquals(TIMES_SQ, info.getArguments().getInt("station-id"));
        // The selected-station marker sits at the station's map coordinates.
        TileInfo marker = ((MapOverlayView) map.getView().findViewById(R.id.overlay_view)).getSelectedStationOverlay().getMarker();
        assertEquals(400, marker.xPos);
        assertEquals(300, marker.yPos);
    }

    @Test
    public void nearestStationIsCentredOrTheFixIsOutsideTheArea() {
        start();
        // With onboarding complete, start has already requested fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nearest));
        idle();
        // Robolectric has no Google Play services, so the fused fix is delivered as its listener gets it
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This location must select the station whose marker is at (760, 300), centre the map on
        // it within two seconds and show no outside-area message.
        map.onLocationChanged(fix(40.7521, -73.9772));
        idleFor(2000);
        TileInfo marker = ((MapOverlayView) map.getView().findViewById(R.id.overlay_view)).getSelectedStationOverlay().getMarker();
        assertEquals(760, marker.xPos);
        assertEquals(300, marker.yPos);
        assertEquals(760, tiles.getCentre().xPos);
        assertTrue(!texts().contains(activity.getString(R.string.outside_area_message)));

        // A latitude of 41.2 must bring up the outside-area message.
        map.onLocationChanged(fix(41.2, -73.98));
        idle();
        assertTrue(texts().contains(activity.getString(R.string.outside_area_message)));
    }

    /**
     * Only latitude and longitude are set, under the provider name fused; every other field keeps
     * Location's default.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Taps where the map point is drawn at scale 1, the scale the map opens at.
     */
    private void tap(int mapX, int mapY) {
        // Subtracting the visible origin gives the view pixel only at scale 1, which the width
        // check guarantees: for example, with origin (100, 50), map point (400, 300) is tapped at
        // view (300, 250).
        TileRect visible = tiles.getVisibleRectangle();
        assertEquals(tiles.getWidth(), visible.size.width);
        float x = mapX - visible.origin.xPos;
        float y = mapY - visible.origin.yPos;
        assertTrue(x >= 0 && x < tiles.getWidth() && y >= 0 && y < tiles.getHeight());
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        // Down and up at one spot 50 ms apart, with no move in between.
        touch(MotionEvent.ACTION_UP, 50, x, y);
        idle();
    }

    private void drag(float dx, float dy) {
        // The finger moves by (dx, dy) centred on (150, 200); for example, drag(0, -300) goes from
        // y 350 to y 50.
        touch(MotionEvent.ACTION_DOWN, 0, 150 - dx / 2, 200 - dy / 2);
        touch(MotionEvent.ACTION_MOVE, 50, 150 + dx / 2, 200 + dy / 2);
        // The lift comes 450 ms after the last move, whereas fling lifts with no gap after its 20
        // ms of moves.
        touch(MotionEvent.ACTION_UP, 500, 150 + dx / 2, 200 + dy / 2);
    }

    /**
     * Time of the current gesture's ACTION_DOWN; every later event in that gesture is stamped
     * relative to it.
     */
    private long downTime;

    private void touch(int action, long at, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // A single-pointer event at downTime plus the given milliseconds, with metaState 0.
        tiles.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, y, 0));
    }

    /**
     * A horizontal swipe along y 500, covered in 20 ms with a midpoint move.
     */
    private void fling(float fromX, float toX) {
        touch(MotionEvent.ACTION_DOWN, 0, fromX, 500);
        touch(MotionEvent.ACTION_MOVE, 10, (fromX + toX) / 2, 500);
        touch(MotionEvent.ACTION_MOVE, 20, toX, 500);
        touch(MotionEvent.ACTION_UP, 20, toX, 500);
    }

    /**
     * Two pointers centred on x 500, y 500 go down at span from, move to span to, and then the
     * second lifts; for pinch(100, 400) the fingers start at x 450 and 550 and end at 300 and 700.
     */
    private void pinch(float from, float to) {
        downTime = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // The second finger's down and up carry pointer index 1 in the action bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        float[] spans = {from, from, to, to};
        for (int k = 0; k < actions.length; k++) {
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = 500 + (i == 0 ? -spans[k] : spans[k]) / 2;
                coords[i].y = 500;
            }
            // The first event reports only pointer 0, and later ones report both, using the first
            // count entries of ids and coords.
            int count = k == 0 ? 1 : 2;
            // Events are 10 ms apart; after metaState and buttonState, x and y precision are 1,
            // followed by device id, edge flags, source and flags, all 0.
            tiles.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10 * k, actions[k], count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Reads the whole window, so a message anywhere on screen is found.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
