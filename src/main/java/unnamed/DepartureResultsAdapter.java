/*
 * Adapter that reads everything from its DepartureResultsActivity on each call: the request state,
 * the row count and the list of groups. Rows are flattened on demand, each group's heading
 * followed by its departures, and each row is shown in a plain single-text list item.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.isubway.ui.DepartureResultsActivity;
import uk.co.teldera.newyorksub.R;

/**
 * The departures list: each group's name followed by its departures' names and minutes, in the
 * rows the screen counted; one row telling of the failure when the request failed.
 */
public class DepartureResultsAdapter extends BaseAdapter {
	private final DepartureResultsActivity activity;

	public DepartureResultsAdapter(final DepartureResultsActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		if (DepartureResultsActivity.getState(activity) == RequestState.REQUEST_FAILED) {
			return 1;
		}
		return DepartureResultsActivity.getDepartureCount(activity);
	}

	@Override
	public Object getItem(final int position) {
		if (DepartureResultsActivity.getState(activity) == RequestState.REQUEST_FAILED) {
			return activity.getString(R.string.request_failed);
		}
		// Walks the groups, counting rows until position is reached; groups with 2 and 1
		// departures give row 0 as a heading, rows 1 and 2 as departures, row 3 as the next
		// heading and row 4 as its departure. A position past the end gives "".
		int row = 0;
		for (final Object item : DepartureResultsActivity.getDepartures(activity)) {
			final HashMap<String, Object> group = (HashMap<String, Object>) item;
			if (row++ == position) {
				return group.get("name");
			}
			for (final HashMap<String, Object> entry : (ArrayList<HashMap<String, Object>>) group.get("departures")) {
				if (row++ == position) {
					// The time is cast to Byte, so each entry's "time" value must be stored as a
					// Byte.
					return entry.get("name") + " " + (Byte) entry.get("time") + " " + activity.getString(R.string.min);
				}
			}
		}
		return "";
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText((String) getItem(position));
		return convertView;
	}
}
