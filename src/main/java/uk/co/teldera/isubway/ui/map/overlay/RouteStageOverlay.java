/*
 * Steps through a planned route one stop at a time, pulsing the current stop on the map. The
 * parent's pulse and tint follow the RoutePoint at index, so nextStage and previousStage move the
 * highlight, and the stage labels built from a RouteResult are read with the same index. attach
 * must run before addPoint or any tick or draw, because it creates the point list.
 */
package uk.co.teldera.isubway.ui.map.overlay;

import android.content.Context;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg.JourneyPlannerResultLegMode;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileInfo;
import uk.co.teldera.isubway.ui.map.TilePoint;
import uk.co.teldera.newyorksub.R;

public class RouteStageOverlay extends PulseHighlight {

    private ArrayList<RoutePoint> routePoints;
    private ArrayList<String> stageLabels;
    private int index = 0;

    public void attach(MapOverlayView layerView) {
        super.attach(layerView);
        routePoints = new ArrayList<RoutePoint>();
    }

    /**
     * Replaces the parent's marker, so the pulse advances the padding stored on the current
     * RoutePoint itself; null when index is past the list, for example while it is empty.
     */
    public TileInfo getMarker() {
        return routePoints.size() > index ? routePoints.get(index) : null;
    }

    public void nextStage() {
        // Wraps past the last stop: with three points, index 2 goes back to 0.
        index++;
        if (index >= routePoints.size()) {
            index = 0;
        }
        overlayView.invalidate();
    }

    public void previousStage() {
        // Unlike nextStage, this clamps at 0 instead of wrapping.
        if (--index < 0) {
            index = 0;
        }
        overlayView.invalidate();
    }

    @Override
    public void reset() {
        super.reset();
        // The null checks cover a reset before attach or before labels are built.
        if (routePoints != null)
            routePoints.clear();

        if (stageLabels != null)
            stageLabels.clear();

        index = 0;
    }

    @Override
    protected int getColorResource() {
        // Stages 1, 2 and 3 pick the start, middle and end colours, and any other value uses the
        // start colour. A point must exist at index, which draw ensures by testing the marker
        // first.
        switch (routePoints.get(index).stage) {
            case 1:
                return R.color.selected_station_start;
            case 2:
                return R.color.selected_station_middle;
            case 3:
                return R.color.selected_station_end;
            default: {
                return R.color.selected_station_start;
            }
        }
    }
    public ArrayList<RoutePoint> getRoutePoints(){return routePoints;}
    public boolean isFirst() {
        return index == 0;
    }

    public boolean isLast() {
        // With no points this is false while isFirst is true.
        return index == routePoints.size() - 1;
    }

    public TilePoint getPosition() {
        return routePoints.get(index).location;
    }

    public String getStageLabel() {
        // Needs buildStageLabels to have run.
        return stageLabels.get(index);
    }

    public int getIndex() {
        return index;
    }

    public void addPoint(RoutePoint routePoint) {
        routePoints.add(routePoint);
    }

    public void buildStageLabels(Context context, RouteResult result) {
        ArrayList<String> stageDescriptions = new ArrayList<String>();

        // One label per leg plus one for the end of the route.
        for (int index = 0; index <= result.getLegs().size(); index++) {
            // The loop variable shadows the index field, which stays unchanged.
            stageDescriptions.add(stageText(context, index, result));
        }

        stageLabels = stageDescriptions;
    }

    public static String stageText(Context context, int stage, RouteResult result) {
        String stageText = "";
        String routeText = "";
        int format;

        // The extra last stage describes arrival at the final leg's destination. At least one leg
        // is needed, since with none stage 0 lands here and get(-1) throws.
        if (stage == result.getLegs().size()) {
            RouteResultLeg thisLeg = result.getLegs().get(stage-1);

            stageText = thisLeg.toLocation.getTitle();

            // Walking, car and bicycle arrivals use their own end wording.
            if (thisLeg.mode == JourneyPlannerResultLegMode.Walking || thisLeg.mode == JourneyPlannerResultLegMode.Car || thisLeg.mode == JourneyPlannerResultLegMode.Bicycle) {
                format = R.string.map_route_end_at_walk;
            }
            else {
                format = R.string.map_route_end_at;
            }
        }

        else {
            format = stage == 0 ? R.string.map_route_start_at : R.string.map_route_change_at;

            RouteResultLeg thisLeg = result.getLegs().get(stage);

            if (thisLeg != null) {
                String legType = "";
                // legType names the vehicle for the take-towards text: fixed words for walking and
                // rail, otherwise the line name, otherwise empty.
                if (thisLeg.mode == JourneyPlannerResultLegMode.Walking)
                    legType = "Walking";
                else if (thisLeg.mode == JourneyPlannerResultLegMode.Rail)
                    legType = "Train";
                else if (thisLeg.line != null)
                    legType = thisLeg.line.name;

                // Holds whenever get(stage) above succeeded, because stage differs from the leg
                // count in this branch.
                if (stage < result.getLegs().size()) {
                    if (thisLeg.mode == JourneyPlannerResultLegMode.Walking) {
                        routeText = context.getString(R.string.map_route_walk_towards, thisLeg.toLocation.getTitle());
                    } else if (thisLeg.mode == JourneyPlannerResultLegMode.Bicycle) {
                        routeText = context.getString(R.string.map_route_cycle_towards, thisLeg.toLocation.getTitle());
                    } else if (thisLeg.mode == JourneyPlannerResultLegMode.Car) {
                        routeText = context.getString(R.string.map_route_drive_towards, thisLeg.toLocation.getTitle());
                    } else if (thisLeg.towards != null && !thisLeg.towards.equals("")) {
                        // A non-empty towards value is used in preference to the leg's destination
                        // title.
                        routeText = context.getString(R.string.map_route_take_towards, legType, thisLeg.towards);
                    } else if (thisLeg.toLocation != null) {
                        routeText = context.getString(R.string.map_route_take_towards, legType, thisLeg.toLocation.getTitle());

                    }
                }
                if (thisLeg != null) {
                        try {
                            // Any exception here, such as a missing from location, is printed and
                            // leaves stageText empty.
                            stageText = thisLeg.fromLocation.getTitle();
                        }
                        catch (Exception E) {
                            E.printStackTrace();
                        }
                }
            }
        }
        // Example: with 3 legs, stage 1 reads as stage 2 of 4, with the change-at wording for leg
        // 1's start followed by its towards text.
        return context.getString(
            R.string.map_route_stage_number,
            stage + 1,
            result.getLegs().size() + 1
        ) + " " + context.getString(format, stageText) + " "+routeText;
    }
}
