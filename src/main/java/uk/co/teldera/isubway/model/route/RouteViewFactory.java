/*
 * Contract for turning station path nodes and route legs into lists of route segments, and a
 * segment list into an Android view, with compact and enabled switches.
 */
package uk.co.teldera.isubway.model.route;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;

public interface RouteViewFactory {
    View createView(Context context, RouteSegmentList route);

    ArrayList<RouteSegmentList> buildRoutes(ArrayList<StationData> pathNodes, ArrayList<RouteLeg> legs);

    void setCompact(boolean compact);

    void setEnabled(boolean enabled);
}
