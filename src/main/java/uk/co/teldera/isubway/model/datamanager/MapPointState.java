/*
 * Mutable holder for a map view's position: zoom, heading, x and y, plus optional start and end
 * route markers. Setters store values as given without range checks, so callers own their
 * validity; numbers start at zero and markers at null until set.
 */
package uk.co.teldera.isubway.model.datamanager;

import uk.co.teldera.isubway.ui.map.TilePoint;

public class MapPointState {

    private int zoom;
    private short heading;
    private int x;
    private int y;
    /**
     * Either marker may still be null when read, so readers must handle a missing start or end.
     */
    private TilePoint startMarker;
    private TilePoint endMarker;

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public short getHeading() {
        return heading;
    }

    public void setHeading(short heading) {
        this.heading = heading;
    }

    public TilePoint getStartMarker() {
        return startMarker;
    }

    public void setStartMarker(TilePoint startMarker) {
        this.startMarker = startMarker;
    }

    public TilePoint getEndMarker() {
        return endMarker;
    }

    public void setEndMarker(TilePoint endMarker) {
        this.endMarker = endMarker;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

}
