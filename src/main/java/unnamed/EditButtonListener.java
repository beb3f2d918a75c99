package unnamed;

import android.view.View;

import uk.co.teldera.isubway.ui.OysterActivity;

/**
 * The Oyster screen's edit button opens the login dialog to change the stored details.
 */
public class EditButtonListener implements View.OnClickListener {
	private final OysterActivity activity;

	public EditButtonListener(final OysterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		OysterActivity.showLoginDialog(activity);
	}
}
