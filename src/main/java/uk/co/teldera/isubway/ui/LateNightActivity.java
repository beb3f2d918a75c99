/*
 * Presents a screen with four choices, each of which logs an analytics event and closes the
 * screen. The user can open a bus app or its store page, or open a ride app through UberManager.
 * They can also record a check time with LateNightChecker.saveLastCheckTime, or call
 * LateNightChecker.disableLateNight.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.isubway.utils.LateNightChecker;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class LateNightActivity extends AppCompatActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.late_night_activity_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.logFlurryEventWithFlag("LateNightActivity", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void busButtonClicked(final View view) {
        AnalyticsManager.logFlurryEvent("LateNightPopup: Bus");
        finish();
        // Launches the installed bus app when its package can be opened, and otherwise sends the
        // user to its store page. finish has already been called, which only schedules the close
        // and does not stop these launches.
        if (Utils.canOpenPackage("com.northwind.buslondon")) {
            Utils.launchApp(this, "com.northwind.buslondon");
        } else {
            Utils.openBusAppInStore(this);
        }
    }

    public void uberButtonClicked(final View view) {
        AnalyticsManager.logFlurryEvent("LateNightPopup: Uber");
        UberManager.openUberApp();
        finish();
    }

    public void okThanksButtonTapped(final View view) {
        LateNightChecker.saveLastCheckTime();
        AnalyticsManager.logFlurryEvent("LateNightPopup: Show again later");
        finish();
    }

    public void doNotShowAgainTapped(final View view) {
        LateNightChecker.disableLateNight();
        AnalyticsManager.logFlurryEvent("LateNightPopup: Do not show again");
        finish();
    }
}
