/*
 * Handles taps on the route result list by looking up the tapped RouteItem by position. For a
 * start, change or stop row, it resets the activity's SubwayDatabase and sets its current station
 * to the row's code. It then opens the screen named by the app config key
 * onStationSelectedActivity, passing that code.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import uk.co.teldera.isubway.ui.RoutePlannerResultActivity;

/**
 * Opens the station of a start, change or stop row of the route result.
 */
public class RouteItemClickListener implements AdapterView.OnItemClickListener {
	private final RoutePlannerResultActivity activity;

	public RouteItemClickListener(final RoutePlannerResultActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final RouteItem item = (RouteItem) RoutePlannerResultActivity.getResultItems(activity).get(position);
		// Walking rows and line header rows (types 3 and 4) ignore the tap.
		if (item.type == 0 || item.type == 1 || item.type == 2) {
			final SubwayDatabase database = RoutePlannerResultActivity.getSubwayData(activity);
			database.reset();
			database.currentStation = item.code;
			// If the config key or the launch fails, the exception is only printed, and the
			// database keeps the station just set.
			try {
				AppController.openActivity(activity, activity.appConfig.getString("onStationSelectedActivity"), item.code);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
