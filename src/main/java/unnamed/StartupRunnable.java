package unnamed;

import android.app.Activity;
import android.content.Intent;

import uk.co.teldera.isubway.ui.HomeActivity;

/**
 * Leaves the splash for the app's home screen, unless the splash has already gone.
 */
public class StartupRunnable implements Runnable {
	private final Activity activity;

	public StartupRunnable(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.isFinishing()) {
			activity.startActivity(new Intent(activity, HomeActivity.class));
			activity.finish();
		}
	}
}
