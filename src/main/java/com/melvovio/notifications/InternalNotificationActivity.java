/*
 * Shows a full-screen notification built from the message bundle passed in the launching intent,
 * with a title, a body and up to two buttons. onCreate fills the views from the bundle's mxd_
 * keys, picks the layout, decides whether the positive button is shown and stores the link it
 * would open. It also registers the activity as the NotificationController click listener, and
 * onDestroy clears that registration. Each button logs an analytics event tagged with the message
 * id and then finishes; the positive one also asks NotificationHelper to open the stored link.
 */
package com.melvovio.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsLogger;

import java.util.Objects;

import pushnotifications.NotificationHelper;
import pushnotifications.NotificationClickListener;
import pushnotifications.NotificationController;

import uk.co.teldera.newyorksub.R;

public class InternalNotificationActivity extends AppCompatActivity implements View.OnClickListener, NotificationClickListener {

    private static final String TAG = "InternalNotificationActivity";

    /**
     * Set in onCreate only when the intent carries an intentRemoteMessage bundle; both button
     * handlers read from it, so they depend on that bundle having been present.
     */
    public Bundle messageData;
    /**
     * Holds the document URL or deep link chosen in onCreate, or stays null when neither applies,
     * in which case positiveButtonTapped opens nothing.
     */
    public String deepLinkUrl;
    public TextView titleText;

    public void negativeButtonTapped(View view) {
        Bundle params = new Bundle();
        params.putString("messageid", messageData.getString("mxd_msg_id"));
        AnalyticsLogger.logEvent(view.getContext(), "Notification_Screen_NegativeButton", params);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id, so a custom layout must reuse these two ids for its
        // taps to be handled.
        if (v.getId() == R.id.notification_button_negative) {
            negativeButtonTapped(v);
        } else if (v.getId() == R.id.notification_button_positive) {
            positiveButtonTapped(v);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle inBundle = getIntent().getExtras();

        if (inBundle != null) {
            if (inBundle.get("intentRemoteMessage") != null) {

                Bundle remoteMessageData = inBundle.getBundle("intentRemoteMessage");

                if (remoteMessageData != null) {
                    messageData = remoteMessageData;

                    Bundle params = new Bundle();
                    params.putString("messageid", messageData.getString("mxd_msg_id"));
                    AnalyticsLogger.logEvent(this, "Notification_Screen", params);

                    String type = remoteMessageData.getString("mxd_type");
                    // getInt returns 0 when the extra is absent, so a missing or zero
                    // custom_text_layout falls back to the default layout; any other value is used
                    // directly as a layout resource id.
                    int layout = inBundle.getInt("custom_text_layout");

                    //Set the view
                    if (layout == 0) {
                        setContentView(R.layout.default_text_layout);
                    } else {
                        setContentView(layout);
                    }

                    // These lookups assume the chosen layout defines the title, description and
                    // both button ids; if one is missing, the calls that follow on that view fail.
                    titleText = findViewById(R.id.notification_title);

                    TextView contentText = findViewById(R.id.notification_description);
                    TextView positiveButton = findViewById(R.id.notification_button_positive);
                    positiveButton.setOnClickListener(this);
                    TextView negativeButton = findViewById(R.id.notification_button_negative);
                    negativeButton.setOnClickListener(this);

                    Log.d(TAG, String.valueOf(remoteMessageData));
                    titleText.setText(remoteMessageData.getString("mxd_title"));
                    contentText.setText(remoteMessageData.getString("mxd_body"));
                    //Add logging for review if any set data is null - should only be for debugging / testing purposes
                    Objects.toString(titleText.getText());
                    Objects.toString(contentText.getText());

                    //enable / disable / hide  the buttons
                    if(
                        (("URL".equals(type) && remoteMessageData.getString("mxd_doc_url")!=null && remoteMessageData.getString("mxd_doc_url").length() > 0))
                    ){
                        // The positive button is shown only for a URL message with a non-empty
                        // mxd_doc_url or a DEEPLINK message with a non-empty mxd_deeplink, and the
                        // type comparison here is case-sensitive.
                        positiveButton.setVisibility(View.VISIBLE);
                        this.deepLinkUrl = remoteMessageData.getString("mxd_doc_url");

                    } else if(("DEEPLINK".equals(type) && remoteMessageData.getString("mxd_deeplink")!=null && remoteMessageData.getString("mxd_deeplink").length() > 0)) {
                        positiveButton.setVisibility(View.VISIBLE);
                        this.deepLinkUrl = remoteMessageData.getString("mxd_deeplink");
                        remoteMessageData.getString("mx_deeplink_url");
                    } else  {
                        // With no link to open, the positive button is removed and the negative
                        // button is aligned to the parent's end edge so that it takes the freed
                        // position.
                        positiveButton.setVisibility(View.GONE);

                        RelativeLayout.LayoutParams params2 =  (RelativeLayout.LayoutParams) negativeButton.getLayoutParams();
                        params2.addRule( RelativeLayout.ALIGN_PARENT_END);
                        negativeButton.setLayoutParams(params2);
                    }

                    //set button text if set by notification
                    if(remoteMessageData.getString("mx_negative_button")!=null && remoteMessageData.getString("mx_negative_button").length() > 0) {
                        // A custom negative label takes priority; otherwise the button reads
                        // Cancel when a positive action is offered beside it, and OK when it is
                        // the only button.
                        negativeButton.setText(remoteMessageData.getString("mx_negative_button"));
                    } else if(positiveButton.getVisibility()==View.VISIBLE) {
                        negativeButton.setText(getString(android.R.string.cancel));
                    } else {
                        negativeButton.setText(getString(android.R.string.ok));
                    }

                    if(remoteMessageData.getString("mx_positive_button")!=null && remoteMessageData.getString("mx_positive_button").length() > 0) {
                        // Unlike the negative button, the positive label falls back to OK
                        // regardless of visibility.
                        positiveButton.setText(remoteMessageData.getString("mx_positive_button"));
                    } else {
                        positiveButton.setText(getString(android.R.string.ok));
                    }
                }
            }
        }

        // Registration happens even when no message bundle was found, so the activity receives
        // controller clicks however it was launched.
        NotificationController.getInstance().clickListener = this;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // The listener is cleared only if it still points at this instance, so a newer activity
        // that registered later is not unregistered.
        if (NotificationController.getInstance().clickListener == this) {
            NotificationController.getInstance().clickListener = null;
        }
        super.onDestroy();
    }

    public void positiveButtonTapped(View view) {

        Bundle params = new Bundle();
        params.putString("messageid", messageData.getString("mxd_msg_id"));
        AnalyticsLogger.logEvent(view.getContext(), "Notification_Screen_PositiveButton", params);

        if (this.deepLinkUrl != null) {

            // The current title text is passed along with the link.
            NotificationHelper.getInstance().openLink(this, titleText.getText().toString(), deepLinkUrl);
        }

        // The screen closes after the tap whether or not a link was opened.
        finish();
    }
}
