/*
 * Lists the line ids held by a DepartureBoardsSelectorActivity, one stock single-text row per
 * line, showing each line's name from the app database. Every method reads the array again through
 * getLineIds, so the list follows whatever array the activity holds when it next redraws.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.DepartureBoardsSelectorActivity;

/**
 * The departure board's line list: one row a line serving the selector's station.
 */
public class LineSelectorAdapter extends BaseAdapter {
	private final DepartureBoardsSelectorActivity activity;

	/**
	 * The byte argument is ignored.
	 */
	public LineSelectorAdapter(final DepartureBoardsSelectorActivity activity, final byte unused) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		final short[] lineIds = DepartureBoardsSelectorActivity.getLineIds(activity);
		// Before the activity has any line ids, the null array gives an empty list instead of an
		// exception.
		return lineIds == null ? 0 : lineIds.length;
	}

	@Override
	public Object getItem(final int position) {
		// The item is the line id itself, boxed as a Short, not the row position.
		return DepartureBoardsSelectorActivity.getLineIds(activity)[position];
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
		((TextView) convertView).setText(SubwayApplication.getInstance().getDatabase().getLineName(DepartureBoardsSelectorActivity.getLineIds(activity)[position]));
		return convertView;
	}
}
