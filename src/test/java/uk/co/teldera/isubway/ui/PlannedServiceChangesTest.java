/*
 * Checks that the planned service changes entry in the drawer loads the configured URL into a
 * WebView and sets the title, and that a load error switches the view to a bundled offline page.
 * No server is used: the error is raised by calling the WebView client's callback directly.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Scanner;

import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;

@RunWith(RobolectricTestRunner.class)
public class PlannedServiceChangesTest {

    @Test
    public void drawerOpensThePageAndAFailedLoadShowsTheOfflinePage() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(activity.getLeftDrawer(), activity.getString(R.string.title_planned_changes));

        WebView page = activity.findViewById(R.id.planned_services_webview);
        ShadowWebView shadow = shadowOf(page);
        // ShadowWebView records the last URL passed to loadUrl without any network access.
        assertEquals(activity.getString(R.string.planned_changes_url), shadow.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.title_planned_changes), activity.getTitle().toString());

        // The page cannot be reached, as offline.
        shadow.getWebViewClient().onReceivedError(page, null, null);
        assertEquals("file:///android_asset/NoInternetConnection.html", shadow.getLastLoadedUrl());
        // The \A delimiter reads the whole asset, confirming that the page the WebView was sent to
        // holds the offline message.
        String offline = new Scanner(activity.getAssets().open("NoInternetConnection.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(offline, offline.contains("No internet connection"));
    }
}
