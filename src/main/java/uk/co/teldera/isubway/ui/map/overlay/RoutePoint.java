/*
 * A route stop: a tile entry that also carries its map location and station id.
 */
package uk.co.teldera.isubway.ui.map.overlay;

import uk.co.teldera.isubway.ui.map.TileInfo;
import uk.co.teldera.isubway.ui.map.TilePoint;

public class RoutePoint extends TileInfo {

    /**
     * The location of the point.
     */
    public TilePoint location;

    public int stationId;

}
