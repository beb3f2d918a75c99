/*
 * Full-screen onboarding pager whose page list follows OnBoardingManager's screen order. The
 * adapter builds one page per screen type and records each instance in pages. A page-change
 * listener tells pages when they are selected, deselected and settled. Fragment tags saved with
 * the state let a recreated activity find its pages again. A next button advances one page, back
 * presses do not leave, and the system bars are hidden again whenever they reappear.
 */
package uk.co.teldera.isubway.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class OnBoardingActivity extends Activity {


    /**
     * Indexed like the manager's screen list; an entry stays null until its fragment is
     * instantiated or restored.
     */
    private OnBoardingPage[] pages;
    private PageIndicatorView pageIndicator;
    /**
     * Set by a page selection and cleared once the scroll settles, so onPageSettled fires once per
     * change and never for the page shown at start.
     */
    private boolean userScrolled;
    private int currentPage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_pager_activity_layout);

        setUpSystemUiListener();

        //setup fragment address tags
        pages = new OnBoardingPage[OnBoardingManager.getInstance().getScreens().size()];

        //check for restored fragments
        if (savedInstanceState != null) {
            // Refills the array from the fragment manager, which recreated the fragments under the
            // tags saved in onSaveInstanceState; a fragment that is not found leaves its slot
            // null.
            String[] tags = savedInstanceState.getStringArray("tags");
            if (tags != null) {
                for (int t = 0; t < tags.length; t++) {
                    Fragment f = getFragmentManager().findFragmentByTag(tags[t]);
                    if (f != null) {
                        pages[t] = (OnBoardingPage) f;
                    }
                }
            }
        }

        //setup the page indicator
        pageIndicator = findViewById(R.id.page_indicator_container);
        pageIndicator.setInteractiveAnimation(true);
        pageIndicator.setDynamicCount(true);
        pageIndicator.setAnimationType(AnimationType.FILL);
        pageIndicator.setRadius(Utils.toPixels(12f));
        pageIndicator.setUnselectedColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        pageIndicator.setSelectedColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        pageIndicator.setPadding(Utils.toPixels(16f));
        pageIndicator.setCount(pages.length);
        pageIndicator.setStrokeWidth(Utils.toPixelsInt(8));
        // Position 0 is marked as selected because the pager opens on the first page.
        updateIndicator(0);


        //setup the view pager
        ViewPager pager = (ViewPager) findViewById(R.id.onboarding_pager);
        OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
                userScrolled = true;
                currentPage = position;
                pages[position].onPageSelected();

                // Only pages already created get onPageDeselected; null slots are skipped.
                for (int p = 0; p < pages.length; p++) {
                    if (p != position) {
                        if (pages[p] != null) {
                            pages[p].onPageDeselected();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Settling is reported only when a selection came before the idle state. A drag
                // that snaps back to the same page reaches idle with userScrolled still false and
                // is ignored.
                if (userScrolled && state == ViewPager.SCROLL_STATE_IDLE) {
                    pages[currentPage].onPageSettled();
                    userScrolled = false;
                }
            }
        });





        //setup next button
        Button next = (Button) findViewById(R.id.onboarding_next_button);
        next.setOnClickListener(view -> advancePage(pager, view));
    }

    private class OnBoardingPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {

        OnBoardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The manager's screen type at this position chooses the page class.
            OnBoardingManager.OnBoardingScreenType screenType = OnBoardingManager.getInstance().getScreens().get(position);
            OnBoardingPage page = null;
            switch (screenType) {
                case WELCOME:
                    page = new WelcomeFragment();
                    break;
                case MAP_TUTORIAL:
                    page = new MapTutorialFragment();
                    break;
                case LIVE_STATUS_TUTORIAL:
                    page = new LiveStatusPage();
                    break;
                case SIGNIN_TUTORIAL:
                    page = new SignInTutorialFragment();
                    break;
                case LOCATION_PERMISSION:
                    page = new LocationPage();
                    break;
                case ANALYTICS_SCREEN:
                    page = new AnalyticsConsentFragment();
                    break;
                case REMOVE_ADVERTS:
                    page = new RemoveAdsDecisionFragment();
                    break;

            }


            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns a fragment already attached under its tag and calls getItem
            // only when there is none, so recording here rather than in getItem also captures
            // restored fragments.
            Object f = super.instantiateItem(container, position);
            pages[position] = (OnBoardingPage) f;
            return f;
        }

        @Override
        public int getCount() {
            // Must match the size of pages and the indicator count, since both are indexed by
            // pager position.
            return OnBoardingManager.getInstance().getScreens().size();
        }
    }

    private static void advancePage(ViewPager pager, View view) {
        // On the last page the pager clamps the index, so the button leaves the page unchanged.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.logFlurryEventWithFlag("Onboarding", true);
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.endFlurryTimedEvent("Onboarding");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves each instantiated page's tag by position; pages never created are saved as null
        // entries.
        if (pages != null) {
            String[] tags = new String[pages.length];
            for (int t = 0; t < tags.length; t++) {
                if (pages[t] != null) {
                    tags[t] = pages[t].getTag();
                }
            }
            outState.putStringArray("tags", tags);
        }

        super.onSaveInstanceState(outState);
    }

    private void updateIndicator(int index) {
        pageIndicator.setSelected(index);
    }


    @Override
    public void onBackPressed() {
        // Stop back presses totally.
        AnalyticsManager.logEvent("Onboarding Back Pressed");
    }


    private void setUpSystemUiListener() {
        // Any change in system-bar visibility, such as the bars showing after a swipe, runs
        // hideSystemUi again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onSystemUiChanged);
    }

    private void onSystemUiChanged(int visibility) {
        hideSystemUi();
    }

    private void hideSystemUi() {
        // The flags are ORed into the current visibility rather than replacing it, so flags
        // already set are kept. Sticky immersive mode lets the bars show briefly and hide again.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
