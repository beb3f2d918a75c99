// Stand-in for the VectorMaster library's VectorMasterDrawable (not served): draws the app's vector
// drawable; a path's fill colour, once set, tints the whole drawable.
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

public class VectorMasterDrawable extends Drawable {
    private final Drawable drawable;

    public VectorMasterDrawable(Context context, int resId) {
        drawable = ContextCompat.getDrawable(context, resId).mutate();
    }

    /**
     * Any name gives a path whose fill tints the whole drawable here, unlike VectorMaster, which
     * recolours only the named path and returns null for unknown names.
     */
    public PathModel getPathModelByName(String name) {
        return new PathModel(this);
    }

    public void applyFill(int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
