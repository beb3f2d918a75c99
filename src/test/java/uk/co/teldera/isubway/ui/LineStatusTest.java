/*
 * Checks the line status screen while the local server is down and after it comes back. First the
 * empty view must show the failure text; after the server restarts, a refresh must list the
 * server's lines, the alerts tooltip and expandable details. Finally, a status callback that
 * arrives after the activity is destroyed must return without throwing. waitFor polls a view's
 * visibility and then lays out the window, and texts collects the shown, non-empty texts in
 * depth-first order.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;

@RunWith(RobolectricTestRunner.class)
public class LineStatusTest {

    @Test
    public void drawerShowsFailureWhileServerIsDownThenServerLinesAfterRefresh() throws Exception {
        // Stopped before the activity is built, so the screen's first fetch fails.
        LocalServer.stop();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        clickText(activity.getLeftDrawer(), activity.getString(R.string.line_status_title));
        shadowOf(Looper.getMainLooper()).idle();
        LineStatusFragment fragment = (LineStatusFragment) activity.getSupportFragmentManager().findFragmentByTag("LineStatusFragment");
        View root = fragment.getView();
        View empty = root.findViewById(R.id.line_status_empty_view);
        waitFor(empty, View.VISIBLE);
        assertTrue(texts(empty).contains(activity.getString(R.string.line_status_empty)));

        LocalServer.start();
        // The fragment's menu handler is called directly with a fake menu item, in place of a tap
        // on the toolbar.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_line_status_refresh));
        RecyclerView list = root.findViewById(R.id.line_status_recycler_view);
        waitFor(list, View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
        List<String> shown = texts(list);
        // The check uses the exact joined string, so any change to section headers, line codes,
        // states or their order fails it.
        assertEquals("[Lines with issues, A, Delays, Alerts, Good service, 1, Alerts, 4, Alerts, 7, Alerts]", shown.toString());
        // A user without line alerts is shown where to set them.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(texts(root).contains(activity.getString(R.string.line_status_tooltip)));

        clickText(list, "Delays");
        // The texts are joined with spaces, so the message is found even when its parts sit in
        // separate views.
        assertTrue(texts(list).toString(), String.join(" ", texts(list)).contains("signal problem at 59 St-Columbus Circle"));

        // An answer that comes after the app was left changes nothing.
        controller.pause().stop().destroy();
        // Called by hand after destroy; the test passes only if the call returns without throwing.
        fragment.onStatusUpdated(true);
    }

    private static void waitFor(View view, int visibility) throws InterruptedException {
        // Waits up to 100 times, 50 ms apart, then lays out at 720 by 1280 and idles again so that
        // child rows exist for texts.
        for (int i = 0; i < 100 && view.getVisibility() != visibility; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(visibility, view.getVisibility());
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A TextView that is hidden or has empty text adds nothing; only ViewGroups are descended
        // into.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
