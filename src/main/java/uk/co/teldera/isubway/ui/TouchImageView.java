/*
 * Zooms by scaling the whole view rather than the image inside it. The ScaleGestureDetector feeds
 * each pinch step's factor to setZoom, which clamps the zoom and applies it as scaleX and scaleY.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user zooms with two fingers, from 1 up to the maximum zoom.
 */
public class TouchImageView extends AppCompatImageView {

    private float zoom = 1;
    /**
     * Starts at 1, so a pinch has no effect until setMaxZoom raises it.
     */
    private float maxZoom = 1;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors multiply: from zoom 2, a step factor of 1.5 asks for 3, which is then
                // clamped.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setZoom(float zoom) {
        // If maxZoom is below 1, the outer max lifts the result back to 1, so zoom never drops
        // below 1.
        this.zoom = Math.max(1, Math.min(zoom, maxZoom));
        setScaleX(this.zoom);
        setScaleY(this.zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims the touch so the view keeps receiving the rest of the gesture.
        return true;
    }
}
