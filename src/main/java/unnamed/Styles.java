/*
 * Builds plain colour drawables for the old screens: the title background from the app's primary
 * colour resource, read through AppController's context, and a line background from the line's own
 * colour value.
 */
package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import uk.co.teldera.newyorksub.R;

/**
 * The old screens' title style.
 */
public class Styles {

	public static Drawable getTitleBackground() {
		return new ColorDrawable(ContextCompat.getColor(AppController.getInstance().context, R.color.primary_colour));
	}

	public static Drawable getLineBackground(final LineInfo line) {
		return new ColorDrawable(line.colour);
	}
}
