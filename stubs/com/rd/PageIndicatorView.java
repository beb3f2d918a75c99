// Stand-in for PageIndicatorView (com.rd, not served): a row of count dots, one of them selected.
// Setters taking an int are in dp, the float ones and the stroke width in pixels. With
// AnimationType.FILL unselected dots are rings of the stroke width and the selected dot is filled;
// changing the selection animates the fill from the old dot to the new one. It is a LinearLayout
// (with no children of its own) because the app also looks this view up as a LinearLayout. No
// ViewPager is attached, so the interactive-animation and dynamic-count flags are only kept.
package com.rd;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rd.animation.type.AnimationType;

/**
 * Draws a centred row of dots and animates a selection change; unlike the library's
 * PageIndicatorView, which extends View and draws each AnimationType (SCALE, WORM, SLIDE and the
 * rest) its own way, this one extends LinearLayout, and for every type other than NONE and FILL it
 * draws solid dots whose colour only cross-fades between the old and new selection.
 */
public class PageIndicatorView extends LinearLayout {
    private static final long ANIMATION_MS = 350;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argb = new ArgbEvaluator();

    private int count = 3;
    private int selected;
    private int previous = -1;
    private float progress = 1f;
    private ValueAnimator animator;

    private float radiusPx;
    private float paddingPx;
    private float strokePx;
    private int selectedColor = 0xFFFFFFFF;
    private int unselectedColor = 0x66FFFFFF;
    private AnimationType animationType = AnimationType.NONE;
    private boolean interactiveAnimation;
    private boolean dynamicCount;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        radiusPx = dp(6);
        paddingPx = dp(8);
        strokePx = dp(1);
    }

    private float dp(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selected >= this.count) {
            selected = Math.max(0, this.count - 1);
        }
        previous = -1;
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    /** Selects dot {@code position} (clamped to the dots there are). */
    public void setSelected(int position) {
        if (count == 0) {
            return;
        }
        position = Math.max(0, Math.min(count - 1, position));
        if (position == selected) {
            return;
        }
        previous = selected;
        selected = position;
        if (animator != null) {
            animator.cancel();
        }
        if (animationType == AnimationType.NONE) {
            progress = 1f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        progress = 0f;
        animator.start();
    }

    public void setRadius(int radiusDp) {
        setRadius(dp(radiusDp));
    }

    public void setRadius(float radiusPx) {
        this.radiusPx = Math.max(0f, radiusPx);
        requestLayout();
        invalidate();
    }

    /** The gap between neighbouring dots. */
    public void setPadding(int paddingDp) {
        setPadding(dp(paddingDp));
    }

    public void setPadding(float paddingPx) {
        this.paddingPx = Math.max(0f, paddingPx);
        requestLayout();
        invalidate();
    }

    public void setStrokeWidth(int strokePx) {
        this.strokePx = Math.max(0f, strokePx);
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type != null ? type : AnimationType.NONE;
        invalidate();
    }

    public void setInteractiveAnimation(boolean interactiveAnimation) {
        this.interactiveAnimation = interactiveAnimation;
    }

    public void setDynamicCount(boolean dynamicCount) {
        this.dynamicCount = dynamicCount;
    }

    private float rowWidth() {
        return count == 0 ? 0f : count * 2f * radiusPx + (count - 1) * paddingPx;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2f * radiusPx) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0 || radiusPx == 0f) {
            return;
        }
        int left = getPaddingLeft();
        int contentWidth = getWidth() - left - getPaddingRight();
        int top = getPaddingTop();
        int contentHeight = getHeight() - top - getPaddingBottom();
        float x = left + (contentWidth - rowWidth()) / 2f + radiusPx;
        float y = top + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            float fill;
            if (i == selected) {
                fill = progress;
            } else if (i == previous) {
                fill = 1f - progress;
            } else {
                fill = 0f;
            }
            drawDot(canvas, x, y, fill);
            x += 2f * radiusPx + paddingPx;
        }
    }

    /** fill 0 = unselected look, 1 = selected look. */
    private void drawDot(Canvas canvas, float cx, float cy, float fill) {
        int color = (Integer) argb.evaluate(fill, unselectedColor, selectedColor);
        paint.setColor(color);
        if (animationType == AnimationType.FILL) {
            float stroke = Math.min(strokePx, radiusPx);
            float width = stroke + (radiusPx - stroke) * fill;
            if (width <= 0f) {
                return;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            canvas.drawCircle(cx, cy, radiusPx - width / 2f, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radiusPx, paint);
        }
    }
}
