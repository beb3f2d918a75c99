/*
 * Holds one segment of a route: integer attributes such as line, stop, platform, status and
 * duration in minutes, plus an ordered list of named stops that callers append to with addStop.
 */
package uk.co.teldera.isubway.model.route;

import java.util.ArrayList;

/**
 * A route segment with its list of stops.
 */
public class RouteSegment {

    /**
     * All six start at 0 until their setters are called.
     */
    private int duration, status, lineId, stopId, platform, type;

    private ArrayList<RouteStop> stops = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int t) {
        this.type = t;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int mins) {
        this.duration = mins;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int id) {
        this.lineId = id;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int id) {
        this.stopId = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void addStop(RouteStop stop) {
        stops.add(stop);
    }

    /**
     * Returns the live list, so changes a caller makes to it change this segment.
     */
    public ArrayList<RouteStop> getStops() {
        return stops;
    }

    /**
     * Two segments match when type, duration, status and lineId agree; stopId, platform and the
     * stops are not compared, and otherwise it falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RouteSegment)) return false;
        RouteSegment otherSeg = (RouteSegment) obj;
        return ((otherSeg.type == type && otherSeg.duration == duration && otherSeg.status == status && otherSeg.lineId == lineId) || super.equals(obj));
    }

    /**
     * Matches by name ignoring case; a stored stop with a null name throws NullPointerException.
     */
    public boolean containsStop(RouteStop stop) {
        for (RouteStop s : stops) {
            if (s.name.equalsIgnoreCase(stop.name))
                return true;
        }
        return false;
    }
}
