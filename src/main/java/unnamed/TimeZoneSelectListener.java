package unnamed;

import android.content.DialogInterface;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.RoutePlannerActivity;

/**
 * The service time zone picked in the planner's dialog; offline routes then use only the lines
 * running in it.
 */
public class TimeZoneSelectListener implements DialogInterface.OnClickListener {
	private final RoutePlannerActivity activity;

	public TimeZoneSelectListener(final RoutePlannerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final TimeZoneEntry entry = SubwayApplication.getInstance().getDatabase().entries[which];
		SubwayApplication.getInstance().getDatabase().setCurrentTimeZone(entry.id);
		RoutePlannerActivity.getTimeZoneView(activity).setText(entry.name);
	}
}
