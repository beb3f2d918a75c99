/*
 * Two tests reach the About screen through the home drawer. The first checks the version text, the
 * support email intent, re-running the introduction and the analytics switch. It then checks that
 * repeated long presses reveal hidden rows and a panel that flips BaseUrlHelper between staging
 * and production. The second turns analytics off, visits Service alerts, and checks the log tagged
 * Analytics to show no event reached Firebase Analytics. Each test registers FirebaseInitProvider
 * before building the activity, so Firebase is set up first.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.onboarding.OnBoardingActivity;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutRowsWorkAndLongPressesOpenTheHiddenPanel() {
        // Robolectric does not start content providers by itself, so registering this one under
        // the app's authority is what initialises Firebase for the activity.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ViewTexts.clickText(home.getLeftDrawer(), "About");
        assertTrue(home.getCurrentFragment() instanceof AboutFragment);
        View about = home.getCurrentFragment().getView();
        assertEquals("4.6.1 (461)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        ViewTexts.clickText(about, "Email support");
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals("mailto:support@example.com", email.getDataString());
        // Only the body's root-status line is checked, so other lines of the report can change
        // without breaking the test.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Rooted: false"));

        ViewTexts.clickText(about, "Show the introduction again");
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ((Switch) about.findViewById(R.id.analytics_and_data_switch)).setChecked(false);
        // With a default of true, only an explicit false written by the switch passes.
        assertFalse(home.getSharedPreferences("Analytics", 0).getBoolean("AnalyticsEnabled", true));

        // The fourth long press shows the hidden rows, the fifth the debug panel.
        View imagePane = about.findViewById(R.id.about_image_pane);
        // Exactly five presses are needed: the Stg and Prd rows clicked below exist only after the
        // fifth.
        for (int i = 0; i < 5; i++) {
            imagePane.performLongClick();
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_row_hidden_container_version).getVisibility());
        List<String> texts = new ArrayList<>();
        ViewTexts.collectTexts(about, texts);
        assertTrue(texts.contains("Consumer Flow: No Route Planned"));
        ViewTexts.clickText(about, "Stg");
        assertFalse(BaseUrlHelper.isProduction());
        // Choosing staging switches the base URL to a local address and clears the production
        // flag.
        assertEquals("http://localhost:8765/", BaseUrlHelper.getBaseUrl());
        ViewTexts.clickText(about, "Prd");
        // Prd reverses the choice, so the flag is seen to flip both ways.
        assertTrue(BaseUrlHelper.isProduction());
    }

    @Test
    public void turningAnalyticsOffStopsEvents() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewTexts.clickText(home.getLeftDrawer(), "About");
        ((Switch) home.getCurrentFragment().getView().findViewById(R.id.analytics_and_data_switch)).setChecked(false);

        // The first visit to Service alerts logs First_Time_Travel_Alerts: with analytics off it
        // never reaches Firebase Analytics (AnalyticsManager traces each event it hands over).
        ViewTexts.clickText(home.getLeftDrawer(), home.getString(R.string.twitter_status_title));
        // The visitedTwitter flag proves the first-visit path ran, so an empty result below is not
        // just because no event was raised.
        assertTrue(home.getSharedPreferences("firebasecounters", 0).getBoolean("visitedTwitter", false));
        // Each log line under tag Analytics is scanned, and any line starting with
        // firebaseAnalytics. fails the test with that line as the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            assertFalse(item.msg, item.msg.startsWith("firebaseAnalytics."));
        }
    }
}
