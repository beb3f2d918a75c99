/*
 * Checks the updates flow for a user who has already finished onboarding. The test completes
 * onboarding directly, clears the updates manager's static instance, and expects HomeActivity to
 * start OnboardingUpdatesActivity. It then declines analytics, reaches the remove-ads page,
 * declines removing ads and confirms, and finally expects a second home start to launch no updates
 * screen. The startedWhatsNew helper serves both checks by building a home and scanning the
 * intents it started.
 */
package uk.co.teldera.isubway.onboarding.updates;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.ViewTexts;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {

    @Test
    public void anUpdatedUserSeesWhatsNewOnceThroughToTheRemoveAdsPage() {
        Application app = RuntimeEnvironment.getApplication();
        OnBoardingManager.getInstance().completeOnboarding(app);
        // Setting the static field named instance to null through reflection discards any manager
        // already held in this process before the home screen is built.
        ReflectionHelpers.setStaticField(OnboardingUpdatesManager.class, "instance", null);

        Intent started = startedWhatsNew();
        OnboardingUpdatesActivity updates = Robolectric.buildActivity(OnboardingUpdatesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = updates.findViewById(android.R.id.content);
        List<String> texts = new ArrayList<>();
        ViewTexts.collectTexts(root, texts);
        // The analytics consent text must be on the first screen before anything is tapped.
        assertTrue(texts.contains(updates.getString(R.string.onboarding_analytics_description)));

        // Declining turns analytics off and goes to the remove-ads page, whose dots show.
        ViewTexts.clickText(root, "Decline");
        ViewPager pager = updates.findViewById(R.id.onboarding_pager);
        // Declining is expected to move the pager to index 1, the remove-ads page.
        assertEquals(1, pager.getCurrentItem());
        // Reading with a default of true means the check passes only if false was actually stored.
        assertFalse(updates.getSharedPreferences("Analytics", 0).getBoolean("AnalyticsEnabled", true));
        assertEquals(View.VISIBLE, updates.findViewById(R.id.page_indicator_container).getVisibility());

        ViewTexts.clickText(root, updates.getString(R.string.onboarding_dont_remove_ads_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.isFinishing());

        // On the second start, startedWhatsNew must find no intent naming
        // OnboardingUpdatesActivity, so null is expected.
        assertNull(startedWhatsNew());
    }

    /**
     * Builds a fresh HomeActivity, runs its posted work, then pops started intents in order until
     * one names OnboardingUpdatesActivity; other launches are skipped, and null means none
     * matched.
     */
    private static Intent startedWhatsNew() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(home).getNextStartedActivity()) != null) {
            // Intents with no explicit component are passed over instead of dereferenced.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(OnboardingUpdatesActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
