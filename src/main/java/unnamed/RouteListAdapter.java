/*
 * Binds RouteItem rows into the layout resource given at construction. On every bind, it loads the
 * segment image and line icon from their asset paths through Utils.loadBitmap, and sets the row's
 * text.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * The route result's rows: the segment image, the line icon of a line header and the row's text.
 */
public class RouteListAdapter extends ArrayAdapter<RouteItem> {
	private final int resource;

	public RouteListAdapter(final Context context, final int resource, final List<RouteItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// A null path sets a null bitmap, which clears any picture a recycled row still shows.
		// Without that, a walking row could display the previous row's line icon.
		final RouteItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.route_item_image)).setImageBitmap(item.image == null ? null : Utils.loadBitmap(item.image));
		((ImageView) convertView.findViewById(R.id.route_item_icon)).setImageBitmap(item.icon == null ? null : Utils.loadBitmap(item.icon));
		((TextView) convertView.findViewById(R.id.route_item_detail)).setText(item.detail);
		return convertView;
	}
}
