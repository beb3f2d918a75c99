/*
 * Click handler that passes every press to DepartureResultsActivity.refresh on the activity it was
 * built with, so each tap requests the departures again.
 */
package unnamed;

import android.view.View;

import uk.co.teldera.isubway.ui.DepartureResultsActivity;

/**
 * The departures screen's refresh button: requests the departures again.
 */
public class RefreshClickListener implements View.OnClickListener {
	private final DepartureResultsActivity activity;

	public RefreshClickListener(final DepartureResultsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		DepartureResultsActivity.refresh(activity);
	}
}
