/*
 * Plain data holder for one departure: its "HH:mm" time string, destination, platform, and a
 * highlighted flag that defaults to false. Timetable's sorting reads the time from these entries.
 */
package uk.co.teldera.isubway.model;

public class TimetableEntry {
    private String time;
    private String destination;
    private String platform;
    private boolean highlighted = false;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
