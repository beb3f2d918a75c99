/*
 * Base for each onboarding page: the pager's listener calls the three hooks on selection, on
 * deselection of the other pages and when scrolling settles. Resume and pause call
 * OnBoardingManager.setActive and clearActive.
 */
package uk.co.teldera.isubway.onboarding;

import android.app.Fragment;

import uk.co.teldera.isubway.model.OnBoardingManager;

public abstract class OnBoardingPage extends Fragment {

    public abstract void onPageSettled();

    public abstract void onPageSelected();

    public abstract void onPageDeselected();

    @Override
    public void onPause() {
        super.onPause();
        OnBoardingManager.clearActive();
    }

    @Override
    public void onResume() {
        super.onResume();
        OnBoardingManager.setActive();
    }
}
