/*
 * Onboarding page that asks for fine-location permission: once the pager settles on it and the
 * permission is not yet held, it requests it after a short delay. On resume it may shrink its
 * single image for enlarged system text, using the size a layout listener recorded. A shrunk flag
 * keeps that shrink from compounding.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.geocode.LocationHelper;
import uk.co.teldera.newyorksub.R;

public class LocationPage extends OnBoardingPage {

    private Handler handler;
    private ImageView image;
    private int height, width;
    /**
     * Set after the one shrink. Without it every resume would shrink the already smaller size
     * again, because the listener records the new size. onCreateView resets it, since a new view
     * starts at full size.
     */
    private boolean shrunk;


    @Override
    public void onResume() {
        super.onResume();


        Handler h = new Handler();
        // Delayed 100 ms so the layout listener can record width and height first; both are 0
        // before it fires.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = SubwayApplication.getInstance().getApplicationContext();
                    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                    float fontScale = Settings.System.getFloat(ctx.getContentResolver(), Settings.System.FONT_SCALE);
                    float xdpi = metrics.xdpi;
                    float densityDpi = metrics.densityDpi;

                    if (!shrunk && fontScale > 1 && densityDpi > xdpi) {
                        shrunk = true;
                        float shrinkFactor = 0.7f;
                        // The image gets 70 % of its measured size, so a 500×500 px image becomes
                        // 350×350, centred.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * shrinkFactor), (int) (height * shrinkFactor));
                        params.gravity = Gravity.CENTER;

                        image.setLayoutParams(params);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Log.e(getClass().getSimpleName(), "Error: " + e);
                }

            }
        }, 100);

        AnalyticsManager.logFlurryEventWithFlag("Onboarding Location Screen", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPageSelected() {

    }

    @Override
    public void onPageDeselected() {

    }

    @Override
    public void onPageSettled() {
        if (!LocationHelper.hasLocationPermission()) {

            // Waits 1200 ms, then re-checks the activity, since it may have finished or been
            // destroyed while the request was pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != getActivity() && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                            // 2434 is the request code passed back to the activity's
                            // permission-result callback; any exception here is only printed.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2434);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1200);


        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the timed analytics event that onResume started.
        AnalyticsManager.endFlurryTimedEvent("Onboarding Location Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        handler = new Handler();
        View view = inflater.inflate(R.layout.onboarding_location_fragment_layout, container, false);

        image = (ImageView) view.findViewById(R.id.onboarding_location_image);
        shrunk = false;

        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                width = image.getWidth();
                height = image.getHeight();
            }
        });

        return view;
    }
}
