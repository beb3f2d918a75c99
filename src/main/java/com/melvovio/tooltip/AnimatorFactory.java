/*
 * Supplies the animators that show and hide a tooltip view; the hide variant reports when hiding
 * ends.
 */
package com.melvovio.tooltip;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

interface AnimatorFactory {
    ObjectAnimator createShowAnimator(View view, long animationDuration);

    ObjectAnimator createHideAnimator(View view, long animationDuration, AnimatorListenerAdapter listener);
}
