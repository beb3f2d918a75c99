/*
 * Checks the consumer flow nudge end to end: with onboarding done and the use counter at 10,
 * HomeActivity starts ConsumerFlowActivity for the route-plan event and records that it was shown.
 * The nudge's positive button then opens the route planner link and finishes the screen.
 */
package uk.co.teldera.isubway.consumerflow;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.co.teldera.isubway.model.OnBoardingManager;
import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.utils.RatingPrompts;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsumerFlowTest {

    @After
    public void endSession() {
        // Both switches are static, so they outlive the test; setting them back to false keeps
        // later tests in the same process from inheriting them.
        ReflectionHelpers.setStaticField(ConsumerFlowHelper.class, "sessionDisabled", false);
        ReflectionHelpers.setStaticField(RatingPrompts.class, "disabled", false);
    }

    @Test
    public void tenthLaunchWithoutARoutePlannedNudgesToThePlanner() {
        Application app = RuntimeEnvironment.getApplication();
        OnBoardingManager.getInstance().completeOnboarding(app);
        OnboardingUpdatesManager.getInstance().storeLatestVersion();
        // A NumberAppUses of 10 is what this test treats as the tenth launch; commit writes it
        // synchronously, before HomeActivity reads it.
        app.getSharedPreferences("AppRatingPreferences", 0).edit().putLong("NumberAppUses", 10).commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling runs the work HomeActivity posted, so the nudge has been started before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent nudge = shadowOf(home).getNextStartedActivity();
        assertEquals(ConsumerFlowActivity.class.getName(), nudge.getComponent().getClassName());
        assertEquals("ConsumerFlowRoutePlanNotSeen", nudge.getStringExtra("eventLocation"));
        // The flag stored under the event's name marks this nudge as already shown.
        assertTrue(app.getSharedPreferences("ConsumerFlowPreferences", 0).getBoolean("ConsumerFlowRoutePlanNotSeen", false));

        ConsumerFlowActivity flow = Robolectric.buildActivity(ConsumerFlowActivity.class, nudge).setup().get();
        Button positive = flow.findViewById(R.id.consumer_flow_button_positive);
        assertEquals(flow.getString(R.string.consumer_flow_route_planner_positive), positive.getText().toString());
        positive.performClick();
        Intent link = shadowOf(flow).getNextStartedActivity();
        // The button's intent carries the planner's deep link rather than naming a component, so
        // the check is on its data string.
        assertEquals("nycsubway://route", link.getDataString());
        assertTrue(flow.isFinishing());
    }
}
