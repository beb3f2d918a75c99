package unnamed;

import android.widget.CompoundButton;

import uk.co.teldera.isubway.ui.RoutePlannerActivity;

/**
 * The live route switch: on, routes are asked of the route server.
 */
public class LiveRouteListener implements CompoundButton.OnCheckedChangeListener {
	private final RoutePlannerActivity activity;

	public LiveRouteListener(final RoutePlannerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		RoutePlannerActivity.setSmartRouting(activity, isChecked);
	}
}
