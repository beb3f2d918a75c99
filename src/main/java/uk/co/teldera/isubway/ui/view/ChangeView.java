/*
 * Draws a change marker as a ring: a coloured disc filling the view's width, with a white disc of
 * one third the width on top. setUp builds the leg's paint from lineId and route, and it works
 * only once route is set and the view has a non-zero width. onSizeChanged stores the size and
 * calls setUp, so a route assigned after layout needs an explicit setUp call. onDraw draws nothing
 * visible until legStyle exists, except in the layout editor.
 */
package uk.co.teldera.isubway.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import drawing.LineStyle;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;
import uk.co.teldera.isubway.utils.Logger;

public class ChangeView extends View
{
	public final Paint legPaint = new Paint();
    public final Paint innerPaint = new Paint();
    public final Paint outlinePaint = new Paint();
	public RouteLeg route;
	public int width = 0;
	public int height = 0;
	public Integer lineId;
	public boolean forceBlack = false;
	
	public LineStyle legStyle;
	
	public ChangeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Safe to call repeatedly. It returns early while route is null or width is 0, so calls made
	 * before layout or before a route is assigned leave legStyle unchanged.
	 */
	public final void setUp()
	{
		if (route == null)
        {
            Logger.info("ChangeView", "setUpInternal no route yet");
            return;
        }
		
		if (width == 0)
	    {
	        Logger.info("ChangeView", "setUpInternal not ready yet");
	        return;
	    }

        innerPaint.setColor(Color.WHITE);
        innerPaint.setAntiAlias(true);
        innerPaint.setAlpha(255);

        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setAlpha(255);
		
		// add the leg
		LineStyle legStyle = new LineStyle();
        legStyle.paint = new Paint();
        // The fill colour comes from lineId, but the text colour comes from the leg's own line
        // (route.lineId). lineId must be set before this runs.
        legStyle.paint.setColor(DataManager.getCurrentGraph().lineAt(lineId).colour);
        legStyle.paint.setAlpha(255);
		
        // the result is not used
        route.segmentImageAsset.contains("walk");
        
        legStyle.paint.setAntiAlias(true);
		legStyle.textColor = DataManager.getCurrentGraph().lineAt(route.lineId).textColour;
		
        Logger.info("ChangeView", "setUpInternal added leg");
        
        // The field is assigned only after the style is complete, so onDraw sees either no style
        // or a fully built one.
        this.legStyle = legStyle;
	}
	
	@Override
	public final void onDraw(Canvas canvas)
	{
		if (!isInEditMode() && (legStyle != null))
        {
		    // In right-to-left locales the canvas is mirrored horizontally about the view's
		    // centre. save and restore confine that mirroring to this draw.
		    boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
		    canvas.save();
		    if (isRTL)
		    {
		        canvas.scale(-1, 1, width / 2f, height / 2f);
		    }
            Paint p;
            if (forceBlack)
            {
                p = new Paint(Color.BLACK);
            }
            else
            {
		        p = legStyle.paint;
            }
            p.setAntiAlias(true);
		    // Integer division sets the sizes. A 40 by 40 view gives centre (20,20), outer radius
		    // 20 and inner radius 40/3 = 13, which leaves a 7-pixel coloured ring.
		    canvas.drawCircle(width / 2, height / 2, width / 2, p);

            canvas.drawCircle(width / 2, height / 2, width / 3, innerPaint);
		    canvas.restore();
		}
		else
		{
		    // Without a style the canvas is cleared to transparent. Otherwise this branch runs
		    // only in the layout editor, where a grey ring is drawn.
		    if (legStyle == null)
		    {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		    }
		    else
		    {
                if (isInEditMode())
                {
                    legPaint.setColor(Color.GRAY);
                    legPaint.setAlpha(255);
                    legPaint.setAntiAlias(true);
                }
                canvas.drawCircle(width / 2, height / 2, width / 2, legPaint);

                canvas.drawCircle(width / 2, height / 2, width / 3, innerPaint);
            }
		}
	}
	
	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The log shows the previous width, because it runs before width is updated.
		Logger.info("ChangeView", "onSizeChanged viewWidth [" + width + "]");
		width = w;
		height = h;
		// setUp reruns on every size change and rebuilds legStyle from the current route and
		// lineId.
		setUp();
	}
}
