/*
 * Draws a pulsing ring around one marked map point on a MapOverlayView. Once started, onTick runs
 * every 50 ms: it grows the marker's padding and invalidates the view, and draw turns that padding
 * into the ring's radius and fade. setMarker picks the point, while attach and reset clear it,
 * which stops drawing but not the tick loop.
 */
package uk.co.teldera.isubway.ui.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileInfo;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class PulseHighlight extends AnimatedOverlay {

    private TileInfo marker;
    private Paint highlightPaint;

    /**
     * Subclasses override this to tint the ring per stage; it is read again on every
     * getHighlightPaint call.
     */
    int getColorResource() {
        return R.color.selected_station_start;
    }

    protected void onTick() {
        if (getMarker() != null) {
            advancePulse();
        }
        // Rescheduled even with no marker, so the loop ends only through stop().
        scheduleTick(50);
    }

    @Override
    public void attach(MapOverlayView layerView) {
        super.attach(layerView);

        marker = null;
    }

    public void draw(Canvas canvas) {

        if (getMarker() != null) {

            RectF bounds = overlayView.computeHitRect(2, getMarker());

            // Skips all drawing when the marker's rect lies wholly outside the clip.
            if (canvas.quickReject(
                bounds.left, /* left */
                bounds.top, /* top */
                bounds.right, /* right */
                bounds.bottom, /* bottom */
                Canvas.EdgeType.AA /* edge type */
            )) {
                return;
            }

            if (getMarker() != null) {
                Paint paint = getHighlightPaint();

                // The ring fades out as it grows.
                paint.setAlpha(255 - 12 * getMarker().padding);

                // Padding 0 to 20 gives a radius of 0 to 60 dp, while alpha falls from 255 to 15
                // at padding 20.
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), Utils.dpToPx(3 * getMarker().padding), paint);
            }
        }
    }

    public TileInfo getMarker() {
        return marker;
    }

    private Paint getHighlightPaint() {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(Utils.dpToPx(5));
            highlightPaint.setAntiAlias(true);
        }
        // Multiplying by black zeroes the paint's RGB and the add term supplies the resource
        // colour, leaving alpha as draw set it; rebuilt on each call so a change of stage shows at
        // once.
        highlightPaint.setColorFilter(new LightingColorFilter(
            Color.BLACK,
            ContextCompat.getColor(overlayView.getContext(), getColorResource())
        ));
        return highlightPaint;
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {
        marker = null;
    }

    public synchronized void setMarker(int stage, int xPos, int yPos) {
        TileInfo point = new TileInfo();
        point.stage = stage;
        point.xPos = xPos;
        point.yPos = yPos;
        marker = point;
    }

    private void advancePulse() {
        if (getMarker() != null) {
            // Padding runs 0 to 20 and then wraps, so one pulse lasts 21 ticks, about 1.05 s.
            if (getMarker().padding == 20) {
                getMarker().padding = 0;
            } else {
                getMarker().padding++;
            }
        }
    }
}
