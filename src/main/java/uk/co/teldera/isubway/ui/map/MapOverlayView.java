/*
 * Draws animated overlays on top of the map and keeps them in step with the map viewport. Callers
 * add overlays, then start them with attachOverlays and stop them with detachOverlays; a started
 * flag turns repeated calls of either into no-ops. setViewport stores the origin, scale and offset
 * and pushes them to each StationOverlay present at that moment. computeHitRect reuses the same
 * values to turn a tile position into a screen touch rectangle. Route stage steps and lookups act
 * on the first matching overlay in insertion order, and clearOverlays resets, releases and removes
 * all overlays.
 */
package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import uk.co.teldera.isubway.ui.map.overlay.AnimatedOverlay;
import uk.co.teldera.isubway.ui.map.overlay.PulseHighlight;
import uk.co.teldera.isubway.ui.map.overlay.RouteStageOverlay;
import uk.co.teldera.isubway.ui.map.overlay.StationOverlay;
import uk.co.teldera.newyorksub.R;

/**
 * Custom view used for displaying animated overlays on top of the map
 */
public class MapOverlayView extends View {

    /**
     * Created only outside edit mode, so it stays null in the layout editor; onDraw checks
     * isInEditMode before iterating.
     */
    private ArrayList<AnimatedOverlay> overlays;
    private Paint paint;
    /**
     * While true, onDraw draws no overlays.
     */
    private boolean frozen;
    /**
     * True between attachOverlays and detachOverlays; stops overlays from being started or stopped
     * twice.
     */
    private boolean started;
    /**
     * origin, offset and scale stay unset until setViewport is called; until then computeHitRect
     * returns an all-zero rect.
     */
    private TilePoint origin;
    private TilePoint offset;
    private float scale;

    public MapOverlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    /**
     * Only overlays already added receive the transform; an overlay added later gets it on the
     * next setViewport call.
     */
    public void setViewport(TilePoint origin, float scale, TilePoint offset) {
        this.origin = origin;
        this.scale = scale;
        this.offset = offset;
        applyViewport();
    }

    /**
     * The display density is the dp-to-pixel factor that computeHitRect uses to size the hotspot.
     */
    public float getDensityScale() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
    }

    private synchronized void initialize() {
        if(!isInEditMode()) {
            overlays = new ArrayList<>();

            paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
        }
    }

    /**
     * Adding an overlay does not start it. If attachOverlays has already run, a later attach call
     * skips it because started is already true.
     */
    public synchronized void addOverlay(AnimatedOverlay overlay) {
        overlays.add(overlay);
    }

    public synchronized void clearOverlays() {
        // Each overlay is reset before it is released, and the background is set to transparent.
        pauseOverlays();
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        for(AnimatedOverlay overlay: overlays) {
            overlay.release();
        }
        overlays.clear();
    }

    private void applyViewport() {
        for(AnimatedOverlay overlay: overlays) {
            if(overlay instanceof StationOverlay) {
                StationOverlay stationOverlay = (StationOverlay)overlay;
                stationOverlay.setTransform(origin, scale, offset);
            }
        }
    }

    /**
     * Returns the first route overlay, or null when none is present.
     */
    public RouteStageOverlay getRouteOverlay() {
        for(AnimatedOverlay overlay: overlays) {
            if(overlay instanceof RouteStageOverlay) {
                return (RouteStageOverlay)overlay;
            }
        }
        return null;
    }

    public PulseHighlight getSelectedStationOverlay() {
        for(AnimatedOverlay overlay: overlays) {
            if(overlay instanceof PulseHighlight) {
                return (PulseHighlight)overlay;
            }
        }
        return null;
    }

    /**
     * Advances only the first route overlay by one stage and does nothing if there is none;
     * stopRouteAnimation steps it back the same way.
     */
    public void startRouteAnimation() {
        for(AnimatedOverlay overlay: overlays) {
            if(overlay instanceof RouteStageOverlay) {
                RouteStageOverlay routeOverlay = (RouteStageOverlay) overlay;
                routeOverlay.nextStage();
                break;
            }
        }
    }

    public void stopRouteAnimation() {
        for(AnimatedOverlay overlay: overlays) {
            if(overlay instanceof RouteStageOverlay) {
                RouteStageOverlay routeOverlay = (RouteStageOverlay) overlay;
                routeOverlay.previousStage();
                break;
            }
        }
    }

    public synchronized void attachOverlays() {
        if(!started) {
            for (AnimatedOverlay overlay : overlays) {
                overlay.start();
            }
            started = true;
        }
    }

    public synchronized void detachOverlays() {
        if(started) {
            started = false;
            for (AnimatedOverlay overlay : overlays) {
                overlay.stop();
            }
        }
    }

    /**
     * Resets every overlay without changing the started flag, so a later attachOverlays call does
     * not restart them.
     */
    public synchronized void pauseOverlays() {
        for (AnimatedOverlay overlay : overlays) {
            overlay.reset();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!frozen && !isInEditMode()) {
            for (AnimatedOverlay overlay : overlays) {
                overlay.draw(canvas);
            }
        }
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Screen rect = (tile point − (origin + offset)) × scale, then widened by half the hotspot in
     * dp on each side. Example: tile x 100, origin 40, offset 10, scale 2 gives 100. Hotspot 44 at
     * density 2 adds 44 px, so left is 56 and right is 144.
     */
    public RectF computeHitRect(final int hotspotSize, TileInfo tileInfo) {
        RectF hitRect = new RectF();

        // Without tile info or a viewport, the rect stays all zeros.
        if (tileInfo != null && origin != null && offset != null) {

            hitRect.left = tileInfo.xPos - (origin.xPos + offset.xPos);
            hitRect.top = tileInfo.yPos - (origin.yPos + offset.yPos);
            hitRect.right = tileInfo.xPos - (origin.xPos + offset.xPos);
            hitRect.bottom = tileInfo.yPos - (origin.yPos + offset.yPos);

            hitRect.left *= scale;
            hitRect.top *= scale;
            hitRect.right *= scale;
            hitRect.bottom *= scale;

            float pixelRatio = getDensityScale();
            // hotspotSize / 2 uses integer division, so an odd size such as 45 adds 22 dp on each
            // side, not 22.5.
            hitRect.left -= (hotspotSize / 2) * pixelRatio;
            hitRect.top -= (hotspotSize / 2) * pixelRatio;
            hitRect.right += (hotspotSize / 2) * pixelRatio;
            hitRect.bottom += (hotspotSize / 2) * pixelRatio;

        }

        return hitRect;
    }
}
