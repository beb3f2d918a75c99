/*
 * Draws the station links of one map level onto the overlay canvas. attach builds StationLinkView
 * objects once from that level's route graph, setTransform supplies the pivot, offset and zoom,
 * and draw positions and scales each link for those values. There is no animation: onTick does
 * nothing and never reschedules.
 */
package uk.co.teldera.isubway.ui.map.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Set;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.MapPointState;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.StationLinkView;
import uk.co.teldera.isubway.ui.map.TilePoint;
import uk.co.teldera.isubway.utils.Utils;

/**
 * A class for rendering a series of lines to the given Canvas.
 */
public class StationOverlay extends AnimatedOverlay {

    private ArrayList<StationLinkView> stations;
    private TilePoint pivot;
    private TilePoint offset;
    private float zoom;
    /**
     * Selects the graph loaded in attach and the map used for resolution scaling. Set it before
     * attach, because the stations load only once.
     */
    private int level;
    private boolean loaded = false;

    public StationOverlay() {

        this.loaded = false;
        this.level = 0;

    }

    @Override
    protected void onTick() {
    }

    @Override
    public void draw(Canvas canvas) {
        drawStations(canvas);
    }

    public void reset() {
    }

    public void release() {
    }

    @Override
    public void attach(MapOverlayView layerView) {
        super.attach(layerView);
        loadStations();
    }

    public void setTransform(TilePoint pivot, float zoom, TilePoint offset) {
        this.pivot = pivot;
        this.zoom = zoom;
        this.offset = offset;

    }

    private synchronized void drawStations(Canvas canvas) {

        float lastTranslateX = 0;
        float lastTranslateY = 0;
        float translateX;
        float translateY;

        // Drawing needs attach first, since stations is null until then, and a setTransform that
        // supplies both pivot and offset.
        for (StationLinkView station : stations) {
            if (pivot == null && offset == null) {
                continue;
            }
            // Example: x 200 on a low-res map becomes 100; with pivot 40, offset 10 and zoom 2,
            // the link lands at (100 - 50) * 2 = 100.
            translateX = (adjustForResolution(station.getXPos()) - (pivot.xPos + offset.xPos)) * zoom;
            translateY = (adjustForResolution(station.getYPos()) - (pivot.yPos + offset.yPos)) * zoom;

            // The canvas keeps the previous translation, so only move by the difference.
            canvas.translate(translateX - lastTranslateX, translateY - lastTranslateY);

            station.setZoomScale(zoom);

            // Zero-size layout at the link's position; View.draw then runs its onDraw relative to
            // the canvas already translated there.
            station.layout((int) translateX,(int) translateY,(int) translateX,(int) translateY);
            station.draw(canvas);

            lastTranslateX = translateX;
            lastTranslateY = translateY;
        }
    }


    /**
     * Converts a raw graph coordinate to the current tile resolution: half for low res, 1.5 times
     * for extra high and double for extra-extra high. Integer division truncates, so 101 at extra
     * high gives 151.
     */
    private int adjustForResolution(int value) {
        Utils.TileResolution res = Utils.getTileResolution(SubwayApplication.getInstance().getResources(), ConfigManager.getInstance().getMap(level));


        int fReturn = value;
        if (res == Utils.TileResolution.LOW_RES) {

            fReturn = value/2;
        }
        else if (res == Utils.TileResolution.XHIGH_RES) {

            fReturn = value*3;
            fReturn = fReturn/2;
        }
        else if (res == Utils.TileResolution.XXHIGH_RES) {

            fReturn = value*2;
        }
        return fReturn;
    }

    public void setLevel(int nLevel) {
        level = nLevel;
    }

    private void loadStations() {

        // Loads only once, so later attaches reuse the list even if the level has changed.
        if (stations == null) {

            stations = new ArrayList<StationLinkView>();

            RouteGraph graph = DataManager.getGraph(level);
            ArrayList<MapPointState> routePaths = graph.getRoutePaths();
            Set<Integer> stationIds = graph.getStationIds();

            for (MapPointState routePath : routePaths) {

                if (routePath != null && routePath.getStartMarker() != null && routePath.getEndMarker() != null) {

                    // Keeps a path only when the graph's station ids contain both its getX and its
                    // getY values.
                    if (stationIds.contains(routePath.getX()) && stationIds.contains(routePath.getY())) {

                        stations.add(new StationLinkView(SubwayApplication.getAppContext(), routePath));

                    }
                }
            }
        }
    }
}
