/*
 * Dialog button handler that only dismisses the dialog; it does not keep the OysterActivity passed
 * in.
 */
package unnamed;

import android.content.DialogInterface;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * Closes the Oyster login dialog.
 */
public class LoginPositiveListener implements DialogInterface.OnClickListener {
	public LoginPositiveListener(final OysterActivity activity) {
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
