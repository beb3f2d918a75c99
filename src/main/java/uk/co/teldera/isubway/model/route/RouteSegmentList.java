/*
 * Ordered list of route segments, with helpers for the two ends and for spotting any segment whose
 * status is -2.
 */
package uk.co.teldera.isubway.model.route;

import java.util.ArrayList;

public class RouteSegmentList {

    public ArrayList<RouteSegment> segments = new ArrayList<>();

    public int size() {
        return segments.size();
    }

    public void add(RouteSegment segment) {
        segments.add(segment);
    }

    /**
     * first and last throw IndexOutOfBoundsException on an empty list.
     */
    public RouteSegment first() {
        return segments.get(0);
    }

    public RouteSegment last() {
        return segments.get(segments.size() - 1);
    }

    public boolean hasDisruption() {
        for (RouteSegment segment : segments) {
            if (segment.getStatus() == -2) {
                return true;
            }
        }
        return false;
    }
}
