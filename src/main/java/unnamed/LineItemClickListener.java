/*
 * Turns a tap on the line status list into a LineDetailActivity launch. The row position is taken
 * as the line index. The extras hold that line's info from the app database and the activity's
 * current time state.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.LineDetailActivity;
import uk.co.teldera.isubway.ui.LineStatusActivity;

/**
 * Opens the tapped line's status screen on the period the list shows.
 */
public class LineItemClickListener implements AdapterView.OnItemClickListener {
	private final LineStatusActivity activity;

	public LineItemClickListener(final LineStatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The "extras" value is a two-element Object array, line info first and time state second,
		// so the detail screen must read it in that order.
		final Intent intent = new Intent(activity, LineDetailActivity.class);
		intent.putExtra("extras", new Object[] {
				SubwayApplication.getInstance().getDatabase().getLineInfo((short) position),
				LineStatusActivity.getTimeState(activity) });
		activity.startActivity(intent);
	}
}
