/*
 * Exposes one shared Theme whose background colour is read from the app's resources on each call,
 * through AppController's context.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import uk.co.teldera.newyorksub.R;

/**
 * The old screens' colour theme.
 */
public class Theme {
	public static final Theme current = new Theme();

	public int getBackgroundColor() {
		return ContextCompat.getColor(AppController.getInstance().context, R.color.background_colour);
	}
}
