package unnamed;

import android.content.Intent;
import android.os.AsyncTask;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.teldera.isubway.ui.RoutePlannerActivity;
import uk.co.teldera.isubway.ui.RoutePlannerResultActivity;

/**
 * Reads the route server's reply off the main thread and shows the live route, or falls back to
 * the offline route when the reply holds no step.
 */
public class RouteCalcAsyncTask extends AsyncTask<Void, Void, RouteResponse> {
	private final RoutePlannerActivity activity;
	private final ByteArrayBuffer buffer;

	public RouteCalcAsyncTask(final RoutePlannerActivity activity, final ByteArrayBuffer buffer) {
		this.activity = activity;
		this.buffer = buffer;
	}

	@Override
	protected RouteResponse doInBackground(final Void... params) {
		return RoutePlannerActivity.parseRoute(buffer);
	}

	@Override
	protected void onPostExecute(final RouteResponse response) {
		if (response.steps.isEmpty()) {
			activity.onError(new Exception("No route in the reply"));
		} else {
			final Intent intent = new Intent(activity, RoutePlannerResultActivity.class);
			intent.putExtra("live_extras", response);
			activity.startActivity(intent);
		}
	}
}
