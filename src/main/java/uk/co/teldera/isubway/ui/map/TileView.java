package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.teldera.isubway.ui.map.overlay.BitmapTileCache;

/**
 * Draws a grid of bitmap tiles named by a TileProvider and handles its own drag, pinch and tap
 * gestures. Positions are in map pixels, and scale maps them to screen pixels. Pinching keeps
 * scale between 0.5 and 4 by stepping the provider's zoom level.
 */
public class TileView extends View implements View.OnTouchListener
{
    /**
     * Interface to provide access to a tile data provider
     *
     */
    public interface TileProvider
    {
        void pauseTileLoads();
        void cancelTileLoads();

        TilePoint settleCentre();

        TileSize getTileSize(TileView source);
        ArrayList<String> getTileNames(TileView source, TileRect viewport, int zoom, TilePoint drawOffset, TileSize gridSize);

        TileRect getZoomViewport(TileView source, int zoom);

        void onTileTap(TileView source, int xPos, int yPos, int zoom);

        boolean canZoomIn(TileView source, int zoom);
        TilePoint zoomInCentre(TileView source, TilePoint centre);

        boolean canZoomOut(TileView source, int zoom);
        TilePoint zoomOutCentre(TileView source, TilePoint centre);
    }
    
    // Config
    private JSONObject config;
    
    // Cached values used for panning and zooming
    private TilePoint downPoint;
    private TilePoint anchorPoint;
    private TilePoint dragPoint;
    private float pinchDistance;
    private TilePoint pinchCentre;
    
    // Current viewport centre
    private TilePoint centre;
    
    // Used for viewport calculations
    private TilePoint origin;
    private TileSize gridSize;
    private TileSize tileSize;
    private TilePoint drawOffset;
    private TileRect viewport;
    
    // Values used for rendering
    private Paint tilePaint;
    private Paint dragPaint;
    private int dragThreshold;
    private Rect clipRect;
    private TileRect visibleRect;
    
    // State flags
    private boolean ready;
    private boolean suspended;
    private boolean dragging;
    private boolean zooming;
    private boolean gestureLocked;
    
    // Scale
    private float scale;
    
    // View data provider
    private TileProvider dataSource;
    
    // Path overlay to add labels, paths and markers
    private MapOverlayView overlay;
    
    // Handle background tasks
    private Handler handler;
    private Runnable clearRunnable = new Runnable() {
		
		@Override
		public void run()
		{
			dataSource.pauseTileLoads();
		}
    };
    
    public TileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Initialise instance data
     */
    private void init()
    {
        this.downPoint  = new TilePoint();
        this.anchorPoint = new TilePoint();
        this.dragPoint = new TilePoint();

        // Zoom starts at 1. clampToBounds reads it to fetch the provider's bounds.
        this.centre = new TilePoint(0, 0, 1);
        
        // Holds the canvas clip top-left and is refreshed on every draw. Viewport origins are
        // shifted by it so that tap, clamp and tile positions share one space.
        this.origin = new TilePoint(0, 0, 0);
        this.viewport = new TileRect();

        this.tilePaint = new Paint();
        this.tilePaint.setAntiAlias(true);
        this.tilePaint.setFilterBitmap(true);

        this.dragPaint = new Paint();
        
        this.pinchCentre = new TilePoint();
        this.scale = 1.00f;
        this.pinchDistance = 1.00f;
        this.drawOffset = new TilePoint();
        this.gridSize = new TileSize();
        this.clipRect = new Rect();
        this.visibleRect = new TileRect();
    }

    /**
     * Setup view with the current configuration
     * 
     * @param dataSource
     * @param data
     */
    public void setup(TileProvider dataSource, JSONObject data)
    {
        this.dataSource = dataSource;
        this.config = data;

        // Setup touch listener
        setOnTouchListener(this);
        setClickable(true);
        setFocusableInTouchMode(true);

        // Dragging starts after 5 dp. At density 2.0 that is 10 px, and the int cast truncates, so
        // density 0.75 gives 3.
        dragThreshold = (int)(getContext().getResources().getDisplayMetrics().density * 5f);

        setDrawingCacheEnabled(false);
        setWillNotCacheDrawing(false);
        setWillNotDraw(false);

        // ready gates onDraw, which uses dataSource; before setup dataSource is null.
        ready = true;
        suspended = false;
        
        // Create handler
        handler = new Handler();
    }
    
