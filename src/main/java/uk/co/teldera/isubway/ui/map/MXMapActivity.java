/*
 * Shows a zoomable tile map. The activity builds TileView instances from the "maps" array of
 * appConfig, serves as their tile provider and event listener, and draws route or station markers
 * onto a shared MapOverlayView. loadTiles finds the tiles that cover a requested rectangle, reuses
 * bitmaps from tileCache or loads new ones, then swaps tileCacheNext into tileCache so bitmaps
 * that left the view are recycled. Zoom level z scales map coordinates by 2^(z-1), and zoomIn,
 * zoomOut, getMapSize, loadTiles, loadMaps and onMapTouched all use that ratio. Tweet refreshing
 * runs only when Twitter settings exist and the "MapTweet" preference is on; onStart sets it up
 * and onStop tears it down under the same test.
 */
package uk.co.teldera.isubway.ui.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.MXBaseActivity;

import unnamed.DrawableIds;
import unnamed.IdRes;
import unnamed.LayoutIds;
import unnamed.StringIds;
import unnamed.Analytics;
import unnamed.AppController;
import unnamed.Preferences;
import unnamed.SubwayDatabase;
import unnamed.RouteResult;
import unnamed.RouteResponse;
import unnamed.RouteStep;
import unnamed.RouteStepType;
import unnamed.Station;
import unnamed.TweetHelper;
import unnamed.MapEventListener;
import unnamed.TileProvider;
import unnamed.TweetTask;
import unnamed.HintTask;
import unnamed.StationChangeTask;
import unnamed.RefreshTask;
import unnamed.TileCache;
import unnamed.MapPosition;
import unnamed.MapRect;
import unnamed.TileSize;
import unnamed.MenuItem2;
import unnamed.Styles;

public class MXMapActivity extends MXBaseActivity implements MapEventListener, TileProvider {

    /**
     * One TileView per entry in the "maps" config; the entry at primaryMapIndex gets the overlay
     * and the start centre, and its zoom is used for route markers.
     */
    private ArrayList<TileView> tileViews;
    private int primaryMapIndex;
    private MapOverlayView overlayView;
    /**
     * Maps tile filenames to the bitmaps drawn last; loadTiles rebuilds it on each call and onStop
     * recycles and empties it.
     */
    private TileCache tileCache;
    /**
     * Scratch cache filled during loadTiles and then cloned into tileCache; keeping it apart lets
     * the bitmaps that dropped out of view be found and recycled.
     */
    private TileCache tileCacheNext;
    /**
     * Reused list behind the array that loadTiles returns, cleared at the start of each call.
     */
    private ArrayList<Bitmap> loadedBitmaps;
    /**
     * Compared only against 120, which selects the "lowRes" map config and halves or doubles
     * station coordinates between database and map.
     */
    private int densityDpi;
    /**
     * Copied from the "MapTweet" preference in onStart, so onStop tears down exactly what onStart
     * set up.
     */
    private boolean mapTweetEnabled;
    private Station selectedLine;
    private Runnable tweetTask;
    /**
     * Largest Manhattan distance, in database station coordinates, at which a tap selects a
     * station; stays 0 if appConfig has no usable "touchDistance", so then only an exact hit
     * selects.
     */
    private int touchDistance;
    private Runnable hintTask;
    private Runnable stationChangeTask;
    private Timer refreshTimer;
    private Handler handler;
    private TweetHelper tweetHelper;
    private RefreshTask refreshTask;
    private PopupWindow tweetPopup;
    private boolean showMenuHint;
    /**
     * True only when AppController had Twitter settings at creation; the three tweet Runnables are
     * created only in that case.
     */
    private boolean tweetsConfigured;
    private AdView adView;

    /**
     * Called by reflection from onCreateOptionsMenu with getMethod("getMenuItems") and
     * invoke(null), so it has to stay static and take no arguments.
     */
    public static MenuItem2 getMenuItems() {
        final MenuItem2 item = new MenuItem2();
        item.title = SubwayApplication.getContext().getString(StringIds.map_title);
        item.icon = SubwayApplication.getContext().getResources().getDrawable(DrawableIds.map);
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.mxmap_activity_layout);

        // With ads on, a banner AdView is added to this holder and a request is sent; otherwise
        // the holder is set to GONE so it takes no layout space.
        final RelativeLayout adHolder = (RelativeLayout) findViewById(IdRes.mapBannerHolder);

