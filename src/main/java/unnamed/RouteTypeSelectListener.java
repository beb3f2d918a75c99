package unnamed;

import android.content.DialogInterface;

import uk.co.teldera.isubway.ui.RoutePlannerActivity;
import uk.co.teldera.newyorksub.R;

/**
 * The route type picked in the planner's dialog: the first is the fastest route, the second the
 * one with fewest changes.
 */
public class RouteTypeSelectListener implements DialogInterface.OnClickListener {
	private final RoutePlannerActivity activity;

	public RouteTypeSelectListener(final RoutePlannerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		RoutePlannerActivity.setRouteType(activity, which);
		RoutePlannerActivity.getRouteTypeView(activity).setText(activity.getResources().getStringArray(R.array.route_types)[which]);
	}
}
