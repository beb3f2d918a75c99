/*
 * Checks favourite routes and recent stations through FavouriteManager and the favourites screen
 * opened from the drawer. Local favourites and recents files are deleted first so only entries
 * added here appear. The test checks list order, empty-view and toolbar visibility, that a route
 * removed behind the screen's back disappears after pause and resume, and that tapping a row opens
 * the route planner. It then checks that recents are deduplicated newest first. The station helper
 * builds search results, and rows lays the RecyclerView out and reads each row's first description
 * line.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.teldera.isubway.ui.ViewTexts.clickText;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouriteRoutesListedFromDrawerRemovedAndRecentsKept() {
        // Deleting these files clears routes and recents that earlier tests in this sandbox could
        // have saved.
        RuntimeEnvironment.getApplication().deleteFile("favourites.json");
        RuntimeEnvironment.getApplication().deleteFile("recents.json");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Stations without a lift (Chambers St, Fulton St, 5 Av) are kept too.
        SearchableLocation columbus = station("59 St-Columbus Circle", 0);
        SearchableLocation chambers = station("Chambers St", 4);
        // addFavourite returns true when the route is stored.
        assertTrue(FavouriteManager.addFavourite(columbus, chambers));
        assertTrue(FavouriteManager.addFavourite(station("Fulton St", 9), station("5 Av", 15)));

        clickText(activity.getLeftDrawer(), activity.getString(R.string.menu_favourites));
        FavouriteRoutesFragment fragment = (FavouriteRoutesFragment) activity.getSupportFragmentManager().findFragmentByTag("FavouritesFragment");
        RecyclerView list = fragment.getView().findViewById(R.id.favourite_routes_list);
        // The route added second is listed first, so the list runs newest first.
        assertEquals(Arrays.asList("Fulton St - 5 Av", "59 St-Columbus Circle - Chambers St"), rows(list));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.favourites_empty_view).getVisibility());
        // The screen's own bar is not covered by the host's: Edit can be tapped.
        assertEquals(View.GONE, activity.getToolbar().getVisibility());

        // A route removed elsewhere leaves the list when the screen comes back.
        assertTrue(FavouriteManager.removeFavourite(station("Fulton St", 9), station("5 Av", 15)));
        // Pausing and resuming the same activity is what makes the screen reload the list.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("59 St-Columbus Circle - Chambers St"), rows(list));

        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a route plans it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment"));

        // Recents: newest first, a station without a lift among them, at most three.
        FavouriteManager.addRecent(station("14 St", 3));
        // Traced: [14 St], then [Columbus, 14 St], then [Chambers, Columbus, 14 St]; adding
        // Columbus again moves it to the front instead of duplicating it, giving the three entries
        // asserted.
        FavouriteManager.addRecent(columbus);
        FavouriteManager.addRecent(chambers);
        FavouriteManager.addRecent(columbus);
        List<String> recents = new ArrayList<>();
        for (SearchableLocation recent : FavouriteManager.getRecents()) {
            recents.add(recent.getTitle());
        }
        assertEquals(Arrays.asList("59 St-Columbus Circle", "Chambers St", "14 St"), recents);
    }

    private static SearchableLocation station(String name, int id) {
        return new StationSearchResult(name, (short) id, SearchableLocation.Type.STATION);
    }

    private static List<String> rows(RecyclerView list) {
        // RecyclerView creates children only for rows that fit its laid-out size; only those
        // children are read, so rows beyond 2000 pixels would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // the route, without the origin's station status the local server may add below it
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.favourite_description)).getText().toString().split("\n")[0]);
        }
        return rows;
    }
}
