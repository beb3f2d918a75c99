package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Leaves GPS off and closes the prompt.
 */
public class CancelGpsListener implements DialogInterface.OnClickListener {
	public CancelGpsListener(final Activity activity) {
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}
}