    /**
     * Sets the scale directly with no clamping. It is only fitted to 0.5 to 4 while a pinch is
     * active.
     */
    public void setPinchZoom(float zoomFactor)
    {
    	this.scale = zoomFactor;
    }
    
    public JSONObject getConfig()
    {
        return this.config;
    }
    
    /**
     * Move the viewport centre
     * 
     * @param newCentre The new centre value
     */
    public void setCentre(TilePoint newCentre)
    {
        // The fields are copied so that later drags and clamps change this view's point, not the
        // caller's.
        centre.xPos = newCentre.xPos;
        centre.yPos = newCentre.yPos;
        centre.zoom = newCentre.zoom;
        clampCentre();
    }
    
    /**
     * Returns the live point, so changing it moves the view without any clamping.
     */
    public TilePoint getCentre()
    {
        return centre;
    }
    
    /**
     * Get the current zoom level
     * 
     * @return The current zoom
     */
    public int getZoomLevel()
    {
        return centre.zoom;
    }

    /**
     * Zero sizes are ignored, so the viewport keeps its last non-empty size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Store the new viewport within the viewport rectangle
        if (w != 0 && h != 0)
            viewport.size.setSize(w, h);
    }
    
    /**
     * Step zoom out by one level if possible
     */
    private void stepZoomOut()
    {
    	// Runs when scale passes 4. After the provider supplies the new centre, scale restarts at
    	// 0.5, the low end of the range.
    	if (dataSource.canZoomIn(this, centre.zoom))
    	{
    	    centre = dataSource.zoomOutCentre(this, centre);
    		scale = 0.5f;
    		clampCentre();
    	}
    }
    
    /**
     * Step zoom in by one level if possible
     */
    private void stepZoomIn()
    {
    	// Runs when scale drops below 0.5. Scale restarts at 4, the high end of the range.
    	if (dataSource.canZoomOut(this, centre.zoom))
    	{
    	    centre = dataSource.zoomInCentre(this, centre);
    		scale = 4.0f;
    		clampCentre();
    	}
    }
    
    /**
     * Set the current overlay
     * 
     * @param overlayView
     */
    public void setOverlay(MapOverlayView overlayView)
    {
    	this.overlay = overlayView;
    }
    
    /**
     * Ensure the map is always positioned within the configured bounds of the map
     */
    private void clampCentre()
    {
        centre = clampToBounds(centre);
    }
    
    /**
     * Shifts the given point in place and returns it. On an axis where the map is narrower than
     * the view, the view is centred on the map; otherwise the view is pushed back inside the map.
     * Example: a map at x 0 with width 300 and a view at x 100 with width 400 give xDiff (0 - 100)
     * + (300 - 400) / 2 = -150. The view then runs from -50 to 349, centred around the map's 0 to
     * 299.
     */
    public TilePoint clampToBounds(TilePoint centre)
    {
        // Get viewport for active zoom at max zoom level
        TileRect maxViewport = viewportAtZoom(centre.zoom);
        
        // As a side effect, this also re-centres the shared viewport field on the point.
        TileRect view = viewportFor(centre);
        // This is the same clip offset that drawTiles and onTap apply.
        view.origin.xPos += origin.xPos;
        view.origin.yPos += origin.yPos;
        
        
        int xDiff = 0;
        int yDiff = 0;

        // Width
        if (maxViewport.size.width < view.size.width)
        {
            xDiff = (maxViewport.origin.xPos - view.origin.xPos) + ((maxViewport.size.width - view.size.width) / 2);
        }
        else
        {
            // right() and bottom() are inclusive, so an edge sitting exactly on the map's last
            // pixel needs no shift.
            if (view.origin.xPos < maxViewport.origin.xPos)
            {
                // Too far left
                xDiff = maxViewport.origin.xPos - view.origin.xPos;
            }
            else if (view.right() > maxViewport.right())
            {
                // Too far right
                xDiff = maxViewport.right() - view.right();
            }
        }
        
        // Height
        if (maxViewport.size.height < view.size.height)
        {
            yDiff = (maxViewport.origin.yPos - view.origin.yPos) + ((maxViewport.size.height - view.size.height) / 2);
        }
        else
        {
            if (view.origin.yPos < maxViewport.origin.yPos)
            {
                yDiff = maxViewport.origin.yPos - view.origin.yPos;
            }
            else if (view.bottom() > maxViewport.bottom())
            {
                yDiff = maxViewport.bottom() - view.bottom();
            }
        }

        // Shift centre if required
        centre.xPos += xDiff;
        centre.yPos += yDiff;
        
        return centre;
    }

