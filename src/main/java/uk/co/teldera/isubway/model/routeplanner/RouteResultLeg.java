/*
 * Holds one leg of a journey result and builds its one-line label. getDisplayText picks the
 * wording by whether the leg is a subway leg and, if not, by its mode, mostly from string
 * resources; setMinutes keeps the minutes and the bracketed duration label in step.
 */
package uk.co.teldera.isubway.model.routeplanner;

import java.util.Date;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.newyorksub.R;

public class RouteResultLeg {
    public enum JourneyPlannerResultLegMode {
        Subway, Walking, Rail, Bicycle, Bus, Tram, Trolley, Car, Wait
    }
    
    public String towards;
    public boolean disrupted;
    public Line line;
    public JourneyPlannerResultLegMode mode;
    public String busNumber;
    public boolean isTube;
    public Date departureTime;
    public Date arrivalTime;
    public String description;
    public String summary;
    public String platform;
    public String nextStop;
    public String status;
    public String notes;
    public String stationCode;
    public SearchableLocation fromLocation;
    public SearchableLocation toLocation;
    public String shortName, lineName, serviceCode, geometry;
    public String lineBackgroundColor, lineContentColor, serviceBackgroundColor, serviceContentColor;
    public boolean suppressInSummary, offline;
        
    private int minutes;
    private String durationLabel;
    
    public String getDisplayText() {
        StringBuilder textBuilder = new StringBuilder();
        // Subway legs show only the line name and the towards text, with no duration; with no line
        // the text is empty.
        if (isTube) {
            if (line != null) {
                textBuilder.append(line.name);
                if (towards != null) {
                    // The literal comparison is always false, so towards is appended after a
                    // single space.
                    if ("newyork".equalsIgnoreCase("berlin")) {
                        textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_towards, "", towards));
                    } else {
                        textBuilder.append(" ").append(towards);
                    }
                }                
            }
        } else {
            // Wait legs show only the formatted minutes, without the duration label.
            if (mode == JourneyPlannerResultLegMode.Wait) {
                textBuilder.append(SubwayApplication.getAppContext().getString(R.string.map_route_wait, "" + minutes));
            } else {
                if (mode == JourneyPlannerResultLegMode.Bicycle) {
                    textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_bicycle));                    
                } else if (mode == JourneyPlannerResultLegMode.Car) {
                    textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_drive));
                } else if (mode == JourneyPlannerResultLegMode.Walking) {
                    textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_walk));
                } else if (mode == JourneyPlannerResultLegMode.Tram) {
                    // Always false here, so trams use the tram string.
                    if ("newyork".equalsIgnoreCase("tubemap")) {
                        textBuilder.append(line.name);
                    } else {
                        textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_tram));
                    }
                } else if (mode == JourneyPlannerResultLegMode.Bus) {
                    // The bus label is built from busNumber and then placed in the towards string;
                    // a null towards is formatted as the text null.
                    String busLabel = SubwayApplication.getAppContext().getString(R.string.route_result_bus, busNumber);
                    textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_towards, busLabel, towards));
                } else if (mode == JourneyPlannerResultLegMode.Rail) {
                    textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_train));
                } else {
                    // Remaining modes add text only when towards is set, and then need line to be
                    // non-null or line.name throws NullPointerException.
                    if (towards != null) {
                        if ("newyork".equalsIgnoreCase("tubemap")) {
                            textBuilder.append(line.name);
                        } else {
                            textBuilder.append(SubwayApplication.getAppContext().getString(R.string.route_result_towards, line.name, towards));
                        }
                    }                    
                }                
                // Every non-wait, non-subway leg ends with the duration label, after a space even
                // when nothing came before it; before setMinutes is called the label is null and
                // appends as the text null.
                textBuilder.append(" ").append(getDurationLabel());
            }            
        }
        return textBuilder.toString();
    }

    /**
     * Sets both values together: 7 gives minutes 7 and the label (7 min).
     */
    public void setMinutes(int m) {
        minutes = m;
        durationLabel = "(" + minutes + " min)";
    }

    public int getMinutes() {
        return minutes;
    }
    
    public String getDurationLabel() {
        return durationLabel;
    }
}
