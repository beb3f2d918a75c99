/*
 * Opens two drawer pages in HomeActivity. For the travel guide, its WebViewClient is sent a
 * host-lookup error by hand to check that only a page-level failure swaps in the bundled offline
 * page. For the more-apps list, tapping the entry of an app that has no launchable activity must
 * open its store page. Robolectric's shadow WebView records loaded URLs without rendering them, so
 * the checks read the last loaded URL.
 */
package uk.co.teldera.isubway.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void travelGuideFromTheDrawerShowsItsPageAndTheOfflinePageWhenItCannotLoad() throws Exception {
        HomeActivity home = start();
        ViewTexts.clickText(home.getLeftDrawer(), "Travel guide");
        assertTrue(home.getCurrentFragment() instanceof TravelGuidesFragment);
        assertEquals("New York City Guide", home.getTitle().toString());
        WebView web = home.findViewById(R.id.webview_travel_guides);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("new-york-city-travel-guide"));

        // Offline, the WebView reports that the host could not be found.
        WebResourceError hostNotFound = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // When only a part of the page, such as an image, fails, the page stays.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://www.example.com/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // A request whose isForMainFrame is false leaves the loaded URL unchanged.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, hostNotFound);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("new-york-city-travel-guide"));
        // A null request is handled as a page-level failure and loads the asset page.
        shadowOf(web).getWebViewClient().onReceivedError(web, null, hostNotFound);
        assertEquals("file:///android_asset/NoInternetConnection.html", shadowOf(web).getLastLoadedUrl());
        // The asset must exist and hold the offline message, since the shadow WebView never
        // renders it.
        assertTrue(Utils.readStream(home.getAssets().open("NoInternetConnection.html")).contains("No internet connection"));
    }

    @Test
    public void moreAppsListsThePromotedAppsAndOpensAMissingOnesStorePage() {
        HomeActivity home = start();
        ViewTexts.clickText(home.getLeftDrawer(), "More apps");
        // A short idle lets the list fill from work posted after the fragment shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = new ArrayList<>();
        ViewTexts.collectTexts(home.findViewById(R.id.melvovio_apps_linear_list), texts);
        assertEquals("[NYC Subway, Subway map, line status and route planner]", texts.toString());

        // With no launcher for the promoted app, as when it isn't on the phone, a tap opens its store page.
        home.getPackageManager().setComponentEnabledSetting(new ComponentName(home, HomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ViewTexts.clickText(home.findViewById(R.id.melvovio_apps_linear_list), "NYC Subway");
        assertEquals("market://details?id=uk.co.teldera.newyorksub", shadowOf(home).getNextStartedActivity().getDataString());
    }

    private static HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
