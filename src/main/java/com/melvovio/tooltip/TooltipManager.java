/*
 * Builds each tooltip as a TextView themed with the tooltip's style and places it in the anchor
 * view's coordinates, relative to the target view's screen bounds. A map keyed by style name
 * tracks what is on screen. show first dismisses any tooltip with the same style name, and a tap
 * on a tooltip dismisses it. dismiss runs a short hide animation and removes the view from its
 * parent once the animation ends.
 */
package com.melvovio.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows tooltips in their anchor view, below the target (placement 1) or above it, one per style
 * name; dismiss(styleName) hides the one shown under that name.
 */
public class TooltipManager {
    /**
     * The entry is removed when dismiss starts, so a second dismiss during the hide animation does
     * nothing.
     */
    private final Map<String, View> shown = new HashMap<>();
    private final AnimatorFactory animatorFactory = new FadeScaleAnimatorFactory();

    public void show(Tooltip tooltip) {
        // Without this, put would overwrite the map entry and the old view would stay on screen
        // with nothing left to dismiss it.
        dismiss(tooltip.getStyleName());
        ViewGroup anchor = tooltip.getAnchorView();
        TextView view = new TextView(new ContextThemeWrapper(tooltip.getContext(), tooltip.getStyleRes()));
        view.setText(tooltip.getText());
        if (tooltip.getTypeface() != null) {
            view.setTypeface(tooltip.getTypeface());
        }
        view.setElevation(tooltip.getElevation());
        TooltipDrawer.applyStateArrow(view, tooltip);
        // Measured before placement because the right-arrow and above-target positions need the
        // view's width and height.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        ScreenBounds target = new ScreenBounds(tooltip.getView());
        ScreenBounds bounds = new ScreenBounds(anchor);
        // A right arrow lines up the right edges: target.right 500 and width 200 give x 300;
        // otherwise the left edges line up.
        int x = tooltip.isRightArrow() ? target.right - view.getMeasuredWidth() : target.left;
        // Any placement other than 1 puts the tooltip's bottom on the target's top: target.top 400
        // and height 80 give y 320.
        int y = tooltip.getPlacement() == 1 ? target.bottom : target.top - view.getMeasuredHeight();
        // Screen x becomes anchor-local by subtracting the anchor's left edge, then the offset is
        // added; with x 300, bounds.left 20 and offset 10 the result is 290. It is clamped at 0,
        // while y is not clamped.
        view.setX(Math.max(0, x - bounds.left + tooltip.getOffsetX()));
        view.setY(y - bounds.top + tooltip.getOffsetY());
        // The tag carries the style name so the click handler can dismiss by it.
        view.setTag(tooltip.getStyleName());
        anchor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.put(tooltip.getStyleName(), view);
        animatorFactory.createShowAnimator(view, tooltip.getAnimationDuration()).start();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(String.valueOf(v.getTag()));
            }
        });
    }

    public void dismiss(String styleName) {
        final View view = shown.remove(styleName);
        if (view == null) {
            return;
        }
        // Fades out over 50 ms. The parent check covers a view that has already left its parent by
        // the time the animation ends.
        animatorFactory.createHideAnimator(view, 50, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }).start();
    }
}
