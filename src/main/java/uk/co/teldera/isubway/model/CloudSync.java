/*
 * Mirrors the user's tagged places and favourite routes to the Firebase Realtime Database, under
 * users/<uid>/taggedPlaces/newyork and users/<uid>/favourites/newyork/route. Each save or remove
 * first does a one-time read through findTaggedPlace or findRoute, and a callback then decides
 * whether to overwrite, push a new child, delete or do nothing. Syncing reads the whole user node,
 * imports any remote data into FavouriteLocationManager or FavouriteManager, and then pushes local
 * items back. Route URLs encode each end either as a station code or as a "P" segment holding
 * latitude, longitude and title.
 */
package uk.co.teldera.isubway.model;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.StringTokenizer;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.common.LocationPair;
import uk.co.teldera.isubway.ui.StationInfoFragment;

public class CloudSync {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static CloudSync instance;

    public static CloudSync getInstance() {
        if (instance == null)
            instance = new CloudSync();
        return instance;
    }

    private CloudSync() {
    }

    /**
     * The user that the save and remove callbacks use. The instance initializer captures it when
     * the singleton is built, and every get...Ref method refreshes it, so a callback sees the user
     * read when findTaggedPlace or findRoute built its reference.
     */
    private FirebaseUser user;

    {
        user = AccountManager.getInstance().getCurrentUser();
    }

    /**
     * Initialises Firebase with the application context; automatic resource management is switched
     * on only when a default app then exists.
     */
    public void initFirebase() {
        FirebaseApp app = FirebaseApp.initializeApp(SubwayApplication.getInstance().getApplicationContext());
        if (FirebaseApp.getInstance() != null)
            app.setAutomaticResourceManagementEnabled(true);
    }

    /**
     * Needs a signed-in user because it dereferences the refreshed user; the public save and
     * remove methods check isSignedIn before reaching here.
     */
    public DatabaseReference getTaggedPlacesRef() {
        user = AccountManager.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("taggedPlaces").child("newyork");
    }

    /**
     * Same precondition as getTaggedPlacesRef; points at the list of route favourites.
     */
    public DatabaseReference getRouteFavouritesRef() {
        user = AccountManager.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("favourites").child("newyork").child("route");
    }

    /**
     * Refreshes the cached user and returns that user's root node.
     */
    public DatabaseReference getUserRef() {
        user = AccountManager.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
    }

    /**
     * A station is stored as "/newyork/<station code>"; any other place is stored as "/newyork/P"
     * plus getCoordinates, a comma and the title with spaces turned into '+'. For example,
     * coordinates "40.78,-73.97" and the title "Central Park" give
     * "/newyork/P40.78,-73.97,Central+Park".
     */
    public void writeTaggedPlace(DatabaseReference ref, String tag, SearchableLocation location, RouteGraph graph) {

        ref.child("tag").setValue(tag);
        ref.child("label").setValue(location.getTitle());

        if (location.getType() == SearchableLocation.Type.STATION) {
            ref.child("url").setValue("/newyork/" + graph.getStationCode(location.getId()));
        } else {
            String url = "/newyork/P" + location.getCoordinates() + "," + location.getTitle().replace(" ", "+");
            ref.child("url").setValue(url);
        }
    }

    /**
     * Writes nothing when either end is null; otherwise it writes four children, with lastUsed in
     * epoch milliseconds and a label such as "Home to Work".
     */
    public void writeRoute(DatabaseReference ref, SearchableLocation from, SearchableLocation to, RouteGraph graph) {

        if (from == null || to == null)
            return;

        long timeNow = System.currentTimeMillis();
        ref.child("lastUsed").setValue(timeNow);
        ref.child("type").setValue("route");
        ref.child("label").setValue(from.getTitle() + " to " + to.getTitle());
        String url = buildRouteUrl(from, to, graph);

        // buildRouteUrl returns null for a type other than STATION or POI, and setValue(null)
        // removes the url child in Firebase.
        ref.child("url").setValue(url);
    }

