package uk.co.teldera.isubway.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.datamanager.MapPointState;
import uk.co.teldera.isubway.utils.Utils;

/**
 * Represents a station link, the line between two stations, complete
 * with start and end point circles, and a zoom marker.
 */
public class StationLinkView extends View {

    /**
     * Reused for every part of the drawing, so each step below sets colour, style and size again
     * before drawing.
     */
    private Paint paint; 				  // The "pen" used for draw
    private MapPointState link;  	  // The model data
    private float zoomScale;			  // Current pixel scaling

    // Screen density of the application context.
    private static final float density = SubwayApplication.getAppContext().getResources().getDisplayMetrics().density;
    // The default size of the drawn line circles, from the centre to the edge
    private static final float dotRadius = Utils.dpToPx( 1.0f );
    // The default width of the drawn line in pixels
    private static final float strokeWidth = Utils.dpToPx( 3.0f );

    /**
     * Start and end are relative to the view corner (xPos, yPos) and unscaled. Start is always the
     * upper point, so start.yPos is 0. For markers (10,50) and (30,20) the corner is (10,20),
     * start is (20,0) and end is (0,30).
     */
    private TilePoint start;
    private TilePoint end;

    /**
     * Upper-left corner of the box around both markers, in unscaled map units.
     */
    private int xPos;
    private int yPos;

    /**
     * Creates a new instance of the @link StationLinkView for the given link.
     *
     * @param link  The initial link details
     */
    public StationLinkView( Context context,  MapPointState link ) {
        super( context );

        // Created to allow quick drawing.
        paint = new Paint();

        this.link = link;

        // The marker coordinates of the link.
        // We need to normalise these so 0,0 is the upper left corner.
        TilePoint orgStart = this.link.getStartMarker();
        TilePoint orgEnd = this.link.getEndMarker();
        start = orgStart;
        end = orgEnd;
        // Make the upper point the start point
        if(this.link.getStartMarker().yPos > this.link.getEndMarker().yPos)
        {
            // Y grows downward, so the marker with the smaller y is the upper one.
            start = orgEnd;
            end = orgStart;
        }

        // Normalised so we can size the view.
        xPos = Math.min( this.link.getStartMarker().xPos,
                this.link.getEndMarker().xPos );
        yPos = Math.min( this.link.getStartMarker().yPos,
                this.link.getEndMarker().yPos );

        // Move the normalised coordinates, so 0,0 is the corner of the view.
        start = new TilePoint( start.xPos - xPos, start.yPos -yPos );
        end = new TilePoint( end.xPos - xPos, end.yPos - yPos );

        // Stays 1 until setZoomScale is called.
        zoomScale = 1;
    }
    /**
     * Draws the link from start to end coordinates.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Transparent background.
        setBackgroundColor(Color.TRANSPARENT);

        // Draw the line from start to end (full scaled)
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth * zoomScale);
        paint.setStyle(Paint.Style.STROKE);

        // Draw line to canvas
        canvas.drawLine(
                start.xPos * zoomScale,
                start.yPos * zoomScale,
                end.xPos * zoomScale,
                end.yPos* zoomScale,
                paint);

        // Draw outer circles to Canvas
        canvas.drawCircle(start.xPos * zoomScale, start.yPos * zoomScale,
                (dotRadius * 2.0f) * zoomScale, paint);
        // With STROKE style these are black rings of radius 2 * dotRadius, which is 2dp at scale
        // 1.
        canvas.drawCircle(end.xPos * zoomScale, end.yPos * zoomScale,
                (dotRadius * 2.0f) * zoomScale, paint);
        // Draw Inner Circles to canvas
        paint.setColor(Color.WHITE);
        // The white fill has the same radius and comes after the line and rings. It covers the
        // line ends and the inner half of each ring, leaving a black outline around a white dot.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle( start.xPos * zoomScale, start.yPos * zoomScale,
                (dotRadius * 2.0f) * zoomScale, paint);
        canvas.drawCircle( end.xPos * zoomScale, end.yPos * zoomScale,
                (dotRadius * 2.0f) * zoomScale, paint);

        // Zoom number
        String zoomString = " "+link.getZoom();
        // Identical to the stroke color
        paint.setColor(Color.BLACK);
        // computeLabelPosition measures the text with this paint, so the text size must be set
        // before calling it.
        paint.setTextSize(Utils.dpToPx(zoomScale * 14));
        paint.setTextAlign(Paint.Align.CENTER);

        // Draw the label beside the middle of the line, offset
        // perpendicular to it so it doesn't draw over the line.
        TilePoint tp = computeLabelPosition();
        canvas.drawText(zoomString, tp.xPos,tp.yPos,paint);
    }

    /**
     * Compute the position using a simple
     * matrix rotation on the zoom text.
     */
    private TilePoint computeLabelPosition() {
        // For a vertical or sloped line, rotating (dx, dy) by 270 degrees gives (dy, -dx): a
        // straight down line of length d puts the label to the right. A horizontal line is rotated
        // by 90 degrees instead, giving (0, dx), so the label goes below or above depending on the
        // marker order.
        float degree = 0;
        // The line direction is rotated by 90 or 270 degrees
        // to get the offset direction of the label.
        if (start.yPos == end.yPos) {
            // Horizontal line
            degree = 90;
        } else {
            degree =  270;
        }
        // Rotate the line direction, then translate the text
        // along it by the size of the text bounds.
        Rect bounds = new Rect();
        String zoomString = " "+link.getZoom();
        paint.getTextBounds( zoomString, 0, zoomString.length(), bounds );
        double xNew = (end.xPos - start.xPos)*zoomScale* Math.cos(Math.toRadians(degree)) -
                (end.yPos - start.yPos)*zoomScale * Math.sin(Math.toRadians(degree));
        double yNew = (end.xPos - start.xPos)*zoomScale * Math.sin(Math.toRadians(degree)) +
                (end.yPos - start.yPos)*zoomScale * Math.cos(Math.toRadians(degree));
        double mag = Math.hypot(xNew,yNew);
        // Midpoint of the line in scaled pixels.
        double xStart = (start.xPos + end.xPos)*zoomScale/2;
        double yStart = (start.yPos + end.yPos)*zoomScale/2;
        double x = xStart + (xNew/mag)*bounds.width();
        // drawText places the baseline at y, so half the text height is added to move the label
        // down. The x centring comes from Paint.Align.CENTER.
        double y = yStart + (yNew/mag)*bounds.height() + (bounds.height()/2);

        return new TilePoint((int)x,(int)y);
    }