        if (AppController.getInstance().isAdEnabled()) {
            adView = new AdView(this, AdSize.BANNER, AppController.getInstance().getAdUnitId());
            adView.setBackgroundDrawable(getResources().getDrawable(DrawableIds.banner_background));
            adView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            adHolder.addView(adView);
            final AdRequest adRequest = new AdRequest();
            adView.loadAd(adRequest);
        } else {
            adHolder.setVisibility(View.GONE);
        }

        // loadMaps and loadTiles use these collections, so they are created before loadMaps runs.
        tileViews = new ArrayList<TileView>();
        tileCache = new TileCache(this);
        tileCacheNext = new TileCache(this);
        loadedBitmaps = new ArrayList<Bitmap>();

        // The tweet tasks exist only with Twitter settings; tweetsConfigured then gates their
        // scheduling in onStart and their teardown in onStop and onDestroy.
        if (AppController.getInstance().twitterSettings != null){
            tweetsConfigured = true;
            tweetTask = new TweetTask(this);
            hintTask = new HintTask(this);
            stationChangeTask = new StationChangeTask(this);
        } else {
            tweetsConfigured = false;
        }

        densityDpi = getResources().getDisplayMetrics().densityDpi;

        // A missing or unreadable "touchDistance" is ignored, which leaves touchDistance at 0.
        try {
            touchDistance = appConfig.getInt("touchDistance");
        } catch (Exception ignored) {}

        // The overlay has to be found before loadMaps, which attaches it to the primary map.
        overlayView = (MapOverlayView) findViewById(IdRes.overlay_view);

        loadMaps();

