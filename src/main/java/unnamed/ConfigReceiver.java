package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the central config has loaded while the splash shows, the splash moves on at once.
 */
public class ConfigReceiver extends BroadcastReceiver {
	private final Activity activity;

	public ConfigReceiver(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		new StartupRunnable(activity).run();
	}
}
