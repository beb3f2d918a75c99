/*
 * Shows the crash and analytics consent page of the onboarding pager and stops the pager from
 * being swiped until a choice is made. When the page is selected, it finds the activity's pager
 * and installs a touch listener that consumes touches while no choice exists. Each of the two
 * buttons calls onConsentChosen. That method turns analytics on or off, records that a choice was
 * made and jumps the pager to the last onboarding screen.
 */
package uk.co.teldera.isubway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.newyorksub.R;

public class AnalyticsConsentFragment extends OnBoardingPage {

    private ViewPager pager;
    /**
     * Read by the pager's touch listener. It stays false until a button is pressed and is never
     * reset, so once a choice is made the pager accepts swipes again.
     */
    private Boolean accepted = false;

    public AnalyticsConsentFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a timed event that onPause ends, so the event spans the time the page is in the
        // foreground.
        AnalyticsManager.logFlurryEventWithFlag("Onboarding Crash/Analytics Screen", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsManager.endFlurryTimedEvent("Onboarding Crash/Analytics Screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_analytics_fragment_layout, container, false);

        Button accept = (Button) root.findViewById(R.id.onboarding_analytics_accept_button);
        Button decline = (Button) root.findViewById(R.id.onboarding_analytics_decline_button);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConsentChosen(true);
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConsentChosen(false);
            }
        });

        return root;
    }

    @Override
    public void onPageDeselected() {

    }

    @Override
    public void onPageSelected() {
        // pager is a reference to the main pager
        pager = (ViewPager)getActivity().findViewById(R.id.onboarding_pager);
        // Returning true from onTouch consumes the event, so the pager cannot be dragged while
        // accepted is false. This listener replaces any touch listener the pager already had.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // make sure our accept/decline has been pressed
                return !accepted;
            }
        });
    }

    @Override
    public void onPageSettled() {

    }

    public void onConsentChosen(Boolean consent) {
        if (consent) {
            // the user opted in, so enable analytics
            AnalyticsManager.enableAnalytics(getActivity());

            // log the consent
            AnalyticsManager.logEvent("Onboarding Crash/Analytics - Accept Pressed");
        }
        else {
            AnalyticsManager.disableAnalytics(getActivity());
        }

        // Set before navigating, so the touch listener lets the pager move during and after the
        // jump.
        accepted = true;

        // select the last screen.
        if (pager != null) {
            // pager is only set once onPageSelected has run; otherwise no jump happens. For
            // example, four screens give index 3.
            int lastScreenIndex = OnBoardingManager.getInstance().getScreens().size() - 1;
            pager.setCurrentItem(lastScreenIndex, true);
        }
    }
}
