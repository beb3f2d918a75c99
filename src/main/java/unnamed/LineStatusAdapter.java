/*
 * Builds the line status list with one stock two-line row for each line counted in the app
 * database. The top text is the line's name. On each bind, the bottom text is chosen from the
 * activity's request state and its displayed statuses map, which is keyed by line index. So after
 * either changes, notifyDataSetChanged redraws every row consistently.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.LineStatusActivity;
import uk.co.teldera.newyorksub.R;

/**
 * One row per line of the network: its name, and its status for the selected period (or that the
 * update is running or failed).
 */
public class LineStatusAdapter extends BaseAdapter {
	private final LineStatusActivity activity;

	public LineStatusAdapter(final LineStatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return SubwayApplication.getInstance().getDatabase().getLineCount();
	}

	@Override
	public Object getItem(final int position) {
		return SubwayApplication.getInstance().getDatabase().getLineName(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getItem(position));
		final TextView status = (TextView) convertView.findViewById(android.R.id.text2);
		// A running or failed request overrides any stored status on every row, and only otherwise
		// is the map consulted. A line missing from the map, or a map not yet set, shows an empty
		// string, so a recycled row never keeps another line's status.
		final RequestState state = LineStatusActivity.getRequestState(activity);
		final HashMap<Integer, String> statuses = LineStatusActivity.getDisplayedStatuses(activity);
		if (state == RequestState.REQUESTING) {
			status.setText(R.string.request_updating);
		} else if (state == RequestState.REQUEST_FAILED) {
			status.setText(R.string.request_failed);
		} else if (statuses != null && statuses.containsKey(position)) {
			status.setText(statuses.get(position));
		} else {
			status.setText("");
		}
		return convertView;
	}
}
