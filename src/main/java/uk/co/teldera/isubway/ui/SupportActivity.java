/*
 * Shows a support message with the support address linked and, on button press, starts an email to
 * that address. The email is prefilled with a subject naming the app and a body carrying the app
 * version. onCreate reads the address and app name from appConfig, and onClick reuses them to
 * build the email.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.Theme;
import unnamed.MenuEntry;
import unnamed.Styles;

public class SupportActivity extends MXBaseActivity implements View.OnClickListener {
    TextView supportDetailView;
    Button supportButton;
    String supportEmail;
    String supportMessage;
    String appName;
    String pendingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.support_activity_layout);
        findViewById(R.id.support_view).setBackgroundColor(Theme.current.getBackgroundColor());

        TextView titleView = (TextView) findViewById(R.id.support_title);
        titleView.setBackgroundDrawable(Styles.getTitleBackground());
        titleView.setText(getString(R.string.support_title));

        // The three steps run in order and stop at the first missing key, leaving that field and
        // the ones after it null; for example, a missing appName also leaves supportMessage null.
        try {
            supportEmail = appConfig.getString("supportEmail");
            appName = appConfig.getString("appName");
            supportMessage = String.format(getString(R.string.support_detail_string), supportEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        supportDetailView = (TextView) findViewById(R.id.supportDetail);
        supportDetailView.setText(supportMessage);
        // Only email addresses become links.
        supportDetailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        // Links are added for text matching the mask, so only email addresses in the message
        // become links.
        Linkify.addLinks(supportDetailView, supportDetailView.getAutoLinkMask());
        supportButton = (Button) findViewById(R.id.supportButton);
        supportButton.setOnClickListener(this);
    }

    /**
     * Builds this screen's menu entry from the application context, so callers need no instance of
     * the activity.
     */
    public static MenuEntry getMenuItems() {
        MenuEntry item = new MenuEntry();
        item.title = AppController.getInstance().context.getString(R.string.support_title);
        item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.support);
        return item;
    }

    @Override protected void onResume() {
        super.onResume();
        Analytics.startScreen("Support Screen");
    }

    @Override protected void onPause() {
        Analytics.endScreen("Support Screen");
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Analytics.trackEvent("Support Action");
        if (view.getId() == R.id.supportButton) {
            // The version is the package versionName with the config build string appended
            // directly, e.g. "2.1" and "b5" give "2.1b5". If build is missing it stays the bare
            // versionName; if the package lookup fails it stays null.
            String version = null;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                version = version + appConfig.getString("build");
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // On devices reporting this manufacturer, a mailto URI with a URL-encoded subject and
            // body is viewed instead of sending a send intent.
            if ("HTC".equals(android.os.Build.MANUFACTURER)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				StringBuilder sb = new StringBuilder("mailto:" + supportEmail);
				sb.append("?subject=").append(Uri.encode("Feedback for " + appName));
				sb.append("&body=").append(Uri.encode("\n\n" + String.format(getString(R.string.support_body_text), version)));
				intent.setData(Uri.parse(sb.toString()));
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
            } else {
				// Elsewhere a plain-text send intent goes through a chooser titled with the app
				// name; this subject adds an Android suffix that the mailto branch lacks.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName + " Android");
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + String.format(getString(R.string.support_body_text), version));
				try {
					startActivity(Intent.createChooser(intent, appName + " Support..."));
				} catch (Exception e) {
					// Shown when starting the chooser throws, as in the mailto branch.
					Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
				}
			}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the view and text references once the activity is destroyed.
        supportButton = null;
        supportEmail = null;
        supportMessage = null;
        appName = null;
        pendingText = null;
        supportDetailView = null;
    }

    @Override
    protected final String getScreenName() {
        return "Support Screen";
    }
}
