/*
 * Draws a one-line promotion: a lock icon and an arrow icon sitting on the text baseline, the
 * promotional string after them, and a gray tab outline with a pointed right end around it all.
 * onMeasure and onDraw both take their width from getContentWidth, which sets the shared paint's
 * text size before measuring the string, so the measured width and the drawn outline agree. The
 * view asks for contentHeight as its height unless the parent fixes or caps it.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class ExitPromoView extends View {

    private static final float density = SubwayApplication.getAppContext().getResources().getDisplayMetrics().density;

    /**
     * Pixel sizes set once in the static block when the class loads, and shared by every instance
     * of the view.
     */
    private static final float largeSpacing;
    private static final float smallSpacing;
    private static final float tabHeight;
    private static final float arrowDepth;
    private static final float textSize;
    private static final float contentHeight;

    static {
        //Sizes in DP
        largeSpacing = Utils.dpToPx(32f);
        smallSpacing = Utils.dpToPx(1f);
        tabHeight = Utils.dpToPx(22f);
        arrowDepth = Utils.dpToPx(8f);
        textSize = Utils.dpToPx(17f);
        contentHeight = Utils.dpToPx(28f);
    }

    private Paint paint = new Paint();
    private Path outlinePath = new Path();

    /**
     * Decoded once per view; their widths and heights position the text and feed the measured
     * width.
     */
    private final Bitmap arrowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tube_exits_arrow_small);
    private final Bitmap lockBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tube_exits_lock_small);

    public ExitPromoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired width example: icons 20 px and 24 px wide, text 150 px and largeSpacing 64 px
        // give 20 + 24 + 150 + 42.67, truncated to 236.
        int desiredWidth = getContentWidth();
        int desiredHeight = (int) contentHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        //Set the canvas background color
        setBackgroundColor(Color.TRANSPARENT);

        // The outline pass below leaves the shared paint gray and in stroke mode, so fill style,
        // text size and colour are set again on every draw.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        if ("newyork".equals("newyork")) {
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(Color.rgb(59, 113, 255));
        }
        Rect textBounds = getTextBounds();

        // Only top is halved, since the division binds first. With contentHeight 56, bounds top
        // -13 and bottom 4, this gives 4 - (-6) = 10, then 56 - 10 + 2 = 48 as the baseline.
        int textYPos = (int) (contentHeight - (textBounds.bottom - textBounds.top / 2) + 2);

        // Each icon's height is subtracted so its bottom rests on the text baseline; the arrow
        // starts where the lock ends.
        canvas.drawBitmap(this.lockBitmap, smallSpacing * 2, textYPos - this.lockBitmap.getHeight(), paint);
        canvas.drawBitmap(this.arrowBitmap, smallSpacing * 2 + this.lockBitmap.getWidth(), textYPos - this.arrowBitmap.getHeight(), paint);
        // The text starts after both icons plus a further gap of two smallSpacing.
        canvas.drawText(getPromotionalText(), smallSpacing * 2 + this.lockBitmap.getWidth() + this.arrowBitmap.getWidth() + smallSpacing * 2, textYPos, paint);

        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // Centres the tab within contentHeight and moves it down one pixel; at 2x density (56 -
        // 44) / 2 + 1 gives 7.
        int tabOriginY = (int) (((contentHeight - tabHeight) / 2)) + 1;
        // The outline follows the content width, not the measured width, so a wider exact size
        // from the parent does not stretch the tab.
        int tabWidth = getContentWidth();
        outlinePath.reset();
        // Traces the top edge, the point at half height on the right, the bottom edge, then back
        // up the left side.
        outlinePath.moveTo(0, tabOriginY);
        outlinePath.lineTo(tabWidth - arrowDepth, tabOriginY);
        outlinePath.lineTo(tabWidth, tabOriginY + (tabHeight / 2));
        outlinePath.lineTo(tabWidth - arrowDepth, tabOriginY + tabHeight);
        outlinePath.lineTo(0, tabOriginY + tabHeight);
        outlinePath.lineTo(0, tabOriginY);
        outlinePath.close();

        canvas.drawPath(outlinePath, paint);
    }

    private String getPromotionalText() {
        return getResources().getString(R.string.tube_exits_promotional_text);
    }

    private Rect getTextBounds() {
        String text = getPromotionalText();
        Rect bounds = new Rect();
        // The bounds depend on the paint's current text size, so callers set it first.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    private int getContentWidth() {
        // Set here because onMeasure can run before any onDraw has set the text size.
        paint.setTextSize(textSize);
        Rect textBounds = getTextBounds();
        return (int) ((this.lockBitmap.getWidth() + this.arrowBitmap.getWidth() + textBounds.width() + largeSpacing / 1.5));
    }
}
