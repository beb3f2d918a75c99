/*
 * Shows the first onboarding page, a single text that joins two quick guide strings. It reports
 * its screen name to analytics and runs a timed analytics event that starts in onResume and ends
 * in onPause.
 */
package uk.co.teldera.isubway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.newyorksub.R;

public class WelcomeFragment extends OnBoardingPage {
	@Override
	public void onPageDeselected() {

	}

	@Override
	public void onPageSelected() {

	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsManager.logFlurryEventWithFlag("Onboarding Welcome Screen", true);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsManager.endFlurryTimedEvent("Onboarding Welcome Screen");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("DUMMY", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.onboarding_welcome_fragment_layout, container, false);
		// The same screen name is also set in onPageSettled, so it is reported when the view is
		// created and again each time the pager settles here.
		AnalyticsManager.setActivityScreen(getActivity(), "OB - Welcome");

		final TextView welcomeText = (TextView) root.findViewById(R.id.welcome_text);
		String quickGuideText = getString(R.string.onboarding_welcome_quick_guide);
		String quickGuideExtra = getString(R.string.onboarding_welcome_quick_guide_extra);
		// The two strings are joined with one line break and shown in a single TextView.
		welcomeText.setText(quickGuideText + "\n" + quickGuideExtra);

		return root;
	}

    @Override
    public void onPageSettled() {
        AnalyticsManager.setActivityScreen(getActivity(), "OB - Welcome");
    }

}
