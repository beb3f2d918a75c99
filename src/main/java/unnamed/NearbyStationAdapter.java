/*
 * Binds NearbyStation items to rows inflated from the layout resource given at construction. That
 * layout must contain the location_name and location_distance text views. Recycled rows are reused
 * and simply overwritten.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import uk.co.teldera.newyorksub.R;

/**
 * The station finder's nearby list: each row the station's name and its distance.
 */
public class NearbyStationAdapter extends ArrayAdapter<NearbyStation> {
	private final int resource;

	public NearbyStationAdapter(final Context context, final int resource, final List<NearbyStation> stations) {
		super(context, resource, stations);
		this.resource = resource;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// The distance is printed with one decimal in the US locale, so 1.26 shows as "1.3 km",
		// with a dot whatever the device locale.
		final NearbyStation station = getItem(position);
		((TextView) convertView.findViewById(R.id.location_name)).setText(station.name);
		((TextView) convertView.findViewById(R.id.location_distance)).setText(String.format(Locale.US, "%.1f km", station.distance));
		return convertView;
	}
}
