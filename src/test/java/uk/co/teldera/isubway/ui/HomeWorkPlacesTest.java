/*
 * Checks that tagging a station as home updates the station header's icons and the search screen's
 * "My places" section, that tagging another station as home replaces the first, and that tagging
 * the same station again removes it. StationScreen.tagPlace drives each tag through the activity
 * controller. stars reads the header's image spans, and search builds a fresh SearchActivity and
 * lists its row titles. The saved favourites file is deleted first, so the test does not see
 * places saved by earlier runs.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeWorkPlacesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void deleteFirebaseApp() {
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void homeSetFromStationShownInHeaderAndSearchThenReplacedAndRemoved() {
        RuntimeEnvironment.getApplication().deleteFile("favouriteLocations.json");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.teldera.newyorksub.firebaseinitprovider");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Station 3 is 14 St: it is tagged home, so the home icon shows, the work icon stays
        // hidden, and search lists it first under My places.
        StationScreen.tagPlace(controller, 3, R.id.tagged_place_home);
        assertEquals(Arrays.asList(true, false), stars(activity));
        assertEquals(Arrays.asList("My places", "14 St"), search().subList(0, 2));

        // Another station as home replaces the first.
        StationScreen.tagPlace(controller, 0, R.id.tagged_place_home);
        // A single favourite remains, because a second home replaces the first instead of being
        // added beside it.
        assertEquals(1, FavouriteLocationManager.getFavouriteList().size());
        assertEquals("59 St-Columbus Circle", FavouriteLocationManager.getHomeLocation().getTitle());

        // Tapping the tagged place again removes it.
        StationScreen.tagPlace(controller, 0, R.id.tagged_place_home);
        assertNull(FavouriteLocationManager.getHomeLocation());
        assertEquals(Arrays.asList(false, false), stars(activity));
        // With no home or work set, the section's first row becomes the prompt to add them.
        assertEquals(Arrays.asList("My places", "Add home and work in your account"), search().subList(0, 2));
    }


    // Whether the header's home and work icons show (the last two image spans of the name).
    private static List<Boolean> stars(HomeActivity activity) {
        CharSequence name = ((TextView) activity.findViewById(R.id.station_info_name)).getText();
        ImageSpan[] spans = ((Spanned) name).getSpans(0, name.length(), ImageSpan.class);
        // An icon counts as hidden when its drawable's bounds have zero width. The name needs at
        // least two image spans, or the index spans.length - 2 throws.
        return Arrays.asList(spans[spans.length - 2].getDrawable().getBounds().width() > 0,
                spans[spans.length - 1].getDrawable().getBounds().width() > 0);
    }

    /**
     * Builds a SearchActivity for a route start on map 0. A RecyclerView creates child rows only
     * after measure and layout, so the list is laid out at 480 by 4000 to bind enough rows for the
     * checks.
     */
    private static List<String> search() {
        Intent intent = new Intent().putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_START)
                .putExtra("SEARCH_ACTIVE_MAP", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.search_results_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.searchListTitle);
            // Rows that have no searchListTitle are section headers read from section_text; a row
            // that has neither id makes this throw a NullPointerException.
            rows.add(title == null ? ((TextView) list.getChildAt(i).findViewById(R.id.section_text)).getText().toString()
                    : title.getText().toString());
        }
        return rows;
    }
}
