/*
 * Hosts the onboarding updates pager, whose pages come from OnboardingUpdatesManager's screen-type
 * list: one 'what's new' fragment per config screen, then the remove-ads fragment when present.
 * The adapter fills the fragments array as pages are instantiated. The page-change listener uses
 * that array to tell each fragment when it is selected and, once scrolling settles, when the
 * previous page is deselected. A page indicator and a continue button swap visibility so the last
 * page shows the button instead of dots, and both are hidden once ads are removed. The window is
 * kept in immersive full-screen mode throughout.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class OnboardingUpdatesActivity extends AppCompatActivity {

    /**
     * Starts at 0 and is updated only in onPageSelected, where its old value moves into
     * previousPage; both index into fragments.
     */
    private int currentPage;
    private int previousPage;
    /**
     * Set on selection and cleared once the matching deselect has been sent, so each selection
     * yields at most one onPageDeselected call.
     */
    private boolean pageSelected;
    private Button continueButton;
    private JSONArray screens;
    /**
     * Indexed by pager position and sized to the screen-type count; an entry stays null until the
     * adapter instantiates that page or it is restored by tag.
     */
    private OnboardingUpdatesFragment[] fragments;
    private PageIndicatorView pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_pager_activity_layout);
        installUiListener();

        // Get an array of all screen types.
        fragments = new OnboardingUpdatesFragment[OnboardingUpdatesManager
                .getInstance()
                .getScreenTypes()
                .size()];

        // Restore references to the existing fragments if this activity is being recreated.
        if (savedInstanceState != null) {
            // FragmentPagerAdapter re-attaches existing fragments after recreation without calling
            // getItem, so their saved tags are looked up here to refill the array.
            String[] tags = savedInstanceState.getStringArray("tags");
            if (tags != null) {
                for (int i = 0; i < tags.length; i++) {
                    Fragment frag = getFragmentManager().findFragmentByTag(tags[i]);
                    if (frag != null) fragments[i] = (OnboardingUpdatesFragment) frag;
                }
            }
        }

        continueButton = findViewById(R.id.onboarding_updates_continue_button);
        pageIndicator = findViewById(R.id.page_indicator_container);
        pageIndicator.setInteractiveAnimation(true);
        pageIndicator.setDynamicCount(true);
        pageIndicator.setAnimationType(AnimationType.FILL);
        pageIndicator.setRadius(Utils.dpToPx(12.0F));
        pageIndicator.setUnselectedColor(getColor(R.color.white));
        pageIndicator.setSelectedColor(getColor(R.color.white));
        pageIndicator.setPadding(Utils.dpToPx(16.0F));
        // The dot count equals the page count, so updatePageIndicator can treat count - 1 as the
        // last page.
        pageIndicator.setCount(fragments.length);
        pageIndicator.setStrokeWidth(Utils.dpToPxInt(8));
        // Sets the initial state for page 0; with a single page this already counts as the last
        // page, though the continue button is hidden again further down in onCreate.
        updatePageIndicator(0);

        ViewPager pager = findViewById(R.id.onboarding_pager);
        pager.setAdapter(new OnboardingPagerAdapter(getFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);
                // The flag and previousPage let onPageScrollStateChanged pair exactly one deselect
                // call with this selection.
                pageSelected = true;
                previousPage = currentPage;
                currentPage = position;
                // Capture the selected and deselected events on our pager.
                fragments[position].onPageSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only send the page de-selected event if the page selected event has already
                // fired and we're scrolling back to an idle state.
                if (pageSelected && state == ViewPager.SCROLL_STATE_IDLE) {
                    // Example: swiping from page 0 to 1 runs onPageSelected(1), leaving
                    // previousPage 0 and currentPage 1, and when the scroll goes idle page 0 gets
                    // onPageDeselected. A drag that settles back on the same page selects nothing,
                    // so no deselect is sent.
                    fragments[previousPage].onPageDeselected();
                    pageSelected = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {}
        });

        // Hidden after the pager is set up whatever updatePageIndicator(0) chose;
        // updateAdVisibility below can only hide further.
        continueButton.setVisibility(View.GONE);
        continueButton.setOnClickListener(OnboardingUpdatesActivity::onContinueClicked);
        updateAdVisibility();
    }

    private static void onContinueClicked(View v) {
        // No action on continue.
    }

    /**
     * Only ever hides the two controls, so it must run after updatePageIndicator to override that
     * method's choice when remove_ads is unlocked.
     */
    private void updateAdVisibility() {
        if (IabManager.getInstance().isUnlocked("remove_ads")) {
            pageIndicator.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Begins the screen's analytics event with a true flag; onPause ends it under the same
        // name, so the two strings must stay identical.
        AnalyticsManager.logFlurryEventWithFlag("Onboarding Updates Screen", true);
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.endFlurryTimedEvent("Onboarding Updates Screen");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the current tag references to the pager fragments to allow them to be
        // restored if the activity is destroyed and rebuilt by Android.
        if (fragments != null) {
            String[] tags = new String[fragments.length];
            for (int i = 0; i < fragments.length; i++) {
                if (fragments[i] != null) {
                    // Pages not yet instantiated leave a null tag at their index, which keeps
                    // positions aligned with the fragments array on restore.
                    tags[i] = fragments[i].getTag();
                }
            }
            outState.putStringArray("tags", tags);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back button only logs an event and leaves the activity open;
        // the activity closes through the fragments' finish calls.
        AnalyticsManager.logEvent("Onboarding Updates Back Pressed");
    }

    private void updatePageIndicator(int position) {
        pageIndicator.setSelected(position);

        // If this is the last page - hide the page indicator and show the continue button.
        if (position == (pageIndicator.getCount() - 1)) {
            pageIndicator.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
        }

        // Update the continue button with the current ad visibility.
        updateAdVisibility();
    }

    private void installUiListener() {
        // Any change in system UI visibility, such as the user revealing the bars, calls
        // hideSystemUi again so the screen returns to full screen.
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(this::onUiVisibilityChanged);
    }

    private void onUiVisibilityChanged(int visibility) {
        hideSystemUi();
    }

    public void hideSystemUi() {
        // Keeps the current flags and adds the immersive-sticky, hide-navigation and full-screen
        // flags, plus the matching layout flags so content lays out as if the bars were already
        // hidden.
        int uiOptions =
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    // Adapter for the ViewPager containing the onboarding/updates fragments.
    private class OnboardingPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position already exists in
         * the FragmentManager.
         */
        @Override
        public Fragment getItem(int position) {
            // Get the type of the screen.
            OnboardingUpdatesManager.OnBoardingUpdatesScreenType type =
                    OnboardingUpdatesManager
                            .getInstance()
                            .getScreenTypes()
                            .get(position);

            OnboardingUpdatesFragment updatesFragment = null;

            // Rereads the config asset on each call; if that fails, the error is printed and
            // screens keeps its previous value.
            loadScreens();
            switch (type) {
                case WHATS_NEW:
                    // The position indexes the config screens directly because the manager places
                    // one WHATS_NEW entry per screen first, in config order, ahead of any
                    // REMOVE_ADS entry.
                    updatesFragment = WhatsNewFragment.newInstance(screens.optJSONObject(position));
                    break;
                case REMOVE_ADS:
                    updatesFragment = new RemoveAdsFragment();
                    break;
            }
            return updatesFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment already attached for this position or a new one
            // from getItem, so the array stays current in both cases.
            Object obj = super.instantiateItem(container, position);
            // Store a reference to our onboarding updates fragment so that
            // we can implement the ViewPager page selected and de-selected
            // callbacks.
            fragments[position] = (OnboardingUpdatesFragment) obj;
            return obj;
        }

        @Override
        public int getCount() {
            // Reads the same list that sized the fragments array and the dot count, so all three
            // agree.
            int numScreens =
                    OnboardingUpdatesManager
                            .getInstance()
                            .getScreenTypes()
                            .size();
            return numScreens;
        }

        private void loadScreens() {
            try {
                String configJsonString = Utils.readStream(
                        SubwayApplication
                                .getAppContext()
                                .getAssets()
                                .open("onboarding/onboardingUpdates.json")
                );

                JSONObject json = new JSONObject(configJsonString);
                screens = json.optJSONArray("screens");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
