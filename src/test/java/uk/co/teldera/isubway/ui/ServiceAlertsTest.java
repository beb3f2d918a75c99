/*
 * Drives the service-status drawer entry against LocalServer under Robolectric. It opens the
 * status fragment from the left drawer and polls until the post list has laid out its rows. It
 * then checks the listed texts, triggers a refresh and waits for the spinner to stop. Finally it
 * swipes the card sideways and checks that the card is hidden and that its dismissal is stored in
 * preferences. Replies arrive off the main thread, so every wait sleeps real time and then drains
 * the main looper, in at most 100 rounds of 50 ms.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;
import static uk.co.teldera.isubway.ui.ViewTexts.collectTexts;

@RunWith(RobolectricTestRunner.class)
public class ServiceAlertsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class, so the fragment's requests have a server to
        // answer them.
        LocalServer.start();
    }

    @Test
    public void drawerListsServerPostsRefreshesAndCardSwipesAway() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains work posted during start-up so the drawer is populated before its text is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        clickText(activity.getLeftDrawer(), activity.getString(R.string.twitter_status_title));
        TwitterStatusFragment fragment = (TwitterStatusFragment) activity.getSupportFragmentManager().findFragmentByTag("TwitterStatusFragment");
        View root = fragment.getView();
        List<String> posts = waitForPosts(root.findViewById(R.id.tweet_list));
        // Six texts, which are sender, age and body for each of two posts in list order;
        // waitForPosts stops as soon as it holds at least six.
        assertEquals("[NYCTSubway, 10 min ago, Northbound A trains are running with delays while crews repair a signal problem at 59 St-Columbus Circle., "
                + "NYCTSubway, 2 h ago, Good service on the 1, 4, 7 trains.]", posts.toString());

        SwipeRefreshLayout swipe = root.findViewById(R.id.twitter_swipe_refresh);
        fragment.onRefresh();
        assertTrue(swipe.isRefreshing());
        // onRefresh only starts the request; this loop allows up to about five seconds (100 × 50
        // ms) for the spinner to clear.
        for (int i = 0; i < 100 && swipe.isRefreshing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, swipe.isRefreshing());
        // Reloading the same server data must leave the list texts unchanged.
        assertEquals(posts, waitForPosts(root.findViewById(R.id.tweet_list)));

        View card = root.findViewById(R.id.melvovio_twitter_card);
        long now = SystemClock.uptimeMillis();
        // A drag along y 50 from x 20 to 600, every event stamped with the same time, which must
        // swipe the card away.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], touch[1], 50, 0));
        }
        // Advances the looper clock two seconds so delayed work from the swipe runs before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(activity.getSharedPreferences("twitterCardPrefs", 0).getBoolean("Twitter Card Dismissed", false));
    }

    /**
     * Each round sleeps, drains, then measures and lays out the whole window at a fixed 720 × 1280
     * before rereading the texts, because an unlaid list has no row views to read; it returns
     * whatever the last round collected, even if fewer than six.
     */
    private static List<String> waitForPosts(View list) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100 && texts.size() < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list.getRootView().measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
            list.getRootView().layout(0, 0, 720, 1280);
            texts.clear();
            collectTexts(list, texts);
        }
        return texts;
    }
}
