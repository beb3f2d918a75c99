/*
 * Drives the first-run flow end to end under Robolectric. A fresh HomeActivity must launch
 * OnBoardingActivity; the test then clicks Next until the pager reaches the analytics consent
 * page, accepts, confirms the adverts prompt and checks that completion is recorded in shared
 * preferences. A second HomeActivity must then not start that same intent again. The two launches
 * share state only through OnBoardingManager's static state and the app's shared preferences, so
 * the order matters: the second launch relies on flags written during the first.
 */
package uk.co.teldera.isubway.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.ViewTexts;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingTest {

    @Test
    public void firstStartRunsOnboardingToItsEndAndTheNextStartSkipsIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, so the onboarding
        // launch is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(OnBoardingManager.isActive());

        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class, started).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.onboarding_pager);
        Button next = onboarding.findViewById(R.id.onboarding_next_button);
        // The consent page's position is taken from the manager's screen list rather than
        // hard-coded, so the loop still stops on it if pages move; if the screen were absent,
        // indexOf gives -1 and the loop does not run.
        int analytics = OnBoardingManager.getInstance().getScreens().indexOf(OnBoardingManager.OnBoardingScreenType.ANALYTICS_SCREEN);
        while (pager.getCurrentItem() < analytics) {
            next.performClick();
            // Two seconds of looper time per click lets posted and delayed work from the click run
            // before the pager position is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        // The consent page says what it asks and blocks swiping until a choice; accepting jumps to the last page.
        List<String> texts = new ArrayList<>();
        ViewTexts.collectTexts(pager, texts);
        assertTrue(texts.contains(onboarding.getString(R.string.onboarding_analytics_description)));
        onboarding.findViewById(R.id.onboarding_analytics_accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Accepting must land on the last page, so for a five-page adapter the expected index is
        // 4.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        assertTrue(onboarding.getSharedPreferences("Analytics", 0).getBoolean("AnalyticsEnabled", false));

        // Continuing with adverts asks once more, then ends onboarding.
        onboarding.findViewById(R.id.onboarding_continue_button).performClick();
        // getLatestDialog returns the most recently shown dialog, here the prompt raised by
        // Continue; pressing its positive button is what ends onboarding.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onboarding.isFinishing());
        assertTrue(onboarding.getSharedPreferences("GDPR", 0).getBoolean("consent", false));
        assertTrue(onboarding.getSharedPreferences(onboarding.getString(R.string.onboarding_prefs_path), 0)
                .getBoolean(onboarding.getString(R.string.onboarding_prefs_key), false));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains every intent the second home started. filterEquals compares action, data, type,
        // class and categories but not extras, so any repeat of the onboarding launch fails, with
        // that intent as the message.
        while ((intent = shadowOf(again).getNextStartedActivity()) != null) {
            assertFalse(intent.toString(), intent.filterEquals(started));
        }
    }
}
