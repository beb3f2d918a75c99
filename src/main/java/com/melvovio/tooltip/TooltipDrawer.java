/*
 * Sets a tooltip content view's background to an arrow drawable tinted with the tooltip's
 * background colour. applyStateArrow is the entry point. It uses the no-arrow drawable when the
 * arrow is hidden, and otherwise dispatches on placement. For placements 0 and 1 it also
 * dispatches on arrow direction. Left and right drawables are swapped in right-to-left layouts.
 */
package com.melvovio.tooltip;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import uk.co.teldera.newyorksub.R;

class TooltipDrawer {
    static void applyStateArrow(View contentView, Tooltip tooltip) {
        Log.d("tooltip", "hide = " + tooltip.shouldHideArrow());
        if (tooltip.shouldHideArrow()) {
            applyNoArrow(contentView, tooltip.getBackgroundColor());
            return;
        }

        // Placement 0 uses down-pointing drawables and 1 up-pointing ones. Placements 3 and 4 use
        // right and left arrows, and 5 and 6 use none. Any other value, such as 2, leaves the
        // view's background as it was.
        switch (tooltip.getPlacement()) {
            case 0:
                applyDownArrow(contentView, tooltip);
                break;

            case 1:
                applyUpArrow(contentView, tooltip);
                break;

            case 3:
                applyRightArrow(contentView, tooltip.getBackgroundColor());
                break;

            case 4:
                applyLeftArrow(contentView, tooltip.getBackgroundColor());
                break;

            case 5:
            case 6:
                applyNoArrow(contentView, tooltip.getBackgroundColor());
                break;
        }
    }

    private static void applyDownArrow(View contentView, Tooltip tooltip) {
        // Arrow direction picks the arrow's position along the edge, with left and right swapped
        // under RTL. For example, direction 1 in an RTL layout uses tooltip_arrow_down_right. A
        // direction outside 0 to 2 sets nothing.
        switch (tooltip.getArrowDirection()) {
            case 0:
                applyArrowTint(contentView, R.drawable.tooltip_arrow_down, tooltip.getBackgroundColor());
                break;

            case 1:
                applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_down_left : R.drawable.tooltip_arrow_down_right, tooltip.getBackgroundColor());
                break;

            case 2:
                applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_down_right : R.drawable.tooltip_arrow_down_left, tooltip.getBackgroundColor());
                break;
        }
    }

    /**
     * Uses the same direction mapping as applyDownArrow, with up-pointing drawables.
     */
    private static void applyUpArrow(View contentView, Tooltip tooltip) {
        switch (tooltip.getArrowDirection()) {
            case 0:
                applyArrowTint(contentView, R.drawable.tooltip_arrow_up, tooltip.getBackgroundColor());
                break;

            case 1:
                applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_up_left : R.drawable.tooltip_arrow_up_right, tooltip.getBackgroundColor());
                break;

            case 2:
                applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_up_right : R.drawable.tooltip_arrow_up_left, tooltip.getBackgroundColor());
                break;
        }
    }

    private static void applyRightArrow(View contentView, int backgroundColor) {
        // Placement 3 comes here. It uses tooltip_arrow_right in left-to-right layouts and
        // tooltip_arrow_left in right-to-left ones.
        applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_right : R.drawable.tooltip_arrow_left, backgroundColor);
    }

    private static void applyLeftArrow(View contentView, int backgroundColor) {
        applyArrowTint(contentView, !RtlUtils.isRtl() ? R.drawable.tooltip_arrow_left : R.drawable.tooltip_arrow_right, backgroundColor);
    }

    private static void applyNoArrow(View contentView, int backgroundColor) {
        applyArrowTint(contentView, R.drawable.tooltip_no_arrow, backgroundColor);
    }

    private static void applyArrowTint(View contentView, int drawableId, int backgroundColor) {
        applyBackground(contentView, loadArrowDrawable(contentView.getContext(), drawableId, backgroundColor));
    }

    private static void applyBackground(View contentView, Drawable drawable) {
        contentView.setBackground(drawable);
    }

    /**
     * Loads the drawable and colours it. From API 21 it uses setTint with no theme. Below that it
     * uses an SRC_ATOP colour filter, which paints the colour over the drawable's opaque pixels
     * and keeps their alpha. A null drawable is returned as is, and setBackground then removes the
     * background.
     */
    private static Drawable loadArrowDrawable(Context context, int id, int backgroundColor) {
        Drawable wrappedDrawable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wrappedDrawable = context.getResources().getDrawable(id, null);

            if (wrappedDrawable != null) {
                wrappedDrawable.setTint(backgroundColor);
            }

        } else {
            wrappedDrawable = context.getResources().getDrawable(id);

            if (wrappedDrawable != null) {
                wrappedDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return wrappedDrawable;
    }
}
