// Stand-in for Maps API v1's MapController (com.google.android.maps, not served): keeps the centre
// and zoom level (1..21) of its MapView; there are no map tiles.
package com.google.android.maps;

public class MapController {
    private GeoPoint center;
    private int zoom = 1;

    MapController() {
    }

    public void setCenter(GeoPoint point) {
        center = point;
    }

    public int setZoom(int zoomLevel) {
        zoom = Math.max(1, Math.min(21, zoomLevel));
        return zoom;
    }
}
