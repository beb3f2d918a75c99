/*
 * Runs the map tutorial page: an ImageView that plays a frame animation and is shrunk after layout
 * when the font setting is large. The first time the page settles, the animation drawable is
 * loaded on a background thread and handed to setAnimationDrawable on the main thread; later
 * settles reuse the stored drawable. Selecting or resuming the page rewinds the animation to frame
 * 0, settling starts it from frame 1, and pausing stops it. A layout listener records the view
 * size that the delayed resize in onResume reads.
 */
package uk.co.teldera.isubway.onboarding;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class MapTutorialFragment extends OnBoardingPage {

    /**
     * Null until the first load in onPageSettled completes, which is why every lifecycle method
     * checks it first.
     */
    private AnimationDrawable animation;
    private ImageView imageView;
    private int width;
    private int height;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_map_tutorial_fragment_layout, container, false);
        imageView = (ImageView) root.findViewById(R.id.map_tutorial_animation);

        // The tubemap and newyork builds keep the animation in colour, the others use greyscale
        if (!"newyork".equalsIgnoreCase("tubemap")
            && !"newyork".equalsIgnoreCase("newyork"))
        {
            applyGrayscale();
        }

        // Records the view size from layout passes until a full size is known. Until then, width and
        // height stay 0, and the delayed resize in onResume reads them.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (width == 0 || height == 0) {
                    width = imageView.getWidth();
                    height = imageView.getHeight();
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A Handler created in onResume uses the main thread's looper, so the resize runs on the
        // UI thread about 200 ms later, usually after the layout listener has recorded the size.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // scaling hack for the large text on additional screen sizes
                    Context context = SubwayApplication.getInstance().getApplicationContext();
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    float fontScale = android.provider.Settings.System.getFloat(context.getContentResolver(), android.provider.Settings.System.FONT_SCALE);
                    float xdpi = metrics.xdpi;
                    int densityDpi = metrics.densityDpi;

                    // Shrinks only when the font scale is above 1 and the density bucket exceeds
                    // the measured horizontal dpi. For example, a 500 by 400 pixel view becomes
                    // 300 by 240; if no size was recorded yet, the result is 0 by 0.
                    if (fontScale > 1 && densityDpi > xdpi) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width * 0.6f), (int)(height * 0.6f));
                        params.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(params);
                    }
                }
                catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error: " + e);
                }
            }
        }, 200);

        // Rewinds to the first frame before restarting, so a resumed page plays from the
        // beginning.
        if (animation != null) {
            animation.selectDrawable(0);
            animation.start();
        }

        AnalyticsManager.logFlurryEventWithFlag("Onboarding Map Tutorial Screen", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("DUMMY", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageDeselected() {

    }

    @Override
    public void onPageSelected() {
        // While the page is only selected it shows a still first frame; playback starts once the
        // page settles.
        if (animation != null) {
            animation.stop();
            animation.selectDrawable(0);
        }
    }

    @Override
    public void onPageSettled() {
        AnalyticsManager.setActivityScreen(getActivity(), "OB - Map");

        if (animation == null) {

            // Inflating the animation here keeps that work off the main thread. The result goes
            // back through runOnMainThread because the ImageView must be changed on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final Drawable drawable = ContextCompat.getDrawable(SubwayApplication.getAppContext(), R.drawable.map_tutorial_animation);

                        SubwayApplication.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                setAnimationDrawable(drawable);
                            }
                        });
                    }
                    catch (Throwable e) {

                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            // Reattaches the stored drawable, which also restarts it from frame 1.
            setAnimationDrawable(animation);
        }
    }

    /**
     * Selecting a frame and then calling start continues playback from that frame.
     */
    private void showFrame(int which) {
        if (animation != null) {
            animation.selectDrawable(which);
            animation.start();
        }
    }

    private void setAnimationDrawable(Drawable target) {
        imageView.setImageDrawable(target);
        // Reads the drawable back from the view and casts it, so the resource must inflate to an
        // AnimationDrawable.
        animation = (AnimationDrawable) imageView.getDrawable();
        // Starts from frame 1 rather than frame 0, which is the still frame shown while the page
        // was only selected.
        showFrame(1);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (animation != null) {
            animation.stop();
        }

        AnalyticsManager.endFlurryTimedEvent("Onboarding Map Tutorial Screen");
    }

    public void applyGrayscale() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into its grey level through the colour matrix.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        imageView.setColorFilter(filter);
    }
}
