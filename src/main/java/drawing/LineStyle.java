package drawing;

import android.graphics.Paint;

/**
 * How a route view draws one leg: its paint, the colour of text on it and its line style
 * ("solid", "outline", "dashed" or "walking").
 */
public class LineStyle {
    public Paint paint;
    public int textColor;
    public String outlineMode;
}
