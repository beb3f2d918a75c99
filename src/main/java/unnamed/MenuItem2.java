package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A screen's entry in the old options menu: its title and icon.
 */
public class MenuItem2 {
	public String title;
	public Drawable icon;
}
