/*
 * Click listener tied to one station finder screen: a click sets its search box to the empty
 * string, which also notifies any text watchers on the box.
 */
package unnamed;

import android.view.View;

import uk.co.teldera.isubway.ui.StationFinderActivity;

/**
 * Empties the station finder's search box.
 */
public class ClearButtonListener implements View.OnClickListener {
	private final StationFinderActivity activity;

	public ClearButtonListener(final StationFinderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		StationFinderActivity.getSearchBox(activity).setText("");
	}
}
