/*
 * Implements RouteViewFactory without behaviour: createView and buildRoutes return null, and
 * setCompact and setEnabled ignore their arguments, so callers must handle null views and null
 * route lists from it.
 */
package uk.co.teldera.isubway.model.route;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;

public class DefaultRouteViewFactory implements RouteViewFactory {
    @Override
    public View createView(Context context, RouteSegmentList route) {
        return null;
    }

    @Override
    public ArrayList<RouteSegmentList> buildRoutes(ArrayList<StationData> pathNodes, ArrayList<RouteLeg> legs) {
        return null;
    }

    @Override
    public void setCompact(boolean compact) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }
}
