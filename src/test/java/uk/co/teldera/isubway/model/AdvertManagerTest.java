/*
 * Follows InterstitialManager.showCampaignIfAllowed through its gates on one HomeActivity. A call
 * without consent is refused, the first call after onboarding is blocked, and the first allowed
 * call only records LAST_CAMPAIGN_TIME in the "j" preferences. A call made once that time is more
 * than two hours old requests an interstitial. Progress shows in that preference and in the ad
 * events a listener collects from AdManager.
 */
package uk.co.teldera.isubway.model;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.melvovio.advertising.AdManager;
import com.melvovio.advertising.EventListener;
import com.melvovio.advertising.InterstitialManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.teldera.isubway.ui.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertManagerTest {

    /**
     * Collects every event name the listener receives, with or without params, in arrival order;
     * the last assertion reads the newest one.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void interstitialNeedsConsentAndBackOffThenIsRequested() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdvertManager.isAdsReady());
        AdManager.setEventListener(new EventListener() {
            @Override
            public void onEvent(String event) {
                events.add(event);
            }

            @Override
            public void onEventWithParams(String event, Bundle params) {
                events.add(event);
            }
        });
        SharedPreferences campaigns = activity.getSharedPreferences("j", 0);
        InterstitialManager interstitials = AdvertManager.getAdvertisingService();

        // No consent: refused before the back-off clock starts.
        interstitials.showCampaignIfAllowed(activity);
        // A fixed 300 ms wait gives any background check time to write the preference before its
        // absence is asserted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(campaigns.contains("LAST_CAMPAIGN_TIME"));

        // Onboarding records consent and blocks the next check, as after a deep link.
        OnBoardingManager.getInstance().completeOnboarding(activity);
        SharedPreferences gdpr = activity.getSharedPreferences("GDPR", 0);
        assertTrue(gdpr.getBoolean("consent", false));
        // The consent date must read as two digits, two digits and a four-digit year, then a time
        // and a numeric zone offset such as +0000.
        assertTrue(gdpr.getString("consentdate", "").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        interstitials.showCampaignIfAllowed(activity);
        Thread.sleep(300);
        assertFalse(campaigns.contains("LAST_CAMPAIGN_TIME"));

        // The first allowed check only starts the back-off clock.
        interstitials.showCampaignIfAllowed(activity);
        // The allowed check completes asynchronously, so the test polls for the preference rather
        // than waiting a fixed time.
        waitFor(() -> campaigns.contains("LAST_CAMPAIGN_TIME"));
        shadowOf(Looper.getMainLooper()).idle();
        // events is the failure message, so a failing run shows which events did arrive.
        assertFalse(events.toString(), events.contains("Ads_Interstitial_Request"));

        // Once the back-off has passed, the interstitial is requested.
        campaigns.edit().putLong("LAST_CAMPAIGN_TIME", new Date().getTime() - 7201 * 1000L).commit();
        interstitials.showCampaignIfAllowed(activity);
        waitFor(() -> events.contains("Ads_Interstitial_Request"));
        // The request ends in a warning event about a null interstitial id, which must be the
        // latest event recorded.
        assertEquals("WARNING_mopub_interstitial_id_null", events.get(events.size() - 1));
    }

    /**
     * Polls up to 100 times at 20 ms (about two seconds), idling the main looper each round, and
     * fails if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