    /**
     * Reads the tagged places once and reports either the key of the entry whose tag equals the
     * argument or that the tag is new; on cancellation neither callback runs.
     */
    public void findTaggedPlace(final TagMatchCallback callback, final String tag) {

        getTaggedPlacesRef().addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String key = null;

                        // Stops at the first match, so if two entries share a tag only the earlier
                        // child is reported.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Object currentTag = snapshot.child("tag").getValue();
                            if (currentTag.equals(tag)) {
                                key = snapshot.getKey();
                                break;
                            }
                        }
                        if (key != null) {
                            callback.onTagFound(key, tag);
                        } else {
                            callback.onTagNew(tag);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    private interface RouteMatchCallback {
        boolean onNotFound();

        boolean onFound(String key);
    }

    /**
     * Each stored url is split as "/route/newyork/<from>/<to>". A segment that starts with "P" is
     * treated as a point of interest and reduced to "lat,lon". Matching compares against
     * the station code, or against getCoordinates() for other places. Only the first match is
     * reported, and on cancellation no callback runs.
     */
    public void findRoute(final RouteMatchCallback callback, final SearchableLocation from, final SearchableLocation to) {

        // The graph is read once, when the call is made, and the asynchronous listener uses that
        // same graph later.
        final RouteGraph graph = DataManager.getCurrentGraph();

        getRouteFavouritesRef().addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String key = null;

                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                            // Entries without a url are skipped instead of being compared.
                            if (snapshot.child("url").getValue() == null)
                                continue;
                            String url = snapshot.child("url").getValue().toString();

                            // For "/route/newyork/A1/B2", token 3 is "A1" (the start) and the text
                            // after the last slash is "B2" (the end).
                            String fromUrl = getUrlSegment3(url);
                            String toUrl = getLastPathPart(url);
                            // For "/route/newyork/P40.7,-73.9,Park/B2", the start segment becomes
                            // "40.7,-73.9", dropping the title so it can match getCoordinates.
                            if (fromUrl.startsWith("P"))
                                fromUrl = parsePoiUrl3(url);
                            if (toUrl.startsWith("P"))
                                toUrl = parsePoiUrl4(url);

                            String fromLocation = null;
                            String toLocation = null;

                            // The expected codes are recomputed for every child; a station is
                            // compared by graph code and anything else by coordinates.
                            if (from.getType() == SearchableLocation.Type.STATION) {
                                int stationId = from.getId();
                                fromLocation = graph.getStationCode(stationId);
                            } else {
                                fromLocation = from.getCoordinates();
                            }

                            if (to.getType() == SearchableLocation.Type.STATION) {
                                int stationId = to.getId();
                                toLocation = graph.getStationCode(stationId);
                            } else {
                                toLocation = to.getCoordinates();
                            }

                            if (from != null && to != null && fromUrl.equals(fromLocation) &&
                                    toUrl.equals(toLocation)) {
                                key = snapshot.getKey();
                                break;
                            }
                        }
                        if (key != null) {
                            callback.onFound(key);
                        } else {
                            callback.onNotFound();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    public interface SyncCallback {
        void onSyncComplete();
    }

    /**
     * Does nothing while signed out. Otherwise it looks up the location's tag, then rewrites the
     * matching entry in place or pushes a new one.
     */
    public void saveTaggedPlace(final SearchableLocation location) {

        final RouteGraph graph = DataManager.getCurrentGraph();

        if (!AccountManager.getInstance().isSignedIn())
            return;

        // Both callbacks rely on the user field that getTaggedPlacesRef refreshed inside
        // findTaggedPlace.
        TagMatchCallback callback = new TagMatchCallback() {
            @Override
            public boolean onTagFound(String key, String tagValue) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("taggedPlaces").
                        child("newyork").child(key);
                writeTaggedPlace(ref, tagValue, location, graph);
                return true;
            }

            @Override
            public boolean onTagNew(String tagValue) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("taggedPlaces").
                        child("newyork").push();
                writeTaggedPlace(ref, tagValue, location, graph);
                return false;
            }
        };

        findTaggedPlace(callback, location.getLocationTag());
    }

    /**
     * Adds the route only when findRoute finds no stored match; an existing match is left
     * untouched, including its lastUsed time.
     */
    public void saveRoute(final SearchableLocation from, final SearchableLocation to) {

        final RouteGraph graph = DataManager.getCurrentGraph();

        if (!AccountManager.getInstance().isSignedIn())
            return;

        RouteMatchCallback matchCallback = new RouteMatchCallback() {
            @Override
            public boolean onNotFound() {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("favourites").
                        child("newyork").child("route").push();
                writeRoute(ref, from, to, graph);
                return false;
            }

            @Override
            public boolean onFound(String key) {
                return true;
            }
        };
        findRoute(matchCallback, from, to);
    }

