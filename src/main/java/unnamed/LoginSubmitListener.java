package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * The Oyster login dialog's OK: once all three details are filled in, stores them under the
 * screen's keys, closes the dialog and opens the screen again, which fetches with them.
 */
public class LoginSubmitListener implements View.OnClickListener {
	private final OysterActivity activity;
	private final EditText usernameBox;
	private final EditText passwordBox;
	private final EditText cardIdBox;
	private final AlertDialog alert;

	public LoginSubmitListener(final OysterActivity activity, final EditText usernameBox, final EditText passwordBox,
			final EditText cardIdBox, final AlertDialog alert, final View layout) {
		this.activity = activity;
		this.usernameBox = usernameBox;
		this.passwordBox = passwordBox;
		this.cardIdBox = cardIdBox;
		this.alert = alert;
	}

	@Override
	public void onClick(final View view) {
		final String username = usernameBox.getText().toString();
		final String password = passwordBox.getText().toString();
		final String cardId = cardIdBox.getText().toString();
		if (username.length() == 0 || password.length() == 0 || cardId.length() == 0) {
			return;
		}
		final String[] keys = OysterActivity.getKeys(activity);
		Preferences.putSecure(keys[0], "username", username);
		Preferences.putSecure(keys[1], "password", password);
		Preferences.putSecure(keys[2], "cardid", cardId);
		alert.dismiss();
		activity.startActivity(new Intent(activity, OysterActivity.class));
		activity.finish();
	}
}