        // The menu hint toast shows only once, because the preference is set to false right after
        // it shows.
        Preferences.getInstance();
        showMenuHint = Preferences.getBoolean("menuHint");
        if (showMenuHint){
            final Toast toast = Toast.makeText(this, getString(StringIds.press_menu), Toast.LENGTH_LONG);
            toast.show();

            Preferences.putValue("menuHint", false);
        }
    }

    @Override
    protected final String getScreenName() {
        return "Map Screen";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the endTimedEvent in onPause under the same screen name, so the event spans
        // the visible time.
        Analytics.startTimedEvent(getScreenName());
    }

    @Override
    protected void onPause() {
        Analytics.endTimedEvent(getScreenName());
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            super.onCreateOptionsMenu(menu);

            final AppController app = AppController.getInstance();

            // Builds one menu entry per activity in AppController.activities that has "isInMenu"
            // true. Each entry calls the class's static getMenuItems and opens the class by
            // Intent.
            int order = 0;
            try {
                for (int loop=0; loop < app.activities.length(); loop++) {
                    JSONObject activity = app.activities.getJSONObject(loop);

                    // An entry without "isInMenu", or with a bad value there, counts as not in the
                    // menu.
                    boolean isInMenu = false;
                    try {
                        isInMenu = activity.getBoolean("isInMenu");
                    } catch (Exception ignored) {}
                    if (isInMenu) {
                        final Class<?> clazz = Class.forName(activity.getString("name"));
                        final MenuItem2 item = (MenuItem2) clazz.getMethod("getMenuItems").invoke(null);
                        if (item != null) {
                            // The activity on screen is left out, but order still increases, so
                            // the other entries keep the same positions on every screen. The item
                            // id is the index into activities.
                            if (clazz != app.currentActivity.getClass()) {
                                final MenuItem menuItem = menu.add(0, loop, order, item.title);
                                menuItem.setIcon(item.icon);
                                final Intent intent = new Intent(app.currentActivity, clazz);
                                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                menuItem.setIntent(intent);
                            }
                        }
                        order++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Preferences.getInstance();
        // Read on every start; onStop tests the same flag, so teardown matches what was set up
        // here.
        mapTweetEnabled = Preferences.getBoolean("MapTweet");

        // Handler, Timer and TweetHelper are created on the first start and reused later; on a
        // later start the helper is only set active again.
        if (tweetsConfigured && mapTweetEnabled){

            if (handler == null) {
                handler = new Handler();
            }

            if (refreshTimer == null){
                refreshTimer = new Timer();
            }

            if (tweetHelper == null){
                tweetHelper = new TweetHelper(this);
            } else {
                tweetHelper.active = true;
            }

            // setup refresh timer
            refreshTask = new RefreshTask(this, (byte) 0);
            // A cancelled TimerTask cannot be scheduled again, so a new RefreshTask is made on
            // each start; it first runs after 2000 ms and then every 120000 ms.
            refreshTimer.scheduleAtFixedRate(refreshTask, 2000, 120000);
        }

        // At 120 dpi the primary map is set to pinch zoom 1 and redrawn.
        if (densityDpi == 120){
            tileViews.get(primaryMapIndex).setPinchZoom(1);
            tileViews.get(primaryMapIndex).invalidate();
        }

        // Markers are rebuilt from the database on every start; when a position comes back, the
        // primary map centres on it.
        final MapPosition routePosition = buildRouteOverlay();

        if (routePosition != null){
            tileViews.get(primaryMapIndex).setCentre(routePosition);
            tileViews.get(primaryMapIndex).invalidate();
        }
    }

    @Override
    protected void onStop() {
        // Uses the same test as onStart, so the fields touched here were set up there.
        if (tweetsConfigured && mapTweetEnabled){

            tweetHelper.active = false;
            // Cancels this start's task and purges it from the Timer; the Timer's thread stays
            // alive for the next onStart and is only cancelled in onDestroy.
            refreshTask.cancel();
            refreshTask = null;
            refreshTimer.purge();
            // Pending hint, station change and tweet runnables are removed so none of them run
            // while the activity is stopped.
            handler.removeCallbacks(hintTask);
            handler.removeCallbacks(stationChangeTask);
            handler.removeCallbacks(tweetTask);

            // A popup still showing is closed, its timed analytics event is ended, and the
            // dismissal is logged with reason "navigation".
            if (tweetPopup != null) {
                if (tweetPopup.isShowing()){
                    tweetPopup.dismiss();

                    Analytics.endTimedEvent("Map Twitter Popup");
                    analyticsParams = new HashMap<String, String>();
                    analyticsParams.put("dismiss", "navigation");
                    Analytics.logEvent("Map Twitter Popup", analyticsParams);
                }
            }
        }
        overlayView.pause();

        // Tile bitmaps are recycled and the cache emptied while stopped; the next loadTiles call
        // then finds nothing cached and loads every tile again.
        for (Bitmap bitmap : tileCache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        tileCache.clear();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (TileView view : tileViews) {
            view.recycle();
        }

        if (adView != null){
            adView.destroy();
        }

        tileViews.clear();
        tileViews = null;
        overlayView.release();
        overlayView = null;

        // Timer.cancel ends the Timer's thread; it exists only when tweets were configured and
        // onStart created it.
        if (tweetsConfigured){
            if (refreshTimer != null){
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
            tweetHelper = null;
            handler = null;
            selectedLine = null;
        }

        hintTask = null;
        stationChangeTask = null;
        tweetTask = null;
        tweetPopup = null;
        // tileCacheNext is only cleared here; its bitmaps are not recycled.
        tileCacheNext.clear();
        tileCacheNext = null;
        tileCache = null;
    }

    @Override
    public final void clearOverlay() {
        overlayView.clearMarkers();
    }

    @Override
    public final void refreshOverlay() {
        // Rebuilds the markers but ignores the returned position, so the map is not recentred.
        buildRouteOverlay();
    }


    /**
     * Builds the markers and returns the position to centre on. When legiblePath is present, that
     * is its first step. Otherwise it is the selected station if one is set, else the first trip
     * node. It is null when none of these exists.
     */
    private MapPosition buildRouteOverlay() {
        final SubwayDatabase database = SubwayApplication.getInstance().getDatabase();
        MapPosition routePosition;

        // build route overlay
        overlayView.clearMarkers();

        final ArrayList<RouteResult> trip = database.trip;
        final RouteResponse legiblePathSteps = database.legiblePath;

        // legiblePath takes precedence: when it is present, neither trip nor selectedStation is
        // drawn.
        if(legiblePathSteps != null){
            routePosition = null;

            // currentLineId changes only on Line steps, and previousLineId is read from the step
            // before a Line step when that step has a lineId. For example, Line "4" then Line "6"
            // puts a change marker at the second step's fromStation, while Line "4" then Line "4"
            // puts a stop marker there.
            int currentLineId = -1;
            int previousLineId = -1;

            for (int i = 0; i < legiblePathSteps.steps.size(); i++) {
                final RouteStep pathStep = legiblePathSteps.steps.get(i);

                if (pathStep.type.contentEquals(RouteStepType.Line.name())) {
                    currentLineId = Integer.parseInt(pathStep.lineId);
                    if (i != 0){
                        if (legiblePathSteps.steps.get(i - 1).lineId != null) {
                            previousLineId = Integer.parseInt(legiblePathSteps.steps.get(i - 1).lineId);
                        }
                    }
                }

                // Each step is marked at its fromStation; only the last step also gets its
                // toStation.
                final int stationId = pathStep.fromStation;

                final int station = database.getStationX(stationId);
                final int station2 = database.getStationY(stationId);

                int x;
                int y;

                // At 120 dpi database coordinates are halved to fit the low-res map; for example,
                // 900,600 becomes 450,300 (integer division drops odd halves).
                if (densityDpi == 120){
                    x = station/2;
                    y = station2/2;
                } else {
                    x = station;
                    y = station2;
                }

                final MapPosition gridRef = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());

                if (i == 0){
                    overlayView.addMarker(gridRef.x, gridRef.y, 1); //start
                    routePosition = gridRef;
                } else {
                    if (currentLineId != previousLineId){
                        overlayView.addMarker(gridRef.x, gridRef.y, 2); //change line
                    } else {
                        overlayView.addMarker(gridRef.x, gridRef.y, 0); // stop
                    }
                }

                // Besides the marker added above, the last step gets another stop marker at
                // fromStation and the end marker at toStation. A one-step route therefore shows
                // start and stop at the same point plus the end marker.
                if (i == legiblePathSteps.steps.size() - 1){
                    overlayView.addMarker(gridRef.x, gridRef.y, 0); //stop

                    final int stationId2 = pathStep.toStation;

                    final int station3 = database.getStationX(stationId2);
                    final int station4 = database.getStationY(stationId2);

                    final MapPosition gridRef2;
                    final int x1;
                    final int y1;

                    if (densityDpi == 120) {
                        x1 = station3 / 2;
                        y1 = station4 / 2;
                    } else {
                        x1 = station3;
                        y1 = station4;
                    }
                    gridRef2 = new MapPosition(x1, y1, tileViews.get(primaryMapIndex).getZoom());

                    overlayView.addMarker(gridRef2.x, gridRef2.y, 3); // end
                }
            }
            overlayView.refresh();
        } else {

            if (trip != null){
                short currentLineId = -1;
                short previousLineId = -1;

                routePosition = null;

                // Each trip node maps through nodeStations to a station for coordinates and
                // through nodeLines to a line for the change test.
                for (int i = 0; i < trip.size(); i++) {

                    final short stationId = database.nodeStations[trip.get(i).node];
                    final int station = database.getStationX(stationId);
                    final int station2 = database.getStationY(stationId);

                    int x;
                    int y;

                    // Line ids are compared only from the second node on, between the node and the
                    // node before it.
                    if (i != 0){
                        currentLineId = (short) database.nodeLines[trip.get(i).node];
                        previousLineId = (short) database.nodeLines[trip.get(i - 1).node];
                    }

                    if (i == 0){

                        if (densityDpi == 120){
                            x = station/2;
                            y = station2/2;
                        } else {
                            x = station;
                            y = station2;
                        }


                        final MapPosition gridRef1 = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());

                        overlayView.addMarker(gridRef1.x, gridRef1.y, 1); //start
                        routePosition = gridRef1;
                    } else {
                        // A node whose line differs from the previous node gets a change marker.
                        // Otherwise the last node gets the end marker and other nodes get stop
                        // markers. A last node that changes line gets no end marker, and a
                        // one-node trip gets only the start marker.
                        if (currentLineId != previousLineId){

                            if (densityDpi == 120){
                                x = station/2;
                                y = station2/2;
                            } else {
                                x = station;
                                y = station2;
                            }

                            final MapPosition gridRef2 = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());
                            overlayView.addMarker(gridRef2.x, gridRef2.y, 2); //change line
                        } else {

                            if (i == trip.size() - 1){

                                if (densityDpi == 120){
                                    x = station/2;
                                    y = station2/2;
                                } else {
                                    x = station;
                                    y = station2;
                                }

                                final MapPosition gridRef3 = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());
                                overlayView.addMarker(gridRef3.x, gridRef3.y, 3); //end
                            }else {

                                if (densityDpi == 120){
                                    x = station/2;
                                    y = station2/2;
                                } else {
                                    x = station;
                                    y = station2;
                                }

                                final MapPosition gridRef4 = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());
                                overlayView.addMarker(gridRef4.x, gridRef4.y, 0); // stop
                            }
                        }
                    }
                }
                overlayView.refresh();
            } else {
                routePosition = null;
            }

            // A value of -1 means no station is selected. Otherwise the selected marker is drawn
            // and its position replaces the trip start as the returned centre.
            final int selectedStationId = database.selectedStation;

            if (selectedStationId != -1){
                final int station = database.getStationX(selectedStationId);
                final int station2 = database.getStationY(selectedStationId);

                final int x;
                final int y;

                if (densityDpi == 120){
                    x = station/2;
                    y = station2/2;
                } else {
                    x = station;
                    y = station2;
                }

                final MapPosition gridRef = new MapPosition(x, y, tileViews.get(primaryMapIndex).getZoom());
                overlayView.addMarker(gridRef.x, gridRef.y, 4); //selected
                routePosition = gridRef;

                overlayView.refresh();
            }

        }
        return routePosition;
    }

    private void loadMaps(){
        try {
            // One TileView is set up per map config. Any JSON error silently stops the loop and
            // keeps the maps added so far.
            final JSONArray maps = appConfig.getJSONArray("maps");

            for (int loop=0; loop < maps.length(); loop++){
                final JSONObject mapConfig = maps.getJSONObject(loop);

                final TileView mapView = (TileView) findViewById(IdRes.mapview);
                mapView.init(this, mapConfig);
                tileViews.add(mapView);

                // The primary map stores its mapId in AppController, receives the overlay and is
                // centred on the map.
                if (mapConfig.getBoolean("primaryMap")) {
                    primaryMapIndex = loop;
                    AppController.getInstance().mapId = mapConfig.getString("mapId");

                    // set default zoom position
                    final JSONObject info = getMapConfig(mapView);
                    // The map starts at zoom "zoomLevels" and is centred by halving the map size
                    // at that zoom. For example, zoomLevels 3 gives ratio 4, and a 4000×3000 map
                    // is centred at 500,375, the middle of the 1000×750 that getMapSize returns.
                    final int startZoom = mapConfig.getInt("zoomLevels");
                    final int ratio = (int) Math.pow(2, startZoom - 1);

                    mapView.setCentre(new MapPosition(info.getInt("mapWidth")/(2*ratio), info.getInt("mapHeight")/(2*ratio), startZoom));
                    mapView.setOverlay(overlayView);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final TileSize getTileSize(TileView view) {
        // Reads the tile size from the density-specific config; if that fails, a no-argument
        // TileSize is returned.
        TileSize tileSize;
        try {
            final JSONObject info = getMapConfig(view);
            tileSize = new TileSize(info.getInt("tileWidth"), info.getInt("tileHeight"));
        } catch (Exception ex) {
            tileSize = new TileSize();
        }
        return tileSize;
    }

    @Override
    public final Bitmap[] loadTiles(TileView view, MapRect rect, int zoom, MapPosition panAmount, TileSize tileSize) {
        ArrayList<Bitmap> tiles = null;

        JSONObject info;
        try {
            info = getMapConfig(view);
            // Both per-call buffers are emptied first; tileCache still holds the previous call's
            // bitmaps so they can be reused below.
            tileCacheNext.clear();
            loadedBitmaps.clear();

            String tileNamePrefix;
            TileSize tileSizeInternal;
            int mapTileCountWidth;
            int mapTileCountHeight;
            int prefixPadding;
            int startTileX;
            int endTileX;
            int startTileY;
            int endTileY;
            double viewPointOffsetX;
            double viewPointOffsetY;

            // Get tile name prefix
            tileNamePrefix = info.getString("tileNamePrefix");

            // Get tile size
            tileSizeInternal = new TileSize(info.getInt("tileWidth"), info.getInt("tileHeight"));

            // Get zoom ratio
            int ratio = (int) Math.pow(2, zoom - 1);

            // Calculate start and end tile x,y
            startTileX = (int) Math.floor((double) rect.origin.x / tileSizeInternal.width);
            // Example with 256-pixel tiles and a rect at x 300, width 480: startTileX =
            // floor(300/256) = 1 and endTileX = ceil(780/256) = 4.
            endTileX = (int) Math.ceil((double) (rect.origin.x + rect.size.width) / tileSizeInternal.width);
            startTileY = (int) Math.floor((double) rect.origin.y / tileSizeInternal.height);
            endTileY = (int) Math.ceil((double) (rect.origin.y + rect.size.height) / tileSizeInternal.height);

            // Get number of tiles across
            mapTileCountWidth = (int) Math.floor(info.getInt("mapWidth") / (tileSizeInternal.width * ratio)) + 1;
            mapTileCountHeight = (int) Math.floor(info.getInt("mapHeight") / (tileSizeInternal.height * ratio)) + 1;

            // add one additional tile around edges of view
            if (startTileX > 0) {
                startTileX--;
            }
            if (startTileY > 0) {
                startTileY--;
            }
            if (endTileX < mapTileCountWidth) {
                endTileX++;
            }
            if (endTileY < mapTileCountHeight) {
                endTileY++;
            }
            if (startTileX < 0){
                startTileX = 0;
            }
            if (startTileY < 0){
                startTileY = 0;
            }

            // set the tile span
            tileSize.height = endTileY - startTileY + 1;
            tileSize.width = endTileX - startTileX + 1;

            // Calculate view pan offset
            viewPointOffsetX = ((double) rect.origin.x / tileSizeInternal.width - startTileX) * tileSizeInternal.width;
            viewPointOffsetY = ((double) rect.origin.y / tileSizeInternal.height - startTileY) * tileSizeInternal.height;
            panAmount.x = (int) viewPointOffsetX;
            panAmount.y = (int) viewPointOffsetY;

            prefixPadding = 500;

            // read tiles
            for (int y = startTileY; y <= endTileY; y++) {
                for (int x = startTileX; x <= endTileX; x++) {
                    // work out tile name/number to load
                    String filename = String.format("%s_%d_%03d.png", tileNamePrefix, prefixPadding / ratio, y * mapTileCountWidth + x);
                    // Tiles are added row by row, so index (y − startTileY) × span width + (x −
                    // startTileX) in the returned array is tile x,y; a null bitmap is still added
                    // and keeps its place.
                    Bitmap bitmap = tileCache.get(filename);
                    if (bitmap == null) {
                        bitmap = Styles.loadBitmap(filename);
                    }
                    // store
                    tileCacheNext.put(filename, bitmap);
                    loadedBitmaps.add(bitmap);
                }
            }

            // recycle unused bitmaps
            for (Bitmap bitmap : tileCache.values()) {
                if (!tileCacheNext.containsValue(bitmap)) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }

            // put the current bitmap references into cache
            tileCache.clear();
            tileCache = (TileCache) tileCacheNext.clone();
            tiles = loadedBitmaps;
        } catch (Exception ex) {
        }

        // Any exception above yields an empty array instead of null.
        return tiles == null ? new Bitmap[0] : tiles.toArray(new Bitmap[tiles.size()]);
    }

    @Override
    public final boolean canZoomOut(int zoom) {
        // Zoom 1 is the lowest level, with ratio 1 and full map coordinates.
        return zoom > 1;
    }

    @Override
    public final boolean canZoomIn(TileView view, int zoom) {
        try {
            // Reads the top-level "zoomLevels", not the density-specific config; a missing value
            // allows no zoom-in.
            return zoom < view.getConfig().getInt("zoomLevels");
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public final MapPosition zoomIn(TileView view, MapPosition position) {
        // Returns a changed copy and leaves the input untouched. One step doubles the ratio, so
        // coordinates halve and still name the same map point; for example, zoom 2 at x 800
        // becomes zoom 3 at x 400. At the limit the copy is returned unchanged.
        MapPosition returnPosition = new MapPosition();

        returnPosition.set(position);
        if (canZoomIn(view, returnPosition.zoom)) {
            returnPosition.zoom = returnPosition.zoom + 1;
            returnPosition.x = position.x / 2;
            returnPosition.y = position.y / 2;
        }
        return returnPosition;
    }

    @Override
    public final MapPosition zoomOut(MapPosition position) {
        // The reverse of zoomIn: zoom 3 at x 400 becomes zoom 2 at x 800, and zoom 1 is returned
        // unchanged.
        MapPosition returnPosition = new MapPosition();

        returnPosition.set(position);
        if (canZoomOut(returnPosition.zoom)) {
            returnPosition.zoom = returnPosition.zoom - 1;
            returnPosition.x = position.x * 2;
            returnPosition.y = position.y * 2;
        }
        return returnPosition;
    }

    @Override
    public final MapRect getMapSize(TileView view, int zoom) {
        MapRect mapRect;
        try {
            final JSONObject info = getMapConfig(view);
            // Map size at a zoom is the full size divided by 2^(zoom−1); for example, 4000×3000 at
            // zoom 3 gives 1000×750. On error it is 0×0.
            final int ratio = (int) Math.pow(2, zoom - 1);
            mapRect = new MapRect(info.getInt("mapWidth")/ratio, info.getInt("mapHeight")/ratio);
        } catch (Exception ex) {
            mapRect = new MapRect(0, 0);
        }
        return mapRect;
    }

    @Override
    public final void onMapTouched(int gridRefX, int gridRefY, final int zoom) {
        // check for pin
        int tappedStationId = -1;
        float tappedStationDistance = Float.MAX_VALUE;
        final int ratio = (int) Math.pow(2, zoom - 1);

        final int x;
        final int y;

        // This undoes the halving in buildRouteOverlay and then the zoom ratio. For example, a tap
        // at 100,50 on zoom 2 at 120 dpi becomes 200,100 and then 400,200.
        if (densityDpi == 120){
            x = gridRefX*2;
            y = gridRefY*2;
        } else {
            x = gridRefX;
            y = gridRefY;
        }

        final int adjustedGridRefX = x * ratio;
        final int adjustedGridRefY = y * ratio;

        final SubwayDatabase appData = SubwayApplication.getInstance().getDatabase();
        final int stationCount = appData.getStationCount();
        // A linear scan over every station; the strict less-than keeps the lower index on ties.
        for (int loop = 0; loop < stationCount; loop++) {
            final float distance = Math.abs((float) adjustedGridRefX - appData.getStationX(loop)) + Math.abs((float) adjustedGridRefY - appData.getStationY(loop));
            if (distance < tappedStationDistance) {
                tappedStationDistance = distance;
                tappedStationId = loop;
            }
        }

        // With no stations the distance stays Float.MAX_VALUE, so the result is -1 before
        // getStation is reached. A hidden nearest station is rejected, with no fallback to the
        // next nearest.
        if (tappedStationDistance > touchDistance) {
            tappedStationId = -1;
        } else {
            if (!appData.getStation(tappedStationId).visible) {
                tappedStationId = -1;
            }
        }

        if (tappedStationId != -1){
            try {
                AppController.getInstance();
                // The station is only stored as selected after launchActivity returns without
                // throwing.
                AppController.launchActivity(this, appConfig.getString("onMapTouchedActivity"), tappedStationId);
                SubwayApplication.getInstance().getDatabase().selectedStation = tappedStationId;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (tweetPopup != null) {
            if (tweetPopup.isShowing()){
                tweetPopup.dismiss();
            }
        }
    }

    /**
     * Chooses "lowRes" at 120 dpi and "highRes" otherwise; a missing sub-object throws
     * JSONException, which every caller catches.
     */
    private JSONObject getMapConfig(TileView view) throws JSONException {
        return ((densityDpi == 120) ? view.getConfig().getJSONObject("lowRes") : view.getConfig().getJSONObject("highRes"));
    }

    @Override
    public final void onStationsChanged(ArrayList<Station> stations) {
        // Only the first station is used, and an empty list is ignored. A station whose id equals
        // lastNotifiedId is skipped, so the same change is announced once. When handler is null
        // (tweets off or not started yet), nothing is posted but the id is still recorded.
        if (stations.size() > 0){
            selectedLine = stations.get(0);
            if (!selectedLine.id.contentEquals(AppController.getInstance().lastNotifiedId)){
                if (handler != null){
                    handler.postDelayed(stationChangeTask, 2000);
                }
                AppController.getInstance().lastNotifiedId = selectedLine.id;
            }
        }
    }

    /**
     * Required by MapEventListener; idle events need no action here.
     */
    @Override
    public final void onMapIdle(){}
}
