/*
 * Starts a GPS position request for the station finder. It stores the system LocationManager on
 * the activity and shows an indeterminate, cancelable progress dialog. It then registers the
 * activity itself as the location listener, so fixes arrive at the activity's own listener
 * methods.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import uk.co.teldera.isubway.ui.MXBaseActivity;
import uk.co.teldera.isubway.ui.StationFinderActivity;
import uk.co.teldera.newyorksub.R;

/**
 * Asks for the user's position; the station finder lists the nearby stations when a fix arrives.
 */
public class LocationButtonListener implements View.OnClickListener {
	private final StationFinderActivity activity;

	public LocationButtonListener(final StationFinderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		final LocationManager locationManager = StationFinderActivity.setLocationManager(activity, (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		MXBaseActivity.setProgressDialog(activity, ProgressDialog.show(activity, null, activity.getString(R.string.station_picker_locating), true, true));
		// A minimum time and distance of zero ask for every update the GPS provider delivers.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, activity);
	}
}
