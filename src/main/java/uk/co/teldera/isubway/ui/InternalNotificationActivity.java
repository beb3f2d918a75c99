/*
 * Displays a Firebase Cloud Messaging message as an in-app screen, reading the title, body and
 * button captions from the message's data map. The message arrives as the "intentRemoteMessage"
 * extra, and without it no layout is set at all. A positive button appears only when both its
 * caption and a deep link are present; tapping it opens the link and closes the screen. Otherwise
 * the positive button is hidden and the negative button is moved to the end edge. Ads are torn
 * down before anything is shown.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class InternalNotificationActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView descriptionView;
    private TextView positiveButton;
    private TextView negativeButton;
    private Object remoteMessage;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdvertManager.destroyAds();

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The extra is held as Object and cast to RemoteMessage. A missing extra gives null,
            // which skips all view setup.
            remoteMessage = extras.get("intentRemoteMessage");
            final RemoteMessage firebaseRemoteMessage = (RemoteMessage) remoteMessage;
            if (firebaseRemoteMessage != null) {
                final Map<String, String> data = firebaseRemoteMessage.getData();

                setContentView(R.layout.notification_without_image_layout);

                // Get views
                titleView = findViewById(R.id.notification_title);
                descriptionView = findViewById(R.id.notification_description);
                positiveButton = findViewById(R.id.notification_button_positive);
                negativeButton = findViewById(R.id.notification_button_negative);

                // Set data in views
                Logger.d("FCM", String.valueOf(data));
                titleView.setText(data.get("mxd_title"));
                descriptionView.setText(data.get("mxd_body"));

                // Without a negative caption key, the button keeps whatever text the layout gives
                // it.
                if (data.containsKey("mx_negative_button")) {
                    negativeButton.setText(data.get("mx_negative_button"));
                }

                // The positive button needs a target as well as a caption, so both the caption key
                // and mxd_deeplink must be present.
                if (data.containsKey("mx_positive_button") && data.containsKey("mxd_deeplink")) {
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(data.get("mx_positive_button"));
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Utils.openDeepLink(InternalNotificationActivity.this, data.get("mxd_deeplink"));
                            AnalyticsManager.logFlurryEvent("Internal Notification - Possitive button tapped");
                            finish();
                        }
                    });
                } else {
                    positiveButton.setVisibility(View.GONE);
                    // With the positive button GONE, the extra ALIGN_PARENT_END rule pins the
                    // negative button to the end edge of its RelativeLayout parent.
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) negativeButton.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    negativeButton.setLayoutParams(layoutParams);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.logFlurryEvent("FCM");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the screen after logging the tap; the positive path logs its own event inside its
     * click listener.
     */
    public void negativeButtonTapped(final View view) {
        AnalyticsManager.logFlurryEvent("Internal Notification - Negative button tapped");
        finish();
    }
}
