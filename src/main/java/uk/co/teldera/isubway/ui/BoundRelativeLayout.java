/*
 * Caps the measured size of a RelativeLayout at an optional maximum width and height read from XML
 * attributes. It does this by shrinking the measure specs before normal RelativeLayout measuring
 * runs.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import uk.co.teldera.newyorksub.R;

public class BoundRelativeLayout extends RelativeLayout {
    private final int maxWidth;
    private final int maxHeight;

    public BoundRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BoundRelativeLayout);

        // A missing attribute yields 0, which onMeasure treats as no bound on that axis.
        this.maxWidth = attributes.getDimensionPixelSize(R.styleable.BoundRelativeLayout_maxWidth, 0);
        this.maxHeight = attributes.getDimensionPixelSize(R.styleable.BoundRelativeLayout_maxHeight, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a bound smaller than the offered size changes the spec, and the parent's mode is
        // kept. For example, an AT_MOST 1200px spec with maxWidth 600px becomes AT_MOST 600px,
        // while a 400px spec is left untouched.
        if (this.maxWidth > 0 && this.maxWidth < width) {
            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxWidth, mode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (this.maxHeight > 0 && this.maxHeight < height) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
