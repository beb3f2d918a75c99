/*
 * Draws a circular toggle button: a filled inner circle, an optional centred text label, and a
 * translucent outer ring whose radius grows by up to one stroke width while pressed. onSizeChanged
 * supplies the geometry, init builds the paints and the animator, and onDraw combines them with
 * the selected flag and animationProgress. Each press flips the selected flag, reports the new
 * state with the button's string identifier to the listener, and animates the ring outward;
 * release animates it back to zero. The ObjectAnimator drives the ring by calling
 * setAnimationProgress, which redraws on every frame.
 */
package uk.co.teldera.isubway.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class CircleButton extends AppCompatImageView {

    private Rect textBounds;
    private Paint textPaint;
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Replaced by the circle_button_normal_colour resource when init calls setColor, so black is
     * only the value before construction finishes.
     */
    private int normalColour = Color.BLACK;
    private int strokeWidth;
    private int centerX;
    private int centerY;
    private int selectedColour;
    private String text;

    /**
     * Extra pixels added to the ring radius, kept between 0 and strokeWidth by animateIn and
     * animateOut.
     */
    private float animationProgress;
    private ObjectAnimator animator;
    private OnPressListener pressListener;

    /**
     * Holds the toggle state here because setSelected is overridden without calling super, so the
     * View's own selected state is never changed.
     */
    private boolean selected = false;
    private String identifier;

    public interface OnPressListener {
        void onPress(String id, boolean selected);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        init(context);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        Paint fillPaint = this.fillPaint;
        if (fillPaint != null) {
            fillPaint.setColor(pressed ? selectedColour : normalColour);
        }

        // A press both toggles the state and starts the ring animation, so a press followed by a
        // release always leaves the ring back at zero whatever the new state is.
        if (pressed) {
            //Set selected to the opposite of what it was
            setSelected(!selected);

            //Invoke listener
            if(pressListener != null){
                // The listener gets the state after the toggle, so the first press of an
                // unselected button reports true.
                pressListener.onPress(identifier, selected);
            }
            animateIn();
        }else{
            animateOut();
        }
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    @Keep
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The fill colour is chosen from the selected flag on every draw, so the colour setPressed
        // sets is replaced here on the next frame.
        if(selected) {
            fillPaint.setColor(selectedColour);
        }else{
            fillPaint.setColor(normalColour);
        }

        // draw animated ring.
        canvas.drawCircle(centerX, centerY, ringRadius + animationProgress, strokePaint);

        // draw inner circle.
        canvas.drawCircle(centerX, centerY, radius - strokeWidth, fillPaint);

        if (text != null) {
            // draw text.
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Centres the label horizontally by subtracting half the measured text width, and puts
            // the baseline half the text height below the centre so the glyphs sit roughly in the
            // middle vertically.
            canvas.drawText(text, centerX - textBounds.width() / 2, centerY + (textBounds.height() / 2), textPaint);
        }

        super.onDraw(canvas);
    }

    /**
     * Example: with strokeWidth 8px and a 100x80 view, radius is 40 and ringRadius is 40 - 8 - 4 =
     * 28; the ring is drawn at 28 to 36, and its 8px stroke reaches 32 to 40, just touching the
     * view edge at full progress.
     */
    private int ringRadius;
    private int radius;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        radius = Math.min(w, h) / 2;
        ringRadius = radius - strokeWidth - (strokeWidth / 2);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(Utils.dpToPx(size));
    }

    private void setColor(int color) {
        normalColour = color;
        fillPaint.setColor(normalColour);
        strokePaint.setColor(normalColour);
        // Makes the ring a faint version of the normal colour, with 75 of 255 alpha.
        strokePaint.setAlpha(75);
        invalidate();
    }

    private void animateOut() {
        // Always starts from full width, so a release jumps the ring to full size before it
        // shrinks to zero.
        animator.setFloatValues(strokeWidth, 0);
        animator.start();
    }

    private void animateIn() {
        // Starts from the current progress, so a press during a fade-out grows the ring from where
        // it is rather than jumping.
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    private void init(Context context) {
        // init view
        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);

        // init paints.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));

        // init colors
        selectedColour = ContextCompat.getColor(context, R.color.circle_button_selected_colour);

        // init sizes
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());

        setColor(ContextCompat.getColor(context, R.color.circle_button_normal_colour));
        strokePaint.setStrokeWidth(strokeWidth);

        // Uses the platform's short animation duration so the ring matches system timing.
        int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both values start at 0; animateIn and animateOut replace them before each start.
        animator = ObjectAnimator.ofFloat(CircleButton.this, "animationProgress", 0f, 0f);
        animator.setDuration(animationTime);
    }

    public void setId(String identifier)
    {
        this.identifier = identifier;
    }

    public void setOnPressListener(OnPressListener listener)
    {
        pressListener = listener;
    }
}
