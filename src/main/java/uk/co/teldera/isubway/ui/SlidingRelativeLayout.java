/*
 * Slides the layout vertically by a fraction of its own height, keeping the fraction so animators
 * can read and set it. If the height is still zero, the fraction is applied once, just before the
 * first draw.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.percentlayout.widget.PercentRelativeLayout;

/**
 * A {@link PercentRelativeLayout} that can be moved up and down the screen using {@link
 * #setYFraction(float)}.
 */
public class SlidingRelativeLayout extends PercentRelativeLayout {
  private float yFraction = 0;
  private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

  public SlidingRelativeLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void setYFraction(float fraction) {
    this.yFraction = fraction;

    if (getHeight() == 0) {
      // The null check stops extra listeners from piling up. yFraction is read at pre-draw time,
      // so the latest value wins.
      if (preDrawListener == null) {
        // View not ready yet - wait until first draw.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
          @Override public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            setYFraction(yFraction);
            return true;
          }
        };

        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
      }
      return;
    }

    // For example, 0.5 on an 800 px view moves it down 400 px; a negative fraction moves it up.
    float y = fraction * getHeight();
    setTranslationY(y);
  }

  public float getYFraction() {
    return yFraction;
  }
}
