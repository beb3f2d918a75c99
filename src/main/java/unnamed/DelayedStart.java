package unnamed;

import android.content.Intent;

import uk.co.teldera.isubway.ui.MXBaseActivity;

/**
 * Starts the screen at index action of the config's activities list, as the old menu does.
 */
public class DelayedStart implements Runnable {
	private final MXBaseActivity activity;
	private final int action;

	public DelayedStart(final MXBaseActivity activity, final int action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void run() {
		try {
			final String name = AppController.getInstance().activities.getJSONObject(action).getString("name");
			activity.startActivity(new Intent(activity, Class.forName(name)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