    /**
     * Gets the initial y position of this station link
     */
    public int getYPos() { return yPos; }

    /**
     * Gets the initial x position of this station link
     */
    public int getXPos() { return xPos; }


    /**
     * Sets the scale multiplier for the view.
     */
    public void setZoomScale( float zoom ) {
        // Callers pass the map zoom. The tile resolution factor is applied here, matching the
        // factor StationOverlay applies to positions.
        this.zoomScale = scaleForResolution(zoom);
    }
    private float scaleForResolution(float fZoomScale) {
        // The resolution is always taken from map 0, whatever the level.
        Utils.TileResolution res = Utils.getTileResolution(SubwayApplication.getInstance().getResources(), ConfigManager.getInstance().getMap(0));

        // LOW_RES halves the scale, XHIGH_RES multiplies it by 1.5 and XXHIGH_RES doubles it. Any
        // other resolution leaves it unchanged. For example, zoom 2 on XHIGH_RES gives 3.
        if (res == Utils.TileResolution.LOW_RES) {

            fZoomScale /= 2.0f;

        }
        else if (res == Utils.TileResolution.XHIGH_RES) {

            fZoomScale *= 3;
            fZoomScale /= 2;
        }
        else if (res == Utils.TileResolution.XXHIGH_RES) {

            fZoomScale *= 2;
        }
        return fZoomScale;
    }

}
