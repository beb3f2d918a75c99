// Stand-in for androidx.percentlayout's PercentRelativeLayout (not served): a RelativeLayout whose
// children may give their size and margins as a fraction of this layout's size, with the
// attributes app:layout_widthPercent, layout_heightPercent, layout_marginPercent and
// layout_margin{Left,Top,Right,Bottom}Percent (format "fraction", e.g. "50%"). The attributes
// are looked up by name in the app's own resources, so they only work when the app declares them.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public RelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) child.getLayoutParams()).apply(width, height);
            }
        }
        // The library version also re-measures wrap-content children whose content came out too
        // small for their percent size; this stub measures once and keeps whatever size results.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) child.getLayoutParams()).restore();
            }
        }
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private float widthPercent = -1f;
        private float heightPercent = -1f;
        private float leftPercent = -1f;
        private float topPercent = -1f;
        private float rightPercent = -1f;
        private float bottomPercent = -1f;

        private int savedWidth;
        private int savedHeight;
        private int savedLeft;
        private int savedTop;
        private int savedRight;
        private int savedBottom;

        /**
         * Unlike the library's LayoutParams, this reads no layout_aspectRatio,
         * layout_marginStartPercent or layout_marginEndPercent, so those attributes have no effect
         * here, and only this XML constructor exists.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            widthPercent = fraction(context, attrs, "layout_widthPercent");
            heightPercent = fraction(context, attrs, "layout_heightPercent");
            float all = fraction(context, attrs, "layout_marginPercent");
            leftPercent = topPercent = rightPercent = bottomPercent = all;
            leftPercent = orElse(fraction(context, attrs, "layout_marginLeftPercent"), leftPercent);
            topPercent = orElse(fraction(context, attrs, "layout_marginTopPercent"), topPercent);
            rightPercent = orElse(fraction(context, attrs, "layout_marginRightPercent"), rightPercent);
            bottomPercent = orElse(fraction(context, attrs, "layout_marginBottomPercent"), bottomPercent);
        }

        private static float orElse(float value, float fallback) {
            return value >= 0f ? value : fallback;
        }

        /** The attribute's value as a fraction (50% = 0.5), or -1 if absent or undeclared. */
        private static float fraction(Context context, AttributeSet attrs, String name) {
            if (attrs == null) {
                return -1f;
            }
            int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
            if (id == 0) {
                return -1f;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {id});
            try {
                return a.getFraction(0, 1, 1, -1f);
            } finally {
                a.recycle();
            }
        }

        void apply(int parentWidth, int parentHeight) {
            savedWidth = width;
            savedHeight = height;
            savedLeft = leftMargin;
            savedTop = topMargin;
            savedRight = rightMargin;
            savedBottom = bottomMargin;
            if (widthPercent >= 0f) {
                width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0f) {
                height = Math.round(parentHeight * heightPercent);
            }
            if (leftPercent >= 0f) {
                leftMargin = Math.round(parentWidth * leftPercent);
            }
            if (topPercent >= 0f) {
                topMargin = Math.round(parentHeight * topPercent);
            }
            if (rightPercent >= 0f) {
                rightMargin = Math.round(parentWidth * rightPercent);
            }
            if (bottomPercent >= 0f) {
                bottomMargin = Math.round(parentHeight * bottomPercent);
            }
        }

        void restore() {
            width = savedWidth;
            height = savedHeight;
            leftMargin = savedLeft;
            topMargin = savedTop;
            rightMargin = savedRight;
            bottomMargin = savedBottom;
        }
    }
}
