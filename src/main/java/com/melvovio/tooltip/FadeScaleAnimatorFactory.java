/*
 * Builds pop-in and pop-out animators that fade alpha and scale both axes together between 0 and
 * 1. Neither animator is started here, so the caller must start it.
 */
package com.melvovio.tooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;

class FadeScaleAnimatorFactory implements AnimatorFactory {
    @Override
    public ObjectAnimator createShowAnimator(final View view, long animationDuration) {
        // Alpha is zeroed before the view becomes visible, so it does not flash at full opacity
        // before the first frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
        );
        anim.setDuration(animationDuration);
        // OvershootInterpolator lets the scale pass 1 briefly before it settles, which gives the
        // bounce.
        anim.setInterpolator(new OvershootInterpolator());
        return anim;
    }

    @Override
    public ObjectAnimator createHideAnimator(final View view, long animationDuration, final AnimatorListenerAdapter listener) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
        );
        anim.setDuration(animationDuration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE is set only at the end, so the view keeps its layout space while it
                // shrinks. The caller's listener runs after that, and only its onAnimationEnd is
                // forwarded.
                view.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        // AnticipateOvershootInterpolator first moves slightly the opposite way, growing a little,
        // before it shrinks to zero.
        anim.setInterpolator(new AnticipateOvershootInterpolator());
        return anim;
    }
}
