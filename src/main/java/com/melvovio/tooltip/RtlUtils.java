/*
 * Tells whether the default locale's text direction is right to left.
 */
package com.melvovio.tooltip;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

class RtlUtils {
    static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
