/*
 * Runs HomeActivity again and again, counting each launch as one session, and drains the
 * activities each launch started to see whether the rating screen was among them. The rating
 * preferences set the first session's date two hours back. The fifth launch must start
 * RateAppActivity, and only once; its "Don't ask again" button must then store an answer and an
 * expiry about a year ahead. The @After step clears two static flags by reflection, because static
 * fields outlive a single test in the same process.
 */
package uk.co.teldera.isubway.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.utils.RatingPrompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @After
    public void endSession() {
        // The prompt turns prompts off for the rest of the process; the next test is a new one.
        ReflectionHelpers.setStaticField(ConsumerFlowHelper.class, "sessionDisabled", false);
        // Both flags are cleared, the flow helper's and the rating prompts', since either one left
        // set would hold back the prompt in a later test.
        ReflectionHelpers.setStaticField(RatingPrompts.class, "disabled", false);
    }

    @Test
    public void fifthSessionAnHourAfterTheFirstAsksForARatingOnceAndDontAskIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // Onboarding is completed before any launch, so every launch below starts with onboarding
        // finished.
        OnBoardingManager.getInstance().completeOnboarding(app);
        SharedPreferences ratings = app.getSharedPreferences("AppRatingPreferences", 0);
        // The first session is dated 2 * 3600 * 1000 = 7,200,000 ms ago, more than the hour the
        // test needs, so only the session count decides when the prompt appears.
        ratings.edit().putLong("ratingPromptSessionDate", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();

        // Sessions one to four each build a fresh HomeActivity, and none may start the rating
        // screen.
        for (int session = 1; session <= 4; session++) {
            assertNull(startedRatingPrompt());
        }
        // The fifth launch starts RateAppActivity and tags HomeActivity as the place it came from;
        // a sixth launch right after it starts none.
        Intent prompt = startedRatingPrompt();
        assertEquals(RateAppActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("HomeActivity", prompt.getStringExtra("eventLocation"));
        assertNull(startedRatingPrompt());

        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class, prompt).setup().get();
        button((ViewGroup) rate.findViewById(android.R.id.content), "Don't ask again").performClick();
        assertTrue(rate.isFinishing());
        assertTrue(ratings.getBoolean("hasActionedRating", false));
        // The expiry must lie more than 363 days ahead (363 * 24 * 3600 * 1000 = 31,363,200,000
        // ms, a long because of the L suffix), which leaves room below a full year for the time
        // the test itself takes.
        assertTrue(ratings.getLong("dateActionedPlusOneYear", 0) > System.currentTimeMillis() + 363 * 24 * 3600 * 1000L);
    }

    /**
     * Launches one HomeActivity as one session, runs its queued main-looper work, then takes its
     * started intents one by one. It returns the first intent aimed at RateAppActivity, or null
     * once the queue is empty. Intents with no component are passed over.
     */
    private static Intent startedRatingPrompt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(home).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RateAppActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * A depth-first search for the first Button whose text equals the given text. A match inside a
     * nested group is searched twice, once to test it and once to return it. Returns null when no
     * button matches.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) {
                return button((ViewGroup) child, text);
            }
        }
        return null;
    }
}
