package uk.co.teldera.isubway.model.routeplanner;

import uk.co.teldera.isubway.model.route.RouteSegmentList;

/**
 * Plain data holder for one leg; fields are public and unvalidated.
 */
public class RouteLeg {

    public RouteSegmentList fromStop;
    public RouteSegmentList toStop;
    public int minutes;
    public int stops;
    public int cost;
    public String lineName;
    public String label;
    public String mode;
    public String colour;
    public String textColour;
    public String destination;
}
