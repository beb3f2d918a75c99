package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;

/**
 * Resumes without the base class's resume work and without re-attaching the tag.
 */
public abstract class ResumeSkippingFragment extends AppIndexingFragment {

    @Override
    @SuppressLint("MissingSuperCall")
    public void onResume() {
        // Passing true skips re-attaching the tag, and BaseFragment.onResume's badge and elevation
        // work does not run.
        super.refreshTagIfNeeded(true);
    }

}