    /**
     * Starts two independent reads; the callback is tied only to the tagged-places read, so the
     * route sync may still be running when it fires.
     */
    public static void syncAll(FirebaseUser user, final SyncCallback callback) {
        syncTaggedPlaces(user, callback);
        syncFavourites(user);
    }

    /**
     * When the user node has a taggedPlaces child, its newyork branch is imported into
     * FavouriteLocationManager. Otherwise every local favourite is uploaded through
     * saveTaggedPlace. onSyncComplete runs in both cases, but not on cancellation.
     */
    public static void syncTaggedPlaces(FirebaseUser user, final SyncCallback callback) {

        FirebaseDatabase.getInstance().getReference("users").
                child(user.getUid()).
                addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                String key = null;

                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    if (snapshot.getKey().equals("taggedPlaces")) {
                                        key = "taggedPlaces";
                                        DataSnapshot mapSnapshot = snapshot.child("newyork");
                                        FavouriteLocationManager.syncFromSnapshot(mapSnapshot);
                                        break;
                                    }
                                }

                                if (key == null) {
                                    for (int i = 0; i < FavouriteLocationManager.getFavouriteList().size(); i++) {
                                        SearchableLocation location = FavouriteLocationManager.getFavouriteList().get(i);
                                        CloudSync.getInstance().saveTaggedPlace(location);
                                    }
                                }
                                // The uploads started above are still asynchronous when this runs.
                                callback.onSyncComplete();
                            }


                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }

    /**
     * Imports any remote routes into FavouriteManager, then offers every local favourite to
     * saveRoute; saveRoute's own findRoute lookup keeps routes that are already stored from being
     * pushed twice.
     */
    public static void syncFavourites(FirebaseUser user) {

        FirebaseDatabase.getInstance().getReference("users").
                child(user.getUid()).
                addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    if (snapshot.getKey().equals("favourites")) {
                                        DataSnapshot mapSnapshot = snapshot.child("newyork");
                                        DataSnapshot routeSnapshot = mapSnapshot.child("route");
                                        FavouriteManager.importRoutes(routeSnapshot);
                                    }
                                }
                                for (int i = 0; i < FavouriteManager.getFavourites().size(); i++) {
                                    RouteGraph graph = DataManager.getGraph(StationInfoFragment.activeMap);
                                    LocationPair pair = FavouriteManager.getFavourites().get(i);
                                    CloudSync.getInstance().saveRoute(pair.getFrom(), pair.getTo());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        }
                );
    }

    /**
     * Returns the 1-based pos-th token, or null when there are fewer tokens. StringTokenizer skips
     * empty tokens, so for "/route/newyork/A/B" split on "/" the tokens are route, newyork, A, B,
     * and pos 3 gives "A".
     */
    private static String nthToken(String uri, String token, int pos) {
        StringTokenizer st = new StringTokenizer(uri, token);
        int total = st.countTokens();
        if (total >= pos) {
            for (int i = 1; i <= total; i++) {
                String current = st.nextToken();
                if (pos == i) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Returns the text after the last '/'; with no '/', lastIndexOf gives -1 and the whole string
     * comes back.
     */
    public static String getLastUrlSegment(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static String getUrlSegment3(String url) {
        return nthToken(url, "/", 3);
    }

    /**
     * Same rule as getLastUrlSegment.
     */
    public static String getLastPathPart(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * The result comes from the first two comma-separated tokens of the whole string, with every
     * 'P' removed, so "/newyork/P40.7,-73.9,Park" gives "/newyork/40.7,-73.9".
     */
    public static String parseSimpleUrl(String url) {
        String url2 = nthToken(url, "/", 2);
        if (url != null) {
            String first = nthToken(url, ",", 1);
            String second = nthToken(url, ",", 2);
            url2 = (first + "," + second).replace("P", "");
        }
        return url2;
    }

    /**
     * Takes "/"-token 3, keeps its first two comma tokens and removes every 'P':
     * "/route/newyork/P40.7,-73.9,Park/B2" gives "40.7,-73.9".
     */
    public static String parsePoiUrl3(String url) {
        String url2 = nthToken(url, "/", 3);
        if (url != null) {
            String second = nthToken(url2, ",", 2);
            String first = nthToken(url2, ",", 1);
            url2 = (first + "," + second).replace("P", "");
        }
        return url2;
    }

    /**
     * Same as parsePoiUrl3, but on token 4, which is the destination segment of a route URL.
     */
    public static String parsePoiUrl4(String url) {
        String url2 = nthToken(url, "/", 4);
        if (url != null) {
            String second = nthToken(url2, ",", 2);
            String first = nthToken(url2, ",", 1);
            url2 = (first + "," + second).replace("P", "");
        }
        return url2;
    }

    /**
     * The boolean results are returned by the implementations here; findTaggedPlace does not read
     * them.
     */
    private interface TagMatchCallback {

        boolean onTagFound(String key, String tagValue);

        boolean onTagNew(String tagValue);
    }

    /**
     * Deletes the first tagged place carrying this tag; nothing happens when the tag is absent or
     * the user is signed out.
     */
    public void removeTaggedPlace(final String tag) {
        if (!AccountManager.getInstance().isSignedIn())
            return;
        TagMatchCallback callback = new TagMatchCallback() {
            @Override
            public boolean onTagFound(String key, String tagValue) {
                FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).child("taggedPlaces").child("newyork").
                        child(key).removeValue();
                return true;
            }

            @Override
            public boolean onTagNew(String tagValue) {
                return false;
            }
        };
        findTaggedPlace(callback, tag);
    }

    /**
     * Deletes the stored route whose endpoints match, as decided by findRoute; with no match
     * nothing is removed.
     */
    public void removeRoute(SearchableLocation from, SearchableLocation to) {
        if (!AccountManager.getInstance().isSignedIn())
            return;
        RouteMatchCallback matchCallback = new RouteMatchCallback() {
            @Override
            public boolean onNotFound() {
                return false;
            }

            @Override
            public boolean onFound(String key) {
                getRouteFavouritesRef().child(key).removeValue();
                return true;
            }
        };
        findRoute(matchCallback, from, to);
    }

    /**
     * Builds "/route/newyork/<from>/<to>", where a station is written as its code and a POI as "P"
     * + latitude + "," + longitude + "," + title with '+' for spaces. For example, codes A1 and B2
     * give "/route/newyork/A1/B2".
     */
    public String buildRouteUrl(SearchableLocation from, SearchableLocation to, RouteGraph graph) {

        String url = "/route/newyork/";
        boolean error = false;

        if (from.getType().equals(SearchableLocation.Type.STATION)) {
            String stationCode = graph.getStationCode(from.getId());
            url = "/route/newyork/" + stationCode;
        } else if (from.getType().equals(SearchableLocation.Type.POI)) {
            // The location id is narrowed to short to look up the point of interest in the graph.
            PointOfInterest poi = graph.findPointOfInterest((short) from.getId());
            url = "/route/newyork/P" + formatDouble(poi.getLatitude()) + "," + formatDouble(poi.getLongitude()) + "," + from.getTitle().replace(" ", "+");
        } else {
            error = true;
        }

        url += "/";

        if (to.getType().equals(SearchableLocation.Type.STATION)) {
            String stationCode = graph.getStationCode(to.getId());
            url += stationCode;
        } else if (to.getType().equals(SearchableLocation.Type.POI)) {
            PointOfInterest poi = graph.findPointOfInterest((short) to.getId());
            url += ("P" + formatDouble(poi.getLatitude()) + "," + formatDouble(poi.getLongitude()) + "," + to.getTitle().replace(" ", "+"));
        } else {
            error = true;
        }
        // If either end was neither STATION nor POI, null is returned instead of a partial URL.
        return error ? null : url;
    }

    /**
     * Strips trailing zeros from the text form of a coordinate.
     *
     * @param coord a coordinate of type double
     * @return the coordinate as a String without trailing zeros
     */

    private String formatDouble(double coord) {
        String text = String.valueOf(coord);
        char[] format = text.toCharArray();
        int idx = text.length() - 1;

        // Walks back over trailing '0' characters: "40.750" keeps "40.75", and "40.0" becomes
        // "40." because the loop stops at the dot.
        while (idx >= 0) {
            if (format[idx] != '0')
                break;
            idx--;
        }
        if (idx != text.length() - 1) {
            text = text.substring(0, idx + 1);
        }
        return text;
    }
}
