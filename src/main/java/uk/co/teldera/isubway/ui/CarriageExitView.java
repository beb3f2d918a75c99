/*
 * Draws a horizontal row of train carriages for a route and marks each carriage that has a segment
 * whose status equals that carriage's number. A marked carriage shows either a front, middle or
 * back text label, or the number on a circle or a box. The constructor picks the colours and
 * labels. onMeasure fits the row to the width it is offered by shrinking carriageWidth, and onDraw
 * then lays the carriages out left to right using that width. Slot i is matched against number
 * carriageCount - i, so the leftmost slot carries the highest number and the rightmost slot, drawn
 * as an arrow, carries number 1.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.route.RouteSegment;
import uk.co.teldera.isubway.model.route.RouteSegmentList;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class CarriageExitView extends View {

    private static final float displayDensity = SubwayApplication.getAppContext().getResources().getDisplayMetrics().density;

    private static final float carriageHeight = Utils.dpToPx(20f);
    /**
     * Held per instance. The four-argument constructor sets the preferred width, and onMeasure
     * narrows the drawn width of this view only.
     */
    private float preferredCarriageWidth = Utils.dpToPx(36f);
    private float carriageWidth = preferredCarriageWidth;
    /**
     * Static, unlike the widths: setCarriageSpacing changes the gap for every instance, and both
     * onMeasure and onDraw read it.
     */
    private static float carriageSpacing = Utils.dpToPx(1f);
    private static final float arrowInset = Utils.dpToPx(8f);
    /**
     * circleSize and innerCircleSize differ by 2 dp, so in the numbered style the white inner disc
     * leaves a 1 dp grey ring; circleSize also sets the vertical centre used for text.
     */
    private static final float circleSize = Utils.dpToPx(26f);
    private static final float rowHeight = Utils.dpToPx(26f);
    private static final float innerCircleSize = Utils.dpToPx(24f);

    private Paint paint = new Paint();
    private int carriageCount;
    private RouteSegmentList train;
    private boolean tubeMapMode = false;
    private boolean useHighlightStyle = false;
    private int highlightBorderColor = 0;
    private int highlightBackgroundColor = 0;
    private int inactiveBackgroundColor = 0;
    private int highlightTextColor = 0;
    private String[] labels;
    private Rect textBounds = new Rect();
    private String explanation;

    public CarriageExitView(Context c, int carriages, RouteSegmentList train) {

        super(c);

        // The receiver here and in the checks below is the literal "newyork", so only the
        // "newyork" check matches: highlight colours and labels are loaded, tubeMapMode stays
        // false, and the inactive background comes from the last branch.
        if ("newyork".contains("tubemap")) tubeMapMode = true;

        if ("newyork".contains("newyork")) {
            applyHighlightColors();
            loadLabels();
        }

        if ("newyork".contains("berlin")) {
            loadLabels();
            highlightBorderColor = ContextCompat.getColor(getContext(), R.color.carriage_exit_inactive_background);
            highlightBackgroundColor = ContextCompat.getColor(getContext(), R.color.berlin_carriage_exit_highlight_background);

            highlightTextColor = ContextCompat.getColor(getContext(), R.color.berlin_carriage_exit_highlight_text);
            useHighlightStyle = true;
        }

        if ("newyork".contains("berlin")) {
            inactiveBackgroundColor = ContextCompat.getColor(c, R.color.berlin_carriage_exit_inactive_background);
        } else if ("newyork".contains("tubemap")) {
            inactiveBackgroundColor = ContextCompat.getColor(c, R.color.tubemap_carriage_exit_inactive_background);
        } else {
            inactiveBackgroundColor = ContextCompat.getColor(c, R.color.carriage_exit_inactive_background);
        }

        carriageCount = carriages;
        this.train = train;
    }

    public CarriageExitView(Context c, int carriages, RouteSegmentList train, int carriageWidthDp) {
        this(c, carriages, train);
        // Runs after the base constructor and sets the width of this view only.
        preferredCarriageWidth = Utils.dpToPx(carriageWidthDp);
        carriageWidth = preferredCarriageWidth;
    }


    /**
     * Index 0 is the label for when any carriage will do; onDraw picks indexes 1 to 3 by carriage
     * number, with 1 being the front.
     */
    private void loadLabels() {
        labels = new String[4];
        labels[0] = getContext().getString(R.string.any);
        labels[1] = getContext().getString(R.string.front);
        labels[2] = getContext().getString(R.string.middle);
        labels[3] = getContext().getString(R.string.back);
    }

    /**
     * Writes the static spacing, so it affects all views; nothing here requests a new layout, so
     * it takes effect at the next measure and draw.
     */
    public void setCarriageSpacing(int carriageSpacingDp) {
        carriageSpacing = Utils.dpToPx(carriageSpacingDp);
    }

    private void applyHighlightColors() {
        highlightBorderColor = ContextCompat.getColor(getContext(), R.color.carriage_exit_highlight_border);
        highlightBackgroundColor = ContextCompat.getColor(getContext(), R.color.background_colour);

        highlightTextColor = ContextCompat.getColor(getContext(), R.color.carriage_exit_highlight_text);
        useHighlightStyle = true;
    }

    @Override
    public void onDraw(Canvas canvas) {

        this.setBackgroundColor(Color.TRANSPARENT);

        float x = 4;
        // The carriage body is 20 dp tall inside a 26 dp row, so centring it leaves 3 dp above and
        // below.
        float y = (rowHeight - carriageHeight) / 2;

        // A disrupted route draws nothing at all, not even the inactive carriages.
        if (train.hasDisruption()) return;

        for (int i = 0; i < carriageCount; i++) {

            // Every slot first gets the inactive fill, and a matching segment then paints over it.
            paint.setColor(inactiveBackgroundColor);

            paint.setAntiAlias(true);
            drawCarriageShape(i, x, y, canvas, Style.FILL);

            // With three carriages, slots 0, 1 and 2 look up numbers 3, 2 and 1, which the
            // highlight style shows as back, middle and front.
            RouteSegment carriage = getCarriageByNumber(carriageCount - i);

            if (carriage != null) {

                if (useHighlightStyle) {
                    paint.setColor(highlightBackgroundColor);
                    drawCarriageShape(i, x, y, canvas, Style.FILL);

                    paint.setColor(highlightBorderColor);
                    // The stroke pass leaves paint in STROKE style, which is why the style is
                    // reset to FILL before text here and in the other branch.
                    paint.setStrokeWidth(3);
                    drawCarriageShape(i, x, y, canvas, Style.STROKE);

                    paint.setColor(highlightTextColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Utils.dpToPx(12f));

                    // carriageCount - i runs from carriageCount down to 1 and indexes the four
                    // labels directly.
                    String label = labels[carriageCount - i];

                    // every carriage is listed, so any carriage will do
                    if (train.segments.size() == carriageCount) label = labels[0];

                    paint.getTextBounds(label, 0, label.length(), textBounds);
                    // textBounds is measured from the baseline, so its top is negative;
                    // (circleSize - top) / 2 centres the text's height within the circle's height,
                    // and subtracting centerX centres it across the carriage.
                    canvas.drawText(label, (int) ((carriageWidth / 2) - textBounds.centerX() + x), (int) ((-textBounds.top + circleSize) / 2), paint);
                } else {
                    // carriage number, drawn on a circle or a box
                    float cx = x + (carriageWidth - circleSize) / 2;

                    if (tubeMapMode) {
                        // Stop id 0 gets a black square with yellow text; any other segment gets a
                        // circle in its line's colour, taken from the graph at
                        // RoutePlannerState.initialIndex, with black or white text chosen by
                        // darkText.
                        if (carriage.getStopId() == 0) {
                            paint.setColor(Color.BLACK);
                            canvas.drawRect(cx, 0, cx + circleSize, circleSize, paint);
                            paint.setColor(Color.YELLOW);
                        } else {
                            Line line = DataManager.getGraph(RoutePlannerState.initialIndex).lineAt(carriage.getLineId());
                            paint.setColor(line.colour);
                            canvas.drawCircle(carriageWidth / 2 + x, rowHeight / 2, circleSize / 2, paint);

                            paint.setColor(line.darkText ? Color.BLACK : Color.WHITE);
                        }
                    } else {
                        paint.setColor(Color.GRAY);
                        canvas.drawCircle(carriageWidth / 2 + x, rowHeight / 2, circleSize / 2, paint);

                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(carriageWidth / 2 + x, rowHeight / 2, innerCircleSize / 2, paint);

                        paint.setColor(Color.BLACK);
                    }

                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Utils.dpToPx(20f));

                    // The number shown is the segment's status, the same value that matched it to
                    // this slot.
                    String status = (carriage.getStatus()) + "";
                    paint.getTextBounds(status, 0, status.length(), textBounds);
                    canvas.drawText(status, (int) ((carriageWidth / 2) - textBounds.centerX() + x), (int) ((-textBounds.top + circleSize) / 2), paint);
                }

            }

            // Advancing by the width onMeasure settled on keeps slot positions consistent with the
            // measured width.
            x += carriageWidth + carriageSpacing;
        }
    }

    /**
     * Every slot but the last is a plain rectangle; the last, rightmost one is a pentagon whose
     * right end narrows over arrowInset to a point at mid-height. The style is set here, so
     * callers set only the colour.
     */
    private void drawCarriageShape(int i, float x, float y, Canvas canvas, Style style) {
        paint.setStyle(style);

        if (i < carriageCount - 1) {
            canvas.drawRect(x, y, x + carriageWidth, y + carriageHeight, paint);
        } else {
            Path arrowPath = new Path();
            arrowPath.moveTo(x, y);
            arrowPath.lineTo(x + carriageWidth - arrowInset, y);
            arrowPath.lineTo(x + carriageWidth, y + carriageHeight / 2);
            arrowPath.lineTo(x + carriageWidth - arrowInset, y + carriageHeight);
            arrowPath.lineTo(x, y + carriageHeight);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Starting again from the preferred width lets a later, wider measure undo earlier
        // shrinking.
        carriageWidth = preferredCarriageWidth;
        int desiredWidth = (int) ((carriageCount) * (carriageWidth + carriageSpacing));
        // desiredWidth counts one spacing per carriage, trailing gap included; height is one row
        // regardless of the carriage count.
        int desiredHeight = (int) rowHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST caps the desired width. For example, three carriages of 72 px with 2 px
            // spacing want 222 px; under an AT_MOST of 200 the shrink loop below stops at 64 px,
            // since 3 × 66 = 198.
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        // shrink the carriages until they all fit in the available width
        while (carriageWidth >= 1 && (int) ((carriageCount) * (carriageWidth + carriageSpacing)) > width) {
            // Shrinks this view's width one pixel per pass, starting again from the preferred
            // width on every measure, and never below zero.
            carriageWidth--;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * A linear scan that returns the first segment whose status equals the number, or null if none
     * does, in which case the slot stays inactive.
     */
    private RouteSegment getCarriageByNumber(int number) {
        for (RouteSegment segment : train.segments) {
            if (segment.getStatus() == number) return segment;
        }
        return null;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }
}
