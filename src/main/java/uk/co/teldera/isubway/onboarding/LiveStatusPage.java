/*
 * Onboarding page for live line status: it inflates three stacked images and an alert image, and
 * it records the top image's laid-out size. On resume it may shrink the images when the user has
 * enlarged system text. onPageSettled holds a staggered scale-in of the three images, and
 * onPageDeselected hides them again, handling a call that comes before the views exist.
 */
package uk.co.teldera.isubway.onboarding;

import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.makeramen.roundedimageview.RoundedImageView;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class LiveStatusPage extends OnBoardingPage {


    private ImageView topImage;
    private ImageView centreImage;
    private ImageView bottomImage;
    private ScaleAnimation topAnimation, centreAnimation, bottomAnimation;
    /**
     * Last measured size of topImage, used for all three images when shrinking; both stay 0 until
     * the first layout pass.
     */
    private int width, height;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        AnalyticsManager.setActivityScreen(getActivity(), "OB - LiveStatus");

        View view = inflater.inflate(R.layout.onboarding_live_status_tutorial_fragment_layout, container, false);

        topImage = view.findViewById(R.id.live_status_top);
        centreImage = view.findViewById(R.id.live_status_centre);
        bottomImage = view.findViewById(R.id.live_status_bottom);

        // INVISIBLE keeps each image's space in the layout, so the images can be measured without
        // being drawn.
        topImage.setVisibility(View.INVISIBLE);
        centreImage.setVisibility(View.INVISIBLE);
        bottomImage.setVisibility(View.INVISIBLE);

        // The listener is never removed, so it fires on every layout pass and width and height
        // follow the size the image last took, including after a shrink.
        topImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                width = topImage.getWidth();
                height = topImage.getHeight();
            }
        });

        boolean isNy = "newyork".equals("newyork");
        if(isNy) {
            // In this branch the three images are removed from the layout and the single alert
            // image is shown in their place.
            topImage.setVisibility(View.GONE);
            centreImage.setVisibility(View.GONE);
            bottomImage.setVisibility(View.GONE);
            ((RoundedImageView)view.findViewById(R.id.live_status_alert)).setVisibility(View.VISIBLE);
        }

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();

        Handler h = new Handler();

        // Posted 200 ms later so the layout listener can record the size first; until it fires,
        // width and height are 0.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = SubwayApplication.getInstance().getApplicationContext();
                    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                    // Throws SettingNotFoundException when the font-scale setting is absent; the
                    // catch below only logs it, so the images keep full size.
                    float fontScale = Settings.System.getFloat(ctx.getContentResolver(), Settings.System.FONT_SCALE);
                    float xdpi = metrics.xdpi;
                    float densityDpi = metrics.densityDpi;

                    // Shrinks only when text is scaled above normal and the reported density
                    // bucket exceeds the horizontal physical dpi.
                    if (fontScale > 1 && densityDpi > xdpi) {
                        float shrinkFactor = 0.7f;
                        // Each image gets 70 % of the top image's measured size, so 400×300 px
                        // becomes 280×210, centred in its LinearLayout parent.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * shrinkFactor), (int) (height * shrinkFactor));
                        params.gravity = Gravity.CENTER;

                        topImage.setLayoutParams(params);
                        centreImage.setLayoutParams(params);
                        bottomImage.setLayoutParams(params);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Log.e(getClass().getSimpleName(), "Error: " + e);
                }

            }
        }, 200);

        AnalyticsManager.logFlurryEventWithFlag("Onboarding Live Status Tutorial Screen", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPageSettled() {
        // The screen name is reported again each time the pager settles here, since onCreateView
        // reports it only once per view.
        AnalyticsManager.setActivityScreen(getActivity(), "OB - LiveStatus");

        if ("newyork".equals("tubemap")) {
            // Each image scales from 0 to full size about its own centre over 500 ms, with an
            // overshoot that briefly passes full size before settling.
            topAnimation = new ScaleAnimation(
                    0f, 1f,
                    0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            topAnimation.setDuration(500l);
            topAnimation.setInterpolator(new OvershootInterpolator());

            centreAnimation = new ScaleAnimation(
                    0f, 1f,
                    0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );

            centreAnimation.setDuration(500l);
            centreAnimation.setInterpolator(new OvershootInterpolator());

            bottomAnimation = new ScaleAnimation(
                    0f, 1f,
                    0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );

            bottomAnimation.setDuration(500l);
            bottomAnimation.setInterpolator(new OvershootInterpolator());

            // The centre image starts first, the top one 150 ms later and the bottom one at 300
            // ms, and each is made visible as its animation begins.
            centreImage.startAnimation(centreAnimation);
            centreImage.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    topImage.startAnimation(topAnimation);
                    topImage.setVisibility(View.VISIBLE);
                }
            }, 150);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomImage.startAnimation(bottomAnimation);
                    bottomImage.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageDeselected() {

        boolean isNy = "newyork".equals("newyork");
        if(isNy) {
            // Once all three views exist they are set GONE. The else path covers a call before
            // onCreateView, when fields may still be null, and hides only the non-null ones as
            // INVISIBLE.
            if(topImage != null && centreImage != null && bottomImage != null) {
                topImage.setVisibility(View.GONE);
                centreImage.setVisibility(View.GONE);
                bottomImage.setVisibility(View.GONE);
            } else {
                if(topImage != null) {
                    topImage.setVisibility(View.INVISIBLE);
                }

                if(centreImage != null) {
                    centreImage.setVisibility(View.INVISIBLE);
                }

                if(bottomImage != null) {
                    bottomImage.setVisibility(View.INVISIBLE);
                }
            }
        }

    }
}
