package unnamed;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.RoutePlannerActivity;

/**
 * Asks the route server configured for the planner ("endPoint") for the route between the two
 * chosen stations, by their station codes.
 */
public class RouteCalcRunnable implements Runnable {
	private final RoutePlannerActivity activity;

	public RouteCalcRunnable(final RoutePlannerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final SubwayDatabase database = SubwayApplication.getInstance().getDatabase();
		try {
			final String url = activity.appConfig.getString("endPoint")
					+ "?from=" + database.getStationCode(RoutePlannerActivity.getFromStationId(activity))
					+ "&to=" + database.getStationCode(RoutePlannerActivity.getToStationId(activity));
			RoutePlannerActivity.getRouteTask(activity).request(url, false);
		} catch (final Exception e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onComplete(null);
					activity.onError(e);
				}
			});
		}
	}
}
