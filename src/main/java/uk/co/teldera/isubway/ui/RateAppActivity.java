/*
 * Asks the user to rate the app and reports the answer to RatingPrompts. Yes opens the store page,
 * and no composes a feedback email carrying the app version and device details. Yes, a successful
 * email and don't-ask report onRatingActioned, while later and dismissals report onRatingDismissed
 * with the event location from the intent. The hasRated flag ties the lifecycle together: once yes
 * or no is tapped, returning to the screen finishes it.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RatingPrompts;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class RateAppActivity extends Activity {
    private boolean hasRated;
    private String eventLocation;
    /**
     * These fallback values are used in the email body when the package lookup fails.
     */
    private String versionName = "";
    private int versionCode = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.eventLocation = extras.getString("eventLocation");
        }

        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.rate_app_activity_layout);
        final TextView ratingInfo = findViewById(R.id.rate_app_textview);
        ratingInfo.setText(getString(R.string.rate_info_text));

        final ImageView appLogo = findViewById(R.id.rate_app_imageview);
        // The comparison is between equal constants, so the logo is always replaced.
        if ("newyork".equalsIgnoreCase("newyork")) {
            appLogo.setImageDrawable(this.getDrawable(R.drawable.rate_me_logo));
        }

        hasRated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After yes or no has sent the user to the store or a mail app, coming back here closes
        // the screen.
        if (hasRated) {
            finish();
        }

        AnalyticsManager.logFlurryEvent("RateAppActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any destruction with hasRated still false, such as after the back key, is reported to
        // RatingPrompts as a dismissal.
        if (!hasRated) {
            Logger.d("RATE", "Destroying from back button pressed");
            remindLater();
        }
    }

    public void yesButtonClicked(final View view) {
        hasRated = true;
        AnalyticsManager.logFlurryEvent("RatingPromptResponse: YES");
        Utils.openAppInStore(this);
        neverAskAgain();
    }

    public void noButtonClicked(final View view) {
        // hasRated is set before the email attempt, so the screen closes on return even when
        // sendEmail reports failure and the prompt is not marked as actioned.
        hasRated = true;
        AnalyticsManager.logFlurryEvent("Send review email to northwind button clicked");

        final String tBody = getString(R.string.support_email_body_details)
                + "\n----------" + "\n\t"
                + getString(R.string.app_name)
                + " " + getString(R.string.support_email_body_version)
                + " " + versionName
                + " (" + versionCode + ")" + "\n\t"
                + getString(R.string.support_email_body_manufacturer)
                + " " + Build.MANUFACTURER + "\n\t"
                + getString(R.string.support_email_body_model) + " "
                + Build.MODEL
                + " (" + Build.DEVICE
                + ")" + "\n\t"
                + getString(R.string.support_email_body_brand) + " "
                + Build.BRAND + "\n\t"
                + getString(R.string.support_email_body_os)
                + " " + Build.VERSION.RELEASE
                + "\n----------" + "\n\n\n";

        final String tSubject = getString(R.string.app_name)
                + " " + getString(R.string.rating_email_subject_start) + " "
                + getString(R.string.support_email_subject_end);

        // Only a true result from sendEmail marks the prompt as actioned and logs the feedback
        // response.
        if (Utils.sendEmail(this, getString(R.string.about_item_info_email), tSubject, tBody)) {
            neverAskAgain();
            AnalyticsManager.logFlurryEvent("RatingPromptResponse: FEEDBACK");
        }
    }

    public void laterButtonClicked(final View view) {
        remindLater();
        AnalyticsManager.logFlurryEvent("RatingPromptResponse: LATER");
        finish();
    }

    /**
     * Reports the same onRatingActioned call that the yes button makes.
     */
    public void dontAskButtonClicked(final View view) {
        neverAskAgain();
        AnalyticsManager.logFlurryEvent("RatingPromptResponse: NEVER");
        finish();
    }

    private void neverAskAgain() {
        RatingPrompts.onRatingActioned(this);
    }

    private void remindLater() {
        RatingPrompts.onRatingDismissed(this, this.eventLocation);
    }
}
