/*
 * Plain mutable data holder for one leg of a planned route. It carries the two RouteSegmentList
 * end points, segment type and line id, a cost, and display strings for the line name, label,
 * image assets, description and duration.
 */
package uk.co.teldera.isubway.model.routeplanner;

import uk.co.teldera.isubway.model.route.RouteSegmentList;

public class RouteLeg {

    public RouteSegmentList fromStop;
    public RouteSegmentList toStop;
    public int segmentType;
    public int lineId;
    public int cost;
    public String lineName;
    public String label;
    public String segmentImageAsset;
    public String lineIconAsset;
    public String description;
    public String duration;
}
