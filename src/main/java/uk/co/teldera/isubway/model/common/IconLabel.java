/*
 * Plain holder pairing a drawable with its text label, both exposed as public mutable fields.
 */
package uk.co.teldera.isubway.model.common;

import android.graphics.drawable.Drawable;

public class IconLabel {

    public Drawable icon;
    public String label;

    public IconLabel(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

}
