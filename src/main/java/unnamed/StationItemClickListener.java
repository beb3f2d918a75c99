/*
 * Turns a tap in the departure board selector's line list into opening that line's results screen
 * for the station the selector holds.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.DepartureBoardsSelectorActivity;

/**
 * Opens the departures of the line picked in the departure board's line list.
 */
public class StationItemClickListener implements AdapterView.OnItemClickListener {
	private final DepartureBoardsSelectorActivity activity;

	public StationItemClickListener(final DepartureBoardsSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The row position indexes the selector's line id array, so the list rows must be in the
		// same order as that array; a position past its end throws before anything opens.
		final LineInfo line = SubwayApplication.getInstance().getDatabase().getLineInfo(DepartureBoardsSelectorActivity.getLineIds(activity)[position]);
		try {
			// The target activity is named by the resultActivity config string; any exception from
			// reading the config or opening the screen is only printed, and the tap then does
			// nothing more.
			AppController.openActivity(activity, activity.appConfig.getString("resultActivity"), DepartureBoardsSelectorActivity.getStationId(activity), line);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
