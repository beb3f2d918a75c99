/*
 * Runs the sign-in tutorial page: an ImageView that plays a frame animation and is shrunk after
 * layout when the font setting is large. The first time the page settles, the animation drawable
 * is loaded on a background thread and set on the main thread; later settles reuse it. Selecting
 * or resuming the page rewinds it to frame 0, settling starts it from frame 1, and pausing stops
 * it. A layout listener records the size that the delayed resize in onResume reads.
 */
package uk.co.teldera.isubway.onboarding;

import android.content.Context;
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

public class SignInTutorialFragment extends OnBoardingPage {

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
		View root = inflater.inflate(R.layout.onboarding_signin_tutorial_fragment_layout, container, false);
		imageView = (ImageView) root.findViewById(R.id.signin_tutorial_animation);

        // Records the view size from layout until a non-zero size is seen, so the reduced size is
        // never recorded. Both values are 0 before the first pass, and the delayed resize reads them.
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

        // Created in onResume, so it posts to the main thread. The resize runs about 100 ms later,
        // usually after the layout listener has recorded the size.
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
                    // the measured horizontal dpi. For example, 500 by 400 pixels becomes 350 by
                    // 280; if no size was recorded yet, the result is 0 by 0.
                    if (fontScale > 1 && densityDpi > xdpi) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width * 0.7f), (int)(height * 0.7f));
                        params.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(params);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Log.e(getClass().getSimpleName(), "Error: " + e);
                }
            }
        }, 100);

		// Rewinds to the first frame so a resumed page plays from the beginning.
		if (animation != null) {
			animation.selectDrawable(0);
			animation.start();
		}

		AnalyticsManager.logFlurryEventWithFlag("Onboarding Signin Tutorial Screen", true);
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
        if (animation == null) {

        // Inflates the animation off the main thread and hands it back through runOnMainThread,
        // because the ImageView must be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final Drawable drawable = ContextCompat.getDrawable(SubwayApplication.getAppContext(), R.drawable.signin_tutorial_animation);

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
        // AnimationDrawable; playback then starts at frame 1.
        animation = (AnimationDrawable) imageView.getDrawable();
        showFrame(1);
    }

	@Override
	public void onPause() {
		super.onPause();

		if (animation != null) {
            animation.stop();
        }

		AnalyticsManager.endFlurryTimedEvent("Onboarding Signin Tutorial Screen");
	}

}
