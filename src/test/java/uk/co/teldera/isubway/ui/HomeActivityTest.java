/*
 * Checks that the app's launcher entry resolves to HomeActivity and that the activity, started
 * from that launch intent, shows its fragment holder, toolbar, map fragment and the expected
 * drawer entries. The class starts the local server once, and its single test reads both the
 * manifest and the running activity.
 */
package uk.co.teldera.isubway.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void launcherStartsHomeWithToolbarMapAndDrawerItems() {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric creates the application named in the manifest, so this fails if the manifest
        // names any other class.
        assertTrue(application instanceof SubwayApplication);
        // getLaunchIntentForPackage resolves the manifest's launcher activity; the next line
        // compares its class name.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Runs work posted to the main looper during setup before the checks read the activity's
        // state.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.home_fragment_holder));
        assertTrue(activity.getToolbar().isShown());
        assertNotNull(activity.getMapFragment());
        // isStartupComplete is static, so it reports state held by the class, not only by this
        // instance.
        assertTrue(HomeActivity.isStartupComplete());

        List<String> titles = new ArrayList<>();
        // Titles are compared with string resources rather than literals, so the check follows the
        // resources; the collected list serves as the failure message.
        collectTexts(activity.getLeftDrawer(), titles);
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.map_title)));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.route_planner_title)));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.onboarding_remove_ads_title)));
    }
}
