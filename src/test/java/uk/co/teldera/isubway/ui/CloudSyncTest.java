/*
 * Checks that signing in syncs saved places and routes with Firebase Realtime Database under the
 * signed-in user's node, and that a wiped local state gets them back on the next sign-in. The
 * Profile and StationScreen helpers drive the UI. The snapshot, read and rows helpers read the
 * database synchronously by attaching a single-value listener and then idling the main looper. The
 * controller field is shared with the @After method, which signs out, destroys the activity and
 * deletes the Firebase app.
 */
package uk.co.teldera.isubway.ui;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.common.LocationPair;
import uk.co.teldera.newyorksub.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private ActivityController<HomeActivity> controller;

    @After
    public void signOutAndClose() {
        FirebaseAuth.getInstance().signOut();
        controller.destroy();
        FirebaseApp.getInstance().delete();
    }

    @Test
    public void signInWritesPlacesAndRoutesUnderTheUserAndAnotherPhoneReadsThemBack() throws Exception {
        controller = Profile.startHomeOnProfile();
        HomeActivity home = controller.get();
        // The short ids given here differ from the numbers in the stored urls below (1 here, 127
        // in the url), so the cloud rows do not carry these ids as they are.
        StationSearchResult timesSq = new StationSearchResult("Times Sq-42 St", (short) 1, SearchableLocation.Type.STATION);
        timesSq.setLocationTag("home");
        FavouriteLocationManager.addFavourite(timesSq);
        FavouriteManager.addFavourite(new StationSearchResult("59 St-Columbus Circle", (short) 0, SearchableLocation.Type.STATION),
                new StationSearchResult("Wall St", (short) 14, SearchableLocation.Type.STATION));

        Profile.signInWithGoogle(home, "2002", "Ben Okafor", "ben@example.com");
        // The uid is read back after sign-in rather than taken from the arguments, so every path
        // follows whatever id the sign-in produced.
        String uid = AccountManager.getInstance().getCurrentUser().getUid();
        // rows joins each child's tag, url and label with spaces, and List.toString wraps the
        // children in brackets with commas between them.
        assertEquals("[home /newyork/127 Times Sq-42 St]", rows(uid + "/taggedPlaces/newyork", "tag", "url", "label"));
        assertEquals("[route /route/newyork/125/419 59 St-Columbus Circle to Wall St]",
                rows(uid + "/favourites/newyork/route", "type", "url", "label"));
        assertEquals("Ben Okafor ben@example.com google.com",
                read(uid + "/displayName") + " " + read(uid + "/email") + " " + read(uid + "/provider"));

        // A new phone: nothing saved locally; signing in as the same user brings both back.
        Profile.signOut(home);
        RuntimeEnvironment.getApplication().deleteFile("favouriteLocations.json");
        RuntimeEnvironment.getApplication().deleteFile("favourites.json");
        Profile.signInWithGoogle(home, "2002", "Ben Okafor", "ben@example.com");
        // The home stop is rebuilt from the cloud, since the local favourite-locations file was
        // deleted before this sign-in.
        assertEquals("Times Sq-42 St (1, 7)", Profile.text(home, R.id.home_stop));
        List<LocationPair> routes = FavouriteManager.getFavourites();
        assertEquals(1, routes.size());
        // The restored route keeps the ids 0 and 14 it was saved with.
        assertEquals("0 to 14", routes.get(0).getFrom().getId() + " to " + routes.get(0).getTo().getId());
        // The routes already stored are not written twice.
        assertEquals(1, rows(uid + "/favourites/newyork/route", "url").split(",").length);

        // A place tagged from a station's screen is written to the cloud too.
        StationScreen.tagPlace(controller, 3, R.id.tagged_place_work);
        assertEquals("[home /newyork/127 Times Sq-42 St, work /newyork/132 14 St]", rows(uid + "/taggedPlaces/newyork", "tag", "url", "label"));

        // A route that another phone had only begun to write (no url yet) is passed over when a
        // route saved on this phone is synced.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/favourites/newyork/route/half/label").setValue("Half written");
        Profile.signOut(home);
        FavouriteManager.addFavourite(new StationSearchResult("Wall St", (short) 14, SearchableLocation.Type.STATION),
                new StationSearchResult("14 St", (short) 3, SearchableLocation.Type.STATION));
        Profile.signInWithGoogle(home, "2002", "Ben Okafor", "ben@example.com");
        // The list holds the route restored earlier plus the one just added; the half-written
        // child is not added locally.
        assertEquals(2, FavouriteManager.getFavourites().size());
        // The route added while signed out is uploaded on sign-in, despite the half-written
        // sibling.
        assertTrue(rows(uid + "/favourites/newyork/route", "url").contains("/route/newyork/419/132"));
    }

    /**
     * Attaches a single-value listener, then idles the main looper so the callback has run before
     * returning; if nothing was delivered or the read was cancelled, null is returned.
     */
    private static DataSnapshot snapshot(String path) {
        // The one-element array lets the anonymous listener store a result that the enclosing
        // method reads, because captured locals must be effectively final.
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("users/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static Object read(String path) {
        // The value stored at users/<path>; for the leaf fields read in this test it is a String.
        return snapshot(path).getValue();
    }

    // Each child's fields, space-separated.
    private static String rows(String path, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DataSnapshot child : snapshot(path).getChildren()) {
            StringBuilder row = new StringBuilder();
            for (String field : fields) {
                // A space goes before every field but the first; a missing field reads as null
                // from its child snapshot and appends as "null".
                row.append(row.length() > 0 ? " " : "").append(child.child(field).getValue());
            }
            rows.add(row.toString());
        }
        return rows.toString();
    }
}
