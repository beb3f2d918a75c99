/*
 * Sends a sequence of VIEW intents with custom-scheme URIs to one HomeActivity, first at creation
 * and then through newIntent. After each, it checks which fragment opened, the toolbar's
 * visibility and title, push-message dialogs, and a notification web page. LocalServer is started
 * once for the class, and link gives every intent an explicit component so Robolectric delivers it
 * to HomeActivity. The final steps close the activity before a delayed dialog would show, and that
 * path only has to run without throwing.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void linksOpenTheirScreens() {
        // Registering the provider initialises Firebase before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        // Robolectric hands this intent to the activity as its launch intent.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, link("nycsubway://route?ads=true/isHome")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        HomeActivity activity = controller.get();
        assertTrue(activity.getCurrentFragment() instanceof RoutePlannerFragment);

        // newIntent delivers to the running activity as onNewIntent would, so one fragment host
        // switches between screens.
        controller.newIntent(link("nycsubway://line-status?ads=true/shortcut"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof LineStatusFragment);

        // Favourites brings its own bar, so the host's steps aside; Line status, shown again, is
        // named in the toolbar and shows a push message's text.
        controller.newIntent(link("nycsubway://plannedservicechanges"));
        // The previous link is sent without idling, so its work is still queued when favourites
        // arrives; only the final state is checked.
        controller.newIntent(link("nycsubway://favourites"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.getToolbar().getVisibility());
        controller.newIntent(link("nycsubway://line-status").putExtra("mxd_title", "A line").putExtra("mxd_body", "Delays on the A"));
        // Two seconds of looper time lets the push message's delayed dialog appear before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(activity.getCurrentFragment() instanceof LineStatusFragment);
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
        assertEquals(activity.getString(R.string.line_status_title), activity.getTitle().toString());
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

        controller.newIntent(link("nycsubway://unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof InAppBillingStoreFragment);

        // A push message's link: its page with the message's title.
        controller.newIntent(link("nycsubway://URL").putExtra("mxd_title", "Weekend works").putExtra("mxd_doc_url", "https://www.example.com/works"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof NotificationUrlFragment);
        assertEquals("Weekend works", activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.webview_notification_url);
        // Robolectric's WebView shadow records the last URL asked for instead of loading it.
        assertEquals("https://www.example.com/works", shadowOf(web).getLastLoadedUrl());

        // Closed before a push message's dialog shows, the app shows none.
        controller.newIntent(link("nycsubway://line-status").putExtra("mxd_title", "A line").putExtra("mxd_body", "Delays on the A"));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is torn down first and then two seconds pass, so any dialog still queued
        // fires after destroy; the test only needs this not to throw.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    private static Intent link(String uri) {
        // The package and class make the intent explicit, so no intent-filter matching is needed.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("uk.co.teldera.newyorksub", HomeActivity.class.getName());
    }
}
