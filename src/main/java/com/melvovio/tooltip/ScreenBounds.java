/*
 * Captures a view's rectangle in screen pixels when it is built. For a view at (100, 200) sized 50
 * by 30, right is 150 and bottom is 230.
 */
package com.melvovio.tooltip;

import android.view.View;

class ScreenBounds {
    int left;
    int right;
    int top;
    int bottom;

    ScreenBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        left = location[0];
        right = left + view.getWidth();
        top = location[1];
        bottom = top + view.getHeight();
    }
}
