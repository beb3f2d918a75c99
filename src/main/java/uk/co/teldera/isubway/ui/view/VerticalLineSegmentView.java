/*
 * Paints one vertical piece of a route leg on a transparent canvas. onSizeChanged records the size
 * and calls setUpInternal, which needs both routeLeg and a non-zero width before it builds the
 * paints and legStyle. onDraw paints the styled leg only once legStyle exists, and shows a cleared
 * canvas until then. If routeLeg is assigned after layout, setUpInternal has to be called again,
 * because nothing else here calls it. In a right-to-left locale the whole drawing is mirrored
 * about the view's centre.
 */
package uk.co.teldera.isubway.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import drawing.LineStyle;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;
import uk.co.teldera.isubway.model.routeplanner.RouteSegmentType;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

/**
 * Draws one vertical strip of a route leg. The line style of routeLeg's line (routeLeg.lineId) picks the look:
 * spaced circles for "walking", a filled bar for "solid" or "outline", and square blocks for
 * "dashed". START legs get rounded top corners and STOP legs rounded bottom corners.
 */
public class VerticalLineSegmentView extends View {

    public RouteLeg routeLeg;

    /**
     * Only the colour lookup in setUpInternal reads this, and it is passed to lineAt, so it needs
     * a value before setup gets past its two guards.
     */
    public Integer lineId;
    public final Paint fillPaint = new Paint();
    public final Paint outlinePaint = new Paint();
    public final Paint blackPaint = new Paint();
    public final Paint greyPaint = new Paint();
    /**
     * Pixel size copied in onSizeChanged; a width of 0 means layout has not happened yet, and
     * setUpInternal returns without building legStyle.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    /**
     * Stays null until setUpInternal has both a leg and a size; while it is null, onDraw only
     * clears the canvas.
     */
    public LineStyle legStyle;

    /**
     * Set in onSizeChanged to 60% of the width, e.g. 50 px wide gives 30; only the placeholder at
     * the end of onDraw uses it, and only as half of that value.
     */
    public int circleRadius = 0;

    public VerticalLineSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setUpInternal() {

        // Both early returns leave legStyle as it was, so a later call made after routeLeg is set
        // or after layout still does the full setup.
        if (routeLeg == null) {
            Logger.log("VerticalLineSegmentView", "setUpInternal no route yet");
            return;
        }

        if (viewWidth == 0) {
            Logger.log("VerticalLineSegmentView", "setUpInternal not ready yet");
            return;
        }

        // Alpha 127 of 255 makes the placeholder fill about half transparent; onDraw uses
        // fillPaint only in its final placeholder branch.
        fillPaint.setColor(getContext().getColor(R.color.medium_grey));
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(127);

        // outlinePaint draws the white inner shape that turns a filled bar into an outlined one.
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setAlpha(255);

        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setAlpha(255);

        greyPaint.setColor(Color.DKGRAY);
        greyPaint.setAntiAlias(true);
        greyPaint.setAlpha(255);

        if (routeLeg == null) return;

        // Each call builds a new LineStyle and assigns it to the field only at the end, replacing
        // any earlier one.
        LineStyle legStyle = new LineStyle();

        legStyle.paint = new Paint();
        // The colour is looked up by lineId, while the outline mode below is looked up by
        // the leg's own line (routeLeg.lineId).
        legStyle.paint.setColor(DataManager.getCurrentGraph().lineAt(lineId).colour);

        if (routeLeg.segmentImageAsset.contains("walk")) {
            legStyle.paint.setAlpha(255);
        } else {
            legStyle.paint.setAlpha(255);
        }
        legStyle.paint.setAntiAlias(true);
        // outlineMode keeps the line's style string; onDraw compares it with "outline" to decide
        // whether to draw the white inner shape.
        legStyle.outlineMode = DataManager.getCurrentGraph().lineAt(routeLeg.lineId).style;

        Logger.log("VerticalLineSegmentView", "setUpInternal added leg");
        this.legStyle = legStyle;

    }


