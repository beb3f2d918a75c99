/*
 * Draws a horizontal row of line markers, one per entry passed to setLines, as coloured circles,
 * short text labels or per-line bitmaps. setLines stores the lines, priority-sorting them when
 * ConfigManager.isTubemapIndex accepts the active map. onMeasure sizes the view to fit the row,
 * and onDraw walks the same list left to right. The mode flags come from comparisons between fixed
 * strings, so here useBitmaps is true while showLabels and filterLabels are false. shownLabels is
 * shared between abbreviateLabel and onDraw and is cleared at the end of each draw.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class LineCoverageView extends View {
    private ArrayList<Line> lines;
    private final float spacing = Utils.dpToPx(4f);
    private float circleRadius = Utils.dpToPx(12f);
    private final float defaultRadius = Utils.dpToPx(10f);
    private boolean showLabels;
    private boolean useBitmaps;
    private boolean filterLabels;
    private Paint circlePaint = new Paint();
    private Paint labelPaint = new Paint();
    ArrayList<String> shownLabels = new ArrayList<String>();

    public LineCoverageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Each comparison tests the constant "newyork" against another fixed string, so the
        // results never change at runtime.
        showLabels = "newyork".equalsIgnoreCase("mexico") || "newyork".equalsIgnoreCase("berlin") || "newyork".equalsIgnoreCase("hamburg");
        useBitmaps = "newyork".equalsIgnoreCase("barcelona") || "newyork".equalsIgnoreCase("boston") || "newyork".equalsIgnoreCase("newyork") || "newyork".equalsIgnoreCase("delhi") || "newyork".equalsIgnoreCase("munich");
        filterLabels = "newyork".equalsIgnoreCase("hamburg");
    }

    public void setLines(final ArrayList<Line> lines) {
        // Sorts the caller's list in place, so the caller sees the new order too.
        if (ConfigManager.isTubemapIndex(StationInfoFragment2.activeMap)) {
            Collections.sort(lines, new LineComparator());
        }

        // With useBitmaps true, the whole list is stored by reference. The colour filter below
        // runs only when both flags are false.
        if (this.showLabels || this.useBitmaps) {
            this.lines = lines;
        } else {
            // Keep only one line per colour
            this.lines = new ArrayList<Line>();

            // Keeps the first line of each colour in input order: colours red, blue, red, green
            // leave red, blue, green.
            for (final Line line : lines) {
                boolean isNewColour = true;
                for (final Line kept : this.lines) {
                    if (line.colour == kept.colour) {
                        isNewColour = false;
                    }
                }
                if (isNewColour) {
                    this.lines.add(line);
                }
            }
        }
    }

    /**
     * Orders by descending status, so higher status sorts first. Collections.sort is stable, so
     * lines with equal statuses keep their previous order.
     */
    private class LineComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            return compareByPriority((Line) o1, (Line) o2);
        }

        public int compareByPriority(final Line line, final Line line2) {
            if (line.status > line2.status) {
                return -1;
            } else if (line.status == line2.status) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if ("newyork".equalsIgnoreCase("munich")) {
            this.circleRadius = defaultRadius;
        }

        // Circles are drawn from their centre, so the first centre sits one radius in from the
        // left edge.
        float posi = this.circleRadius;

        if (isInEditMode()) {
            // Render placeholder circles in the layout editor
            for (int i = 0; i < 3; i++) {
                this.circlePaint.setColor(Color.GREEN);
                this.circlePaint.setAntiAlias(true);
                canvas.drawCircle(posi, this.circleRadius, this.circleRadius, this.circlePaint);

                if (i + 1 < 3) {
                    posi += (2 * this.circleRadius) + this.spacing;
                }
            }

            return;
        }

        if (this.lines == null) {
            return;
        }

        // Bitmap version always starts from the left end
        if (this.useBitmaps) {
            // Bitmaps are placed by their left edge, so the bitmap row starts at x = 0 and each
            // bitmap fills a 2r square. With r = 12dp and 4dp spacing, the lefts are 0, 28 and
            // 56dp.
            posi = 0;
        }

        for (int i = 0; i < this.lines.size(); i++) {
            final Line line = this.lines.get(i);
            this.circlePaint.setColor(line.colour);
            // On a tube map index, any line whose status is not 3 is drawn at alpha 25 of 255.
            // setAlpha must follow setColor because setColor overwrites the alpha too.
            if (line.status != 3 && ConfigManager.isTubemapIndex(StationInfoFragment2.activeMap)) {
                this.circlePaint.setAlpha(25);
            } else {
                this.circlePaint.setAlpha(255);
            }
            this.circlePaint.setAntiAlias(true);

            if (this.useBitmaps) {
                Bitmap bitmap = Utils.getLineBitmap(line);
                canvas.drawBitmap(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new Rect((int) posi, 0, (int) (posi + (2 * this.circleRadius)), (int) (2 * this.circleRadius)), this.circlePaint);
            } else if (showLabels) {
                // Skip lines whose abbreviated label has already been drawn
                boolean labelAlreadyShown = false;
                if (shownLabels != null && filterLabels) {
                    for (String shownLabel : shownLabels) {
                        if (line.name.toUpperCase(Locale.UK).contains(shownLabel)) {
                            labelAlreadyShown = true;
                            break;
                        }
                    }
                }
                // A skipped line also skips the position advance below, so the next drawn line
                // takes its slot.
                if (labelAlreadyShown) {
                    continue;
                }

                // Render circle and label
                canvas.drawCircle(posi, this.circleRadius, this.circleRadius, this.circlePaint);

                String label = line.name.toUpperCase(Locale.UK);
                label = abbreviateLabel(label);
                // Labels are cut to at most three characters, and a single-character label gets a
                // text size of 1.5r instead of r.
                if (label.length() > 3) {
                    label = label.substring(0, 3);
                }

                this.labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
                this.labelPaint.setTextAlign(Paint.Align.CENTER);
                this.labelPaint.setAntiAlias(true);
                this.labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                if (label.length() == 1) {
                    this.labelPaint.setTextSize((float) (1.5 * this.circleRadius));
                } else {
                    this.labelPaint.setTextSize(this.circleRadius);
                }

                final float x = posi;
                // This computes the baseline for vertical centring. Ascent is negative, so with
                // ascent -9 and descent 3 the baseline lands 3px below the canvas midline.
                final int y = (int) ((canvas.getHeight() / 2) - ((this.labelPaint.descent() + this.labelPaint.ascent()) / 2));

                canvas.drawText(label, x, y, this.labelPaint);
            } else {
                // Render circle
                canvas.drawCircle(posi, this.circleRadius, this.circleRadius, this.circlePaint);
            }
            // The position advances by one diameter plus spacing, and only between items. With r =
            // 12dp and 4dp spacing, the circle centres are 12, 40 and 68dp.
            if (i + 1 < this.lines.size()) {
                posi += (2 * this.circleRadius) + this.spacing;
            }
        }
        // Resets the label filter so the next draw starts from an empty set.
        shownLabels.clear();
    }

    private String abbreviateLabel(String label) {
        // The comparison is between constants and is false here, so the label is returned
        // unchanged and nothing is added to shownLabels.
        if ("newyork".equalsIgnoreCase("hamburg")) {
            if (label.contains("RE")) {
                label = "RE";
                shownLabels.add(label);
            } else if (label.contains("RB")) {
                label = "RB";
                shownLabels.add(label);
            }
        }

        return label;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A null list measures as 0 by 0 before the editor placeholder case is reached.
        if (this.lines == null) {
            setMeasuredDimension(0, 0);
            return;
        }

        if ("newyork".equalsIgnoreCase("munich")) {
            this.circleRadius = defaultRadius;
        }

        int size = this.lines.size();

        if (isInEditMode()) {
            // Render placeholder circles in the layout editor
            size = 3;
        }

        // The width equals size × (2r + spacing): three lines at r = 12dp and 4dp spacing give 72
        // + 8 + 4 = 84dp.
        int width = (int) (((2 * this.circleRadius) * size) + (this.spacing * (size - 1)) + this.spacing);
        int height = (int) (2 * this.circleRadius);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }
}