    /**
     * Get the current origin offset
     */
    private TilePoint visibleOrigin()
    {
        // Get visible rectangle using full scale unit
        TileRect visibleRect = viewportAtCentre();

        // The rectangle is fresh, so the returned origin is not tied to the viewport field.
        return visibleRect.origin;
    }

    /**
     * Order matters here. The scale is fitted before the canvas is scaled, and the clip bounds are
     * read afterwards, so they come out in map pixels. Example: an 800 px wide view at scale 2
     * gives a clip left of 400 - 400 / 2 = 200.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // Ensure we should be drawing
        if (suspended || !ready || isInEditMode()) return;
        
        // Make sure current scale and zoom are matched
        if (zooming) fitScaleToBounds();
        
        // Scale the canvas around the viewport centre
        canvas.scale(scale, scale, viewport.size.width / 2, viewport.size.height / 2);

        // This is false for an empty clip. Tiles are then skipped, but the overlay still receives
        // this frame's viewport.
        boolean canDraw = canvas.getClipBounds(clipRect);

        // Use the clip bounds as the draw origin
        origin.xPos = clipRect.left;
        origin.yPos = clipRect.top;

        //  Get visible rectangle using full scale unit
        viewport.centreOn(centre);
        visibleRect.copyFrom(viewport);
        // An 800 x 600 view at scale 2 shows 400 x 300 map pixels. The int cast truncates.
        visibleRect.size.width = (int)(visibleRect.size.width / this.scale);
        visibleRect.size.height = (int)(visibleRect.size.height / this.scale);

        // Only draw tiles when the clip bounds are not empty
        if (canDraw)
        {
            drawTiles(visibleRect, canvas);
        }
        
        // Execute overlay
        if (overlay != null)
        {
            // Runs every frame after the tiles are drawn, so the overlay repaints with the same
            // scale and origins.
            overlay.setViewport(visibleOrigin(), scale, origin);
            overlay.invalidate();
        }
    }
    
    /**
     * The provider fills drawOffset and gridSize and returns gridSize.width * gridSize.height
     * names in row order. A null list draws nothing, and a null name leaves a gap.
     */
    private void drawTiles(TileRect visibleRect, Canvas canvas)
    {
        // The tile size is fetched once, on the first draw, and then kept.
        if (tileSize == null) tileSize = dataSource.getTileSize(this);

        // This mutates the caller's rectangle. onDraw recopies it from viewport each frame, so the
        // shift does not accumulate.
        visibleRect.origin.xPos += origin.xPos;
        visibleRect.origin.yPos += origin.yPos;
        ArrayList<String> tileNames = dataSource.getTileNames(this, visibleRect, centre.zoom, drawOffset, gridSize);
        if (tileNames == null) return;

        // Start drawing
        int xStart;
        int xEnd;
        int yStart;
        int yEnd;

        // Loop over grid rows and columns
        for (int y = 0; y < gridSize.height; y++)
        {
            for (int x = 0; x < gridSize.width; x++)
            {
                /* Calculate drawn area and check intersection against clip bounds
                 * If tile is outside the clip rectangle no need to draw this time
                 */
                xStart  = (x * tileSize.width) - drawOffset.xPos + origin.xPos;
                yStart  = (y * tileSize.height) - drawOffset.yPos + origin.yPos;
                // At scale 1, with 256 px tiles and drawOffset.xPos 100, column 2 spans x 412 to 668.
                xEnd = xStart + tileSize.width;
                yEnd = yStart + tileSize.height;
                
                // Row 1, column 2 in a grid 5 wide is index 7.
                String tileName = tileNames.get((y * gridSize.width) + x);
                if (tileName == null) continue;

                
                // Check if the tile is within the clip rectangle
                if (canvas.quickReject(xStart, yStart, xEnd, yEnd, Canvas.EdgeType.BW)) continue;
                
                int bmpX = xStart;
                int bmpY = yStart;
                
                // Load bitmap for current tile
                try
                {
                    // While dragging, tiles use dragPaint, which has neither anti-aliasing nor
                    // bitmap filtering set.
                    if (!dragging)
                    {
                        canvas.drawBitmap(getTileBitmap(tileName), bmpX, bmpY, tilePaint);
                    }
                    else
                    {
                        canvas.drawBitmap(getTileBitmap(tileName), bmpX, bmpY, this.dragPaint);
                    }
                }
                catch (Exception e)
                {
                    // A failed load or draw is logged, and only that tile is skipped.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Return the bitmap for the map tile
     * 
     * @param mapName
     */
    private Bitmap getTileBitmap(String mapName)
    {
        return BitmapTileCache.getInstance().loadTile(mapName);
    }
    
    /**
     * Returns the provider-defined map bounds at that zoom; clamping and fitting compare against
     * them.
     */
    public TileRect viewportAtZoom(int zoom)
    {
        // Get viewport for active zoom at max zoom level
        return this.dataSource.getZoomViewport(this, zoom);
    }
    
    /**
     * Get viewport at current centre
     */
    private TileRect viewportAtCentre()
    {
        return viewportFor(centre);
    }
    
    /**
     * Return rectangle representing current maximum tile range
     */
    public TileRect getVisibleRectangle()
    {
        return viewportAtCentre();
    }

    /**
     * Moves the shared viewport field onto the point, then returns an independent copy sized by 1
     * / scale.
     */
    private TileRect viewportFor(TilePoint centre)
    {
        // Get visible rectangle using full scale unit
        viewport.centreOn(centre);
        
        // Return clone
        TileRect rectangle = new TileRect();
        rectangle.copyFrom(viewport);
        rectangle.size.width = (int)(rectangle.size.width / scale);
        rectangle.size.height = (int)(rectangle.size.height / scale);
        
        return rectangle;
    }


    /**
     * Handle touch motion events
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Trigger click to avoid accessibility warning
        v.performClick();
        
        // Touch positions are divided by scale so that gestures work in map pixels.
        int x = (int)(event.getX() / scale);
        int y = (int)(event.getY() / scale);
        int pc = event.getPointerCount();
        
        // Masking drops the pointer index bits, so a second finger's down matches
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Anchor drag points
                beginPress(x, y);
                break;
                
            // The pinch only takes over once the fingers are more than 10 map pixels apart.
            // Fingers closer than that leave gestures unlocked.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers detected so calculate distance and set zoom
                pinchDistance = pinchSpan(event);

                // If the fingers are far enough apart lock other gestures
                if (pinchDistance > 10) {
                	// Lock pressed point for zooming
                	gestureLocked = true;
                	zooming = true;
                	setPinchCentre(pinchCentre, event);
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Multiple fingers down
                if (pc > 1) {
                    applyPinchZoom(event);
                } else {
                	// Check if dragging or zooming
                	if (!gestureLocked)
                		dragTo(x, y);
                }
                break;
                
            case MotionEvent.ACTION_UP:
            	// Pause tile loading unless the previous action was the initial press
            	if (lastAction != MotionEvent.ACTION_DOWN) stopTileLoading();
            	// A press that never passed the drag threshold counts as a tap. The lock stays
            	// until this up, so after a pinch the remaining finger cannot drag.
            	if (!dragging && !zooming) onTap(x, y);
            	dragging = false;
            	zooming = false;
            	gestureLocked = false;
            	dataSource.settleCentre();
                break;
                
            case MotionEvent.ACTION_CANCEL:
                stopTileLoading();
            	dragging = false;
            	zooming = false;
            	gestureLocked = false;
            	break;
        }

        // The first event after a down, unless it is the up itself, cancels queued loads and the
        // pending clear task.
        if ((lastAction == MotionEvent.ACTION_DOWN) && (event.getAction() != MotionEvent.ACTION_UP))
        {
            cancelPendingLoads();
        }

        lastAction = event.getAction();
        
        postInvalidate();

        // Returning false lets the view's own touch handling run after this listener.
        return false;
    }
    
    /**
     * -1 matches no action, so the first event is never treated as following a down.
     */
    private int lastAction = -1;
    
    /**
     * Interrupt current tile loading
     */
    private void stopTileLoading()
    {
        this.dataSource.pauseTileLoads();
    }
    
    /**
     * Cancel queued tile loads and any pending clear task
     */
    private void cancelPendingLoads()
    {
        this.dataSource.cancelTileLoads();
        handler.removeCallbacks(clearRunnable);
    }
    
    /**
     * Apply the current pinch zoom to the map based on latest event value
     * 
     * @param event The latest event to apply
     */
    private void applyPinchZoom(MotionEvent event)
    {
        // Apply pinch zooming
        float newDistance = pinchSpan(event);
        // When the span has more than doubled or halved relative to the reference, the reference
        // is doubled or halved once. Example: a reference of 100 and a span of 250 give a
        // reference of 200, and scale is multiplied by sqrt(1.25), about 1.118.
        if ((newDistance / 2) > pinchDistance)
            pinchDistance = (pinchDistance * 2);
        else if ((newDistance * 2) < pinchDistance)
            pinchDistance = (pinchDistance / 2);

        // See if we need to rescale image
        if (newDistance > 10)
        {
            // The reference only resets to the new span when fitScaleToBounds reports a fitted
            // scale. Moves at an unchanged span therefore keep multiplying scale.
            scale = (float) (scale * (Math.sqrt(newDistance / pinchDistance)));

            // If scale supports at least one zoom increase/decrease change distance
            if (fitScaleToBounds()) pinchDistance = newDistance;
        }
    }
    
    /**
     * Return the span of the latest pinch gesture
     * 
     * @param event Pinch gesture motion event
     * @return distance between initial touch points
     */
    private float pinchSpan(MotionEvent event)
    {
        // Needs at least two pointers, because getX(1) throws otherwise. The result is in map
        // pixels: fingers 60 and 80 px apart on the two axes at scale 1 give 100.
        float x = (event.getX(0) - event.getX(1)) / scale;
        float y = (event.getY(0) - event.getY(1)) / scale;
        return (float) Math.sqrt(x * x + y * y);
    }
    
    /**
     * Check the current scale is valid for the current map
     * 
     * @return true if the scale is valid
     */
    private boolean fitScaleToBounds()
    {
        // Keeps scale within 0.5 to 4, stepping the provider's zoom when scale leaves that range
        // and clamping when no step is allowed. Between 0.5 and 1 it shrinks scale so the view is
        // no larger than the map. The centre is always re-clamped. Returns true only when that fit
        // was applied.
        boolean result = false;

        // If over zoomed
        if (scale > 1.0f)
        {
            // Zoom has been exceeded
            if (scale > 4.0f)
            {
                // Step zoom level if allowed
                if (dataSource.canZoomIn(this, centre.zoom))
                {
                    // anchorPoint takes the new zoom so that a drag resumed from it stays on this
                    // level.
                    stepZoomOut();

                    // Update anchor zoom
                    anchorPoint.zoom = centre.zoom;
                }
                else
                {
                    // clamp to zoom boundary
                    scale = 4.0f;
                }
            }
        }
        else if (scale < 1.0f)
        {
            // Zoom has been exceeded
            if (scale < 0.5f)
            {
                // Step zoom level if allowed
                if (dataSource.canZoomOut(this, centre.zoom))
                {
                    stepZoomIn();

                    // Update anchor zoom
                    anchorPoint.zoom = centre.zoom;
                }
                else
                {
                    // clamp to zoom boundary
                    scale = 0.5f;
                }
            }
            else
            {
                // Set scale based on whether width or height is bigger than allowed
                TileRect maxViewport = viewportAtZoom(centre.zoom);
                TileRect visible = viewportAtCentre();
                visible.origin.xPos += origin.xPos;
                visible.origin.yPos += origin.yPos;
                
                float maxYScale = 1.0f;
                float maxXScale = 1.0f;
                boolean scaleSet = false;

                if (visible.size.height > maxViewport.size.height)
                {
                    // Example: a view 800 px high at scale 0.7 shows about 1142 map pixels.
                    // Against a map 1000 high, scale becomes 0.8, which shows exactly 1000.
                    maxYScale = ((float)viewport.size.height / (float)maxViewport.size.height);
                    scaleSet = true;
                }

                if (visible.size.width > maxViewport.size.width)
                {
                    maxXScale = ((float)viewport.size.width / (float)maxViewport.size.width);
                    scaleSet = true;
                }

                if (scaleSet)
                {
                    // The smaller ratio makes both axes fit. An axis within bounds keeps 1.0, so
                    // this never raises scale above 1.
                    scale = Math.min(maxYScale, maxXScale);
                    result = true;
                }
            }
        }

        // Ensure centre is within bounds
        clampCentre();

        return result;
    }
    
    
    /**
     * Return the points at the centre of the two pinch positions
     * 
     * @param anchor Anchor point to use to store result
     * @param event The latest event to use to calculate the result
     */
    private void setPinchCentre(TilePoint anchor, MotionEvent event)
    {
        // Computes the midpoint in map pixels: x 100 and 300 at scale 2 give 100.
        int x = (int)((event.getX(0) + event.getX(1)) / scale / 2);
        int y = (int)((event.getY(0) + event.getY(1)) / scale / 2);
        
        anchor.set(x, y, centre.zoom);
    }

    /**
     * Anchor initial press point and prepare to drag
     * 
     * @param x X position
     * @param y Y position
     */
    private void beginPress(int x, int y)
    {
        // Drag offsets apply to the centre as it was at press time, so they do not accumulate
        // across moves.
        downPoint.set(x, y, 0);
        anchorPoint.copyFrom(centre);
    }
    
    private void onTap(int x, int y)
    {
        // Get current visible rectangle and use this to calculate point
        // to pass to tap handler
        TileRect rectangle = viewportAtCentre();
        
        dataSource.onTileTap(this, rectangle.origin.xPos + x + origin.xPos, rectangle.origin.yPos + y + origin.yPos, centre.zoom);
    }
    
    /**
     * Handles dragging gestures
     * 
     * @param x Current touch X position
     * @param y Current touch Y position
     */
    private void dragTo(int x, int y)
    {
        // The threshold is checked on every move, separately for each axis. Once it is passed,
        // dragging stays true until the up.
        int zoom = centre.zoom;

        // Set current drag point
        dragPoint.set(x, y, zoom);

        // Calculate difference between the current touch location and the earlier down point
        TilePoint diff = dragPoint.subtract(downPoint);

        // Drag had passed threshold so start drag
        if (Math.abs(diff.xPos) > dragThreshold || Math.abs(diff.yPos) > dragThreshold)
        {
            dragging = true;

            // Reset centre based on difference between anchored value from touch down
            centre.copyFrom(anchorPoint);
            // The centre moves opposite the finger: a 30 px drag to the right puts centre x 30 to
            // the left of the anchor.
            centre.subtract(diff);

            // Confirm new drag position to keep background image on screen
            clampCentre();
        }
    }

	
}
