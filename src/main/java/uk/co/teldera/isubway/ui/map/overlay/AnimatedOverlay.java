package uk.co.teldera.isubway.ui.map.overlay;

import android.graphics.Canvas;
import android.os.Handler;

import uk.co.teldera.isubway.ui.map.MapOverlayView;

/**
 * Represents a transitory overlay that can draw itself
 * to a @link MapOverlayView.
 */
public abstract class AnimatedOverlay {

    /**
     * A Handler made without a Looper is bound to the thread that creates the overlay, and every
     * tick runs on that thread.
     */
    private Handler handler = new Handler();

    MapOverlayView overlayView;

    private Runnable tick = new Runnable() {
        public void run() {
            onTick();
        }
    };

    /**
     * Invalidates the view and schedules the next tick
     * after the given delay in milliseconds.
     */
    final void scheduleTick(long delayMillis) {
        // attach must come before the first scheduleTick, or overlayView is null here.
        overlayView.invalidate();
        // The loop goes on only while onTick keeps calling scheduleTick, and until stop removes
        // the pending tick.
        handler.postDelayed(tick, delayMillis);
    }

    /**
     * Core update method called on a loop when the overlay
     * is attached to a @link MapOverlayView.
     */
    protected abstract void onTick();

    /**
     * Completely renders the current overlay on to the given
     * @param canvas.
     */
    public abstract void draw(Canvas canvas);

    /**
     *  Reset the overlay.
     */
    public abstract void reset();

    /**
     * Release any resources used by the attached overlay.
     */
    public abstract void release();

    /**
     * Start the animation.
     */
    public final void start() {
        // Calling start twice without stop leaves two ticks in the queue.
        handler.post(tick);
    }

    /**
     * Stop the animation.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }

    /**
     * Attach the overlay to the given view.
     */
    void attach(MapOverlayView layerView) {
        this.overlayView = layerView;
    }
}
