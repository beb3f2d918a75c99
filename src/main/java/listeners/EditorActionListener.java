package listeners;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * The keyboard's action key ends editing of the field: the keyboard is hidden and the field gives
 * up its focus, as the back key does.
 */
public class EditorActionListener implements TextView.OnEditorActionListener {
	private final TextView view;

	public EditorActionListener(final TextView view, final int type) {
		this.view = view;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		view.clearFocus();
		return true;
	}
}
