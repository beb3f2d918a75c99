package schematic;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * One leg of HorizontalRouteSchematicView's track: its minutes from the journey's start, its
 * length in minutes and how it is drawn.
 */
public class RouteLeg {
    public int startTime;
    public int duration;
    public boolean walking;
    public int color;
    public String lineStyle;
    public Bitmap icon;
    public String label;
    public Paint textPaint;
    public Paint linePaint;
}
