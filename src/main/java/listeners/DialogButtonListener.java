package listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import uk.co.teldera.isubway.ui.FavouritesActionActivity;

/**
 * The rename dialog's buttons: both hide the keyboard the dialog opened; OK (0) keeps the typed
 * name and closes the screen, cancel (1) puts back the name the route had when the dialog opened.
 */
public class DialogButtonListener implements DialogInterface.OnClickListener {
	private final FavouritesActionActivity activity;
	private final EditText editText;
	private final int button;
	private final String name;

	public DialogButtonListener(final FavouritesActionActivity activity, final EditText editText, final int button) {
		this.activity = activity;
		this.editText = editText;
		this.button = button;
		this.name = activity.route.name;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		if (button == 0) {
			activity.route.name = editText.getText().toString();
			activity.finish();
		} else {
			activity.route.name = name;
		}
	}
}
