/*
 * Base for pager pages, receiving selected and deselected callbacks from the activity.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.app.Fragment;

public abstract class OnboardingUpdatesFragment extends Fragment {
    public abstract void onPageDeselected();

    public abstract void onPageSelected();
}
