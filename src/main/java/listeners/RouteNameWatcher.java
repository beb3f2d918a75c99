/*
 * Copies the rename field's text into the activity's route name.
 */
package listeners;

import android.text.Editable;
import android.text.TextWatcher;

import uk.co.teldera.isubway.ui.FavouritesActionActivity;

/**
 * Keeps the route's name in step with the rename field as it is typed.
 */
public class RouteNameWatcher implements TextWatcher {
	private final FavouritesActionActivity activity;

	public RouteNameWatcher(final FavouritesActionActivity activity, final int type) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// The whole text is written after every edit, so the name follows each keystroke, empty
		// text included; the cancel button in DialogButtonListener puts the earlier name back.
		activity.route.name = s.toString();
	}
}
