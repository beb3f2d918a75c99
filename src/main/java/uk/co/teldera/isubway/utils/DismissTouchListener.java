/*
 * Follows one drag at a time from the raw x of ACTION_DOWN. Once a move passes the touch slop and
 * the callback allows it, the drag becomes a swipe: the view is translated and faded with the
 * finger, then animated out or back on release. Raw coordinates are used so the view's own
 * translation does not shift the measured delta.
 */
package uk.co.teldera.isubway.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe to dismiss: the view follows a sideways drag; let go past half its width, it slides out and
 * the callback is told, otherwise it slides back.
 */
public class DismissTouchListener implements View.OnTouchListener {

    private final View view;
    private final Object token;
    private final DismissCallback callback;
    /**
     * The system touch slop in pixels; horizontal moves within it do not start a swipe.
     */
    private final int slop;
    private float downX;
    private boolean swiping;

    public interface DismissCallback {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public DismissTouchListener(View view, Object token, DismissCallback callback) {
        this.view = view;
        this.token = token;
        this.callback = callback;
        slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Signed distance from where the finger went down; positive means the drag is to the
        // right.
        float deltaX = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                swiping = false;
                // Returning false on down leaves clicks and the parent's handling intact until a
                // swipe starts.
                return false;
            case MotionEvent.ACTION_MOVE:
                // canDismiss is asked again on each move past the slop until it allows the swipe.
                if (!swiping && Math.abs(deltaX) > slop && callback.canDismiss(token)) {
                    swiping = true;
                    // Stops the parent, such as a scrolling list, from taking the rest of the
                    // gesture once the swipe has begun.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Alpha falls linearly with distance: on a 400 px wide view a 100 px drag
                    // gives 0.75, and 400 px or more gives 0.
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / view.getWidth()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                // Only ACTION_UP can dismiss; a cancel always slides back. The half width uses
                // integer division, so a 401 px view needs a drag of more than 200 px.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.getWidth() / 2) {
                    view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Runs after the slide-out ends, with the view off-screen and
                                    // fully transparent.
                                    callback.onDismiss(view, token);
                                }
                            });
                } else {
                    // Clearing the listener stops an earlier dismiss listener from firing when
                    // this return animation ends.
                    view.animate().translationX(0f).alpha(1f).setListener(null);
                }
                return true;
            default:
                return false;
        }
    }
}
