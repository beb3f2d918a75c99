/*
 * Holds one service's arrival data. setEta and setEtd turn clock-time strings into seconds from a
 * given current time, and setLine and setPlatform cut raw strings down to their key part.
 */
package uk.co.teldera.isubway.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Arrival implements Serializable {

    /**
     * Seconds until arrival, or -2 when the source gave no time; it is also 0 when either time
     * fails to parse.
     */
    private int eta;
    private int etd;
    private boolean isScheduled;
    private String departingToStop;
    private String line;
    private String platform;
    private String status;
    private String currentLocation;
    private String nextStop;

    public int getEta() {
        return eta;
    }

    public int getEtd() {
        return etd;
    }

    public String getDepartingToStop() {
        return departingToStop;
    }

    public String getLine() {
        return line;
    }

    public String getPlatform() {
        return platform;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    /**
     * Both strings use HH:mm:ss; a null or empty eta stores -2 as the marker for no time.
     */
    public void setEta(String eta, String currentTime) {
        if (eta == null || eta.equals("")) {
            this.eta = -2;
        } else {
            this.eta = secondsBetween(eta, currentTime);
        }
    }

    public void setEtd(String etd, String currentTime) {
        if (etd == null || etd.equals("")) {
            this.etd = -2;
        } else {
            this.etd = secondsBetween(etd, currentTime);
        }
    }

    private int secondsBetween(String time, String currentTime) {
        int seconds = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            Date currentDate;

            currentDate = sdf.parse(currentTime);
            long currentSeconds = currentDate.getTime() / 1000;

            Date timeDate;

            timeDate = sdf.parse(time);
            long timeSeconds = timeDate.getTime() / 1000;

            // Only the time of day is given, so a time more than 12 hours before the current
            // time is taken to be after midnight.
            return (int) (timeSeconds - currentSeconds < -43200 ? timeSeconds - currentSeconds + 86400 : timeSeconds - currentSeconds);
        } catch (Exception ex) {
            // Any parse failure ends here and returns 0, which is indistinguishable from a time
            // equal to now.
            ex.printStackTrace();
        }

        return seconds;
    }

    public void setDepartingToStop(String departingToStop) {
        this.departingToStop = departingToStop;
    }

    public void setNextStop(String nextStop) {
        this.nextStop = nextStop;
    }

    public void setLine(String lineString) {
        // Keeps the text before the first colon, so "Central:1" gives "Central"; with no colon, or
        // a colon at the start, the line is empty.
        int l = lineString.indexOf(":");
        if (l > 0) {
            line = lineString.substring(0, l);
        } else {
            line = "";
        }
    }

    public void setPlatform(String platform) {
        // Keeps the first token split on whitespace, so "2 (westbound)" gives "2"; leading
        // whitespace yields an empty string, and a null platform throws.
        this.platform = platform.split("\\s+")[0];
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }
}