    @Override
    public final void onDraw(final Canvas canvas) {

        // Transparent in the default blend mode leaves the canvas unchanged, so anything around
        // the shapes stays see-through.
        canvas.drawColor(Color.TRANSPARENT);

        // Styled drawing happens only outside the layout editor and only with a built legStyle;
        // every other case falls through to the clearing or placeholder code below.
        if (!isInEditMode() && legStyle != null) {
            // Mirroring with a scale of -1 about the centre flips the drawing for right-to-left
            // locales; the save and restore pair removes the scale again afterwards.
            boolean isCurrentLanguageRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

            canvas.save();
            if (isCurrentLanguageRTL) {
                canvas.scale(-1, 1, viewWidth / 2f, viewHeight / 2f);
            }

            final RectF areaRect = new RectF(0, 0, viewWidth, viewHeight);
            final RectF innerRect = new RectF(4, 4, viewWidth - 4, viewHeight - 4);
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so topRadii rounds only the top corners by 80 px and bottomRadii only
            // the bottom ones.
            float[] topRadii = new float[]{80, 80, 80, 80, 0, 0, 0, 0};
            float[] bottomRadii = new float[]{0, 0, 0, 0, 80, 80, 80, 80};
            if (DataManager.getCurrentGraph().lineAt(routeLeg.lineId).style.equals("walking")) {
                // The radius is a third of the width and the step is 2.6 radii, leaving a gap of
                // 0.6 radius; e.g. width 30 and height 200 give radius 10, step 26 and 7 circles
                // centred at y 15, 41 and so on up to 171.
                int radius = viewWidth / 3;
                double increment = radius * 2.6;

                // Truncating keeps only whole steps, so any leftover height at the bottom stays
                // empty.
                int numCircles = (int) (viewHeight / increment);
                // The first centre sits half a width down; with a radius of a third of the width,
                // this leaves a small margin at the top.
                int y = viewWidth / 2;

                for (int i = 0; i < numCircles; i++) {
                    canvas.drawCircle(viewWidth / 2, y, radius, legStyle.paint);
                    y = (int) (y + increment);
                }

            } else {

                Path myPath = new Path();
                Path outlinePath = new Path();

                if ((DataManager.getCurrentGraph().lineAt(routeLeg.lineId).style.equals("solid")) ||
                        DataManager.getCurrentGraph().lineAt(routeLeg.lineId).style.equals("outline")) {
                    // START rounds the top of the bar, STOP rounds the bottom, and any other
                    // segment type draws a plain rectangle.
                    if (routeLeg.segmentType == RouteSegmentType.START.getValue()) {
                        myPath.addRoundRect(areaRect, topRadii, Path.Direction.CW);
                        canvas.drawPath(myPath, legStyle.paint);
                        if (legStyle.outlineMode.equals("outline")) {
                            // The white shape is inset 12 px at the sides and top but runs to the
                            // bottom edge, so the coloured bar shows as a 12 px border that is
                            // open toward the next segment.
                            RectF outlineRect = new RectF(12, 12, viewWidth - 12, viewHeight);
                            outlinePath.addRoundRect(outlineRect, topRadii, Path.Direction.CW);
                            canvas.drawPath(outlinePath, outlinePaint);
                        }

                    } else if (routeLeg.segmentType == RouteSegmentType.STOP.getValue()) {
                        myPath.addRoundRect(areaRect, bottomRadii, Path.Direction.CW);
                        canvas.drawPath(myPath, legStyle.paint);
                        if (legStyle.outlineMode.equals("outline")) {
                            // Mirror of the START case: inset at the sides and bottom, open at the
                            // top, where it joins the segment above.
                            RectF outlineRect = new RectF(12, 0, viewWidth - 12, viewHeight - 12);
                            outlinePath.addRoundRect(outlineRect, bottomRadii, Path.Direction.CW);
                            canvas.drawPath(outlinePath, outlinePaint);
                        }
                    } else {
                        canvas.drawRoundRect(0, 0, viewWidth, viewHeight, 0, 0, legStyle.paint);
                        if (legStyle.outlineMode.equals("outline")) {
                            // Middle segments get side borders only, so stacked segments join into
                            // one continuous outlined bar.
                            canvas.drawRoundRect(12, 0, viewWidth - 12, viewHeight, 0, 0, outlinePaint);
                        }
                    }

                } else if (DataManager.getCurrentGraph().lineAt(routeLeg.lineId).style.equals("dashed")) {


                    // Each dash is a square as tall as the view is wide, with 4 px gaps between;
                    // e.g. width 20 and height 100 give 5 dashes, which for a START leg begin at y
                    // 0, 24, 48, 72 and 96, and the last is cut at the bottom edge to run from 96
                    // to 100.
                    int dashHeight = viewWidth;
                    int gap = 4;
                    int numDashes = viewHeight / dashHeight;

                    // Only a START leg begins flush with the top; every other leg begins after one
                    // gap, which separates it from the segment above.
                    int startY = routeLeg.segmentType == RouteSegmentType.START.getValue() ? 0 : (gap);


                    for (int i = 0; i < numDashes; i++) {

                        // The first dash of a START leg and the last dash of a STOP leg get the
                        // rounded ends; the last dash of any other leg is stretched or cut so that
                        // it ends exactly at the bottom edge.
                        if (routeLeg.segmentType == RouteSegmentType.START.getValue() && i == 0) {
                            RectF rectangle = new RectF(0, startY, viewWidth, startY + dashHeight);
                            myPath.addRoundRect(rectangle, topRadii, Path.Direction.CW);
                            canvas.drawPath(myPath, legStyle.paint);
                        } else if (routeLeg.segmentType == RouteSegmentType.STOP.getValue() && i == numDashes - 1) {
                            RectF rectangle = new RectF(0, startY, viewWidth, viewHeight);
                            myPath.addRoundRect(rectangle, bottomRadii, Path.Direction.CW);
                            canvas.drawPath(myPath, legStyle.paint);
                        } else {
                            if (i == numDashes - 1) {
                                canvas.drawRoundRect(0, startY, viewWidth, viewHeight, 0, 0, legStyle.paint);
                            } else if (i == 0) {
                                canvas.drawRoundRect(0, startY, viewWidth, startY + dashHeight, 0, 0, legStyle.paint);
                            } else {
                                canvas.drawRoundRect(0, startY, viewWidth, startY + dashHeight, 0, 0, legStyle.paint);
                            }
                        }
                        startY = startY + viewWidth + gap;
                    }

                }
            }
            canvas.restore();
            return;
        }

        // CLEAR mode wipes the pixels to fully transparent, so a view with no leg style shows
        // nothing.
        if (legStyle == null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            return;
        }

        // This point is reached only in edit mode with legStyle set, and there the placeholder is
        // painted in opaque grey.
        if (isInEditMode()) {
            fillPaint.setColor(Color.GRAY);
            fillPaint.setAlpha(255);
            fillPaint.setAntiAlias(true);
        }

        // The placeholder is a grey bar with a white dot centred 10 px from the top, whose radius
        // is half of circleRadius, i.e. 30% of the width.
        canvas.drawRoundRect(0, 0, viewWidth, viewHeight, 0, 0, fillPaint);
        canvas.drawCircle(viewWidth / 2, 10, circleRadius / 2, outlinePaint);


    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log("VerticalLineSegmentView", "onSizeChanged viewWidth [" + viewWidth + "]");
        this.viewWidth = w;
        this.viewHeight = h;

        circleRadius = (int) (viewWidth * 0.6);

        // Running setup here means a leg assigned before layout is prepared as soon as the width
        // is known.
        setUpInternal();

    }

}
