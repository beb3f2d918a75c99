/*
 * Keeps the user's recent locations and favourite from/to routes as JSON in the app-private files
 * recents.json and favourites.json. Every change reads the whole file through getRecents or
 * getFavourites, edits the list in memory, rebuilds the JSON and overwrites the file. Station
 * entries pass through isAvailableStation both when written and when read, so stations the current
 * graph rejects disappear from storage on the next write. syncFromCloud replaces local favourites
 * with routes read from the user's cloud node via importRoutes. Entries titled with the
 * current-location string are swapped for the nearest station before comparing or saving.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation.Type;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.common.LocationPair;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class FavouriteManager
{
    /**
     * Evaluates to true, because the second comparison matches the literal against itself.
     */
    public static final boolean isSupportedCity = "newyork".equals("barcelona") || "newyork".equals("newyork") || "newyork".equals("paris") || "newyork".equals("tubemap");

    public interface UpdateListener {
        void onUpdated();
    }

    /**
     * Captured once when the class is initialised and used only by locationToStation; the other
     * methods call DataManager.getCurrentGraph() each time.
     */
    private static final RouteGraph loadedGraph = DataManager.getCurrentGraph();
    /**
     * Single static listener; setting a new one replaces the previous one. It is called after a
     * cloud sync or import finishes.
     */
    private static UpdateListener updateListener;

    /**
     * Pairs replayed into the favourites file by migrateOldFavourites.
     */
    private static ArrayList<LocationPair> pendingMigrations = new ArrayList<>();

    public static void setUpdateListener(UpdateListener updateListener){
        FavouriteManager.updateListener = updateListener;
    }

    /**
     * A location whose title matches an existing recent is moved to the front instead of
     * duplicated. The list comes from getRecents, so it holds at most three entries before the new
     * one goes in, and the file is rewritten in full.
     */
    public static void addRecent(SearchableLocation location) {
        Logger.debug("FavouriteManager", "addRecent [" + location.getTitle() + "]");

        ArrayList<SearchableLocation> recents = getRecents();
        boolean exists = false;

        for(SearchableLocation recent: recents)
            if(location.getTitle().equals(recent.getTitle())) {
                recents.remove(recent);
                recents.add(0, location);
                exists = true;
                // Leaving the loop right after remove avoids a ConcurrentModificationException
                // from continuing to iterate a modified list.
                break;
            }

        if(!exists) {
            if(recents.size() == 8) { // Truncate last item
                recents.remove(7);
            }

            recents.add(0, location);
        }

        String recentData = buildRecentJson(recents);

        try {
            Utils.writeString(SubwayApplication.getAppContext()
                                  .openFileOutput("recents.json", Context.MODE_PRIVATE), recentData);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the pair was new and the write succeeded. The file is rewritten even
     * for a duplicate, which also drops any stored pair whose station now fails
     * isAvailableStation.
     */
    public static boolean addFavourite(SearchableLocation from, SearchableLocation to) {
        if(from != null && to != null) {
            Logger.debug("FavouriteManager", "addFavourite [" + from.getTitle() + " - " + to.getTitle() + "]");

            boolean added = true;
            LocationPair favourite = new LocationPair(from, to);
            ArrayList<LocationPair> favs = getFavourites();

            if (! isFavourite(from, to)) {
                Logger.debug("FavouriteManager", "addFavourite doesn't exist, adding");
                favs.add(0, favourite);
            } else {
                Logger.debug("FavouriteManager", "addFavourite exists, not adding");
                added = false;
            }

            String favData = buildFavouriteJson(favs);

            try {
                Utils.writeString(SubwayApplication.getAppContext()
                                      .openFileOutput("favourites.json", Context.MODE_PRIVATE),
                                  favData);
            } catch(IOException e) {
                e.printStackTrace();

                return false;
            }

            return added;
        }

        return false;
    }

    /**
     * Matching is by exact, case-sensitive titles of both ends, and only the first match is
     * removed. The file is rewritten even when nothing matched.
     */
    public static boolean removeFavourite(SearchableLocation from, SearchableLocation to) {
        if(from != null && to != null) {
            Logger.debug("FavouriteManager", "removeFavourite [" + from.getTitle() + " - " + to.getTitle() + "]");

            boolean removed = false;
            ArrayList<LocationPair> favs = getFavourites();

            for(LocationPair pair: favs) {
                if(pair.getFrom().getTitle().equals(from.getTitle()) && pair.getTo().getTitle().equals(to.getTitle())) {
                    favs.remove(pair);
                    removed = true;
                    break;
                }
            }

            String favData = buildFavouriteJson(favs);

            try {
                Utils.writeString(SubwayApplication.getAppContext()
                                      .openFileOutput("favourites.json", Context.MODE_PRIVATE),
                                  favData);
            } catch(IOException e) {
                e.printStackTrace();

                return false;
            }

            return removed;
        }

        return false;
    }

    /**
     * Expects "lat,lng"; for example "40.75,-73.99" gives LatLng(40.75, -73.99). Any other number
     * of comma-separated parts gives null, and a non-numeric part throws NumberFormatException.
     */
    private static LatLng parseLatLng(String location) {
        final String[] split = location.split(",");

        if(split.length == 2)
            return new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));

        return null;
    }

    /**
     * Compares by exact title of both ends against each stored pair.
     */
    public static boolean isFavourite(SearchableLocation from, SearchableLocation to) {
        if(from != null && to != null) {
            ArrayList<LocationPair> favourites = getFavourites();

            for(LocationPair lp: favourites) {
                // A current-location end is replaced by its nearest station, since
                // resolveCurrentLocations stores such ends as stations.
                if (from.getTitle().equalsIgnoreCase(SubwayApplication.getAppContext().getResources().getString(R.string.current_location)))
                    from = locationToStation(parseLatLng(from.getCoordinates()));
                if (to.getTitle().equalsIgnoreCase(SubwayApplication.getAppContext().getResources().getString(R.string.current_location)))
                    to = locationToStation(parseLatLng(to.getCoordinates()));

                if(lp.getFrom().getTitle().equals(from.getTitle()) && lp.getTo().getTitle()
                                                                         .equals(to.getTitle())) {
                    Logger.debug("FavouriteManager",
                                 "isFavouriteRoute [" + from.getTitle() + " - " + to.getTitle() +
                                 "] true");
                    return true;
                }
            }
        }

        Logger.debug("FavouriteManager",
                     "isFavouriteRoute [" + from.getTitle() + " - " + to.getTitle() + "] false");

        return false;
    }

    /**
     * Writes {"recent_list":[...]}. "order" is the item's index among the entries written.
     */
    private static String buildRecentJson(ArrayList<SearchableLocation> recents) {
        Logger.debug("FavouriteManager", "buildJsonRecentList");
        final JSONObject list = new JSONObject();

        try {
            final JSONArray listData = new JSONArray();

            for(int i = 0; i < recents.size(); i++) {
                SearchableLocation recent = recents.get(i);

                // Unavailable stations are skipped before the order value is taken, so the written
                // order values stay contiguous.
                if(recent.getType() == SearchableLocation.Type.STATION && ! isAvailableStation(recent))
                    continue;

                final JSONObject data = new JSONObject();

                data.put("order", listData.length());
                data.put("id", recent.getId());
                data.put("name", recent.getTitle());
                // The type is read back with Type.valueOf in the parsers, so its written form must
                // be the enum constant's name.
                data.put("type", recent.getType());
                data.put("subtitle", recent.getSubtitle());
                data.put("location", recent.getCoordinates());

                listData.put(data);
            }

            list.put("recent_list", listData);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return list.toString();
    }

    /**
     * A location counts as available only when it is a station and the current graph's hasLift
     * returns true for its id; any other type returns false, so callers check the type first.
     */
    private static boolean isAvailableStation(SearchableLocation location) {
        return (location.getType() == SearchableLocation.Type.STATION && DataManager.getCurrentGraph().hasLift(location.getId()));
    }

    /**
     * A pair is written only when each end that is a station passes isAvailableStation;
     * non-station ends are always accepted. Each end is stored as its own object under "from" and
     * "to".
     */
    private static String buildFavouriteJson(ArrayList<LocationPair> favourites) {
        Logger.debug("FavouriteManager", "buildJsonFavouriteList");
        final JSONObject list = new JSONObject();

        try {
            final JSONArray listData = new JSONArray();

            for(int i = 0; i < favourites.size(); i++) {
                LocationPair favourite = favourites.get(i);
                boolean addFav = true;

                if(favourite.getFrom().getType() == SearchableLocation.Type.STATION) {
                    final SearchableLocation station = favourite.getFrom();

                    if (!isAvailableStation(station)) {
                        addFav = false;
                    }
                }
                if(favourite.getTo().getType() == SearchableLocation.Type.STATION) {
                    final SearchableLocation station = favourite.getTo();

                    if (!isAvailableStation(station)) {
                        addFav = false;
                    }
                }
                if (addFav) {
                    final JSONObject data = new JSONObject();

                    SearchableLocation location = favourite.getFrom();
                    final JSONObject from = new JSONObject();
                    from.put("id", location.getId());
                    from.put("name", location.getTitle());
                    from.put("type", location.getType());
                    from.put("subtitle", location.getSubtitle());
                    from.put("location", location.getCoordinates());

                    data.put("from", from);

                    location = favourite.getTo();
                    final JSONObject to = new JSONObject();
                    to.put("id", location.getId());
                    to.put("name", location.getTitle());
                    to.put("type", location.getType());
                    to.put("subtitle", location.getSubtitle());
                    to.put("location", location.getCoordinates());

                    data.put("to", to);

                    listData.put(data);
                }
            }

            list.put("favourite_list", listData);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return list.toString();
    }

    /**
     * Clears the given list and refills it from the file's "recent_list". On a JSON error the
     * entries parsed before it stay in the list.
     */
    private static void parseRecentJson(String jsonData, ArrayList<SearchableLocation> recentList){
        Logger.debug("FavouriteManager", "parseJsonRecentList");
        if(recentList == null)
            return;
        try {
            recentList.clear();

            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("recent_list");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject dataObject = jsonArray.getJSONObject(i);
                SearchableLocation.Type type = SearchableLocation.Type
                                                                     .valueOf(dataObject.getString("type"));
                int order = dataObject.getInt("order");
                // Ids are narrowed to short to match the StationSearchResult constructor.
                short id = (short) dataObject.getInt("id");
                String name = dataObject.getString("name");
                String subtitle = dataObject.optString("subtitle");

                StationSearchResult loc = new StationSearchResult(name, id, type);

                if(subtitle != null && subtitle.length() > 0) {
                    loc.setSubtitle(subtitle);
                }
                String locationString = dataObject.optString("location");
                if (locationString != null && locationString.length() > 0) {
                    loc.setLocationString(locationString);
                }
                if(isAvailableStation(loc) || type != SearchableLocation.Type.STATION) {
                    // Inserting at the stored order, capped at the current size, keeps file order
                    // even if entries are out of sequence. For example, an entry with order 5 read
                    // when the list holds 2 items is appended at index 2.
                    recentList.add(Math.min(order, recentList.size()), loc);
                }

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs where either end can't be parsed are skipped. As with recents, a JSON error leaves the
     * pairs read so far in the list.
     */
    private static void parseFavouriteJson(String jsonData, ArrayList<LocationPair> favouriteList){
        Logger.debug("FavouriteManager", "parseJsonFavouriteList");

        try {
            boolean addFav = true;
            if(favouriteList != null)
                favouriteList.clear();

            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("favourite_list");

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject dataObject = jsonArray.getJSONObject(i);

                JSONObject fromObject = dataObject.getJSONObject("from");
                SearchableLocation from = parseLocation(fromObject);
                JSONObject toObject = dataObject.getJSONObject("to");
                SearchableLocation to = parseLocation(toObject);

                if(from == null || to == null)
                    continue;

                addFav = true;
                if(from.getType() == SearchableLocation.Type.STATION) {
                    if(!isAvailableStation(from))
                        addFav = false;
                }
                if(to.getType() == SearchableLocation.Type.STATION) {
                    if(!isAvailableStation(to))
                        addFav = false;
                }

                if(addFav) {
                    LocationPair fav = new LocationPair(from, to);

                    Logger.info("FavouriteManager",
                                "parsed [" + from.getTitle() + " - " +
                                to.getTitle() + "]");

                    favouriteList.add(fav);
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches every exception, including the IllegalArgumentException from valueOf on an unknown
     * type, and returns null so the caller can skip the entry.
     */
    private static SearchableLocation parseLocation(JSONObject jsonObject) {
        try {
            SearchableLocation.Type type =
                SearchableLocation.Type.valueOf(jsonObject.getString("type"));
            short id = (short) jsonObject.getInt("id");
            String name = jsonObject.getString("name");
            String subtitle = jsonObject.optString("subtitle");

            StationSearchResult loc = new StationSearchResult(name, id, type);

            if(subtitle != null && subtitle.length() > 0)
                loc.setSubtitle(subtitle);

            String locationString = jsonObject.optString("location");

            if (locationString != null && locationString.length() > 0)
                loc.setLocationString(locationString);

            return loc;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing file gives an empty list, and a read error gives whatever was parsed before it.
     * The result is cut to the first three entries.
     */
    public static ArrayList<SearchableLocation> getRecents() {
        final ArrayList<SearchableLocation> recents = new ArrayList<>();

        try {
            if(fileExists(SubwayApplication.getAppContext(), "recents.json")) {
                String data = Utils.readStream(
                    SubwayApplication.getAppContext().openFileInput("recents.json"));

                parseRecentJson(data, recents);
            } else {
                Logger.debug("FavouriteManager", "favourites file not present");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return limitToThree(recents);
    }

    /**
     * Unlike getRecents, the favourites list is returned in full with no length limit.
     */
    public static ArrayList<LocationPair> getFavourites() {
        final ArrayList<LocationPair> favourites = new ArrayList<>();

        try {
            if(fileExists(SubwayApplication.getAppContext(), "favourites.json")) {
                String data = Utils.readStream(
                    SubwayApplication.getAppContext().openFileInput("favourites.json"));

                parseFavouriteJson(data, favourites);
            } else {
                Logger.debug("FavouriteManager", "favourites file not present");
            }
        } catch(Exception e) { e.printStackTrace(); }

        Logger.debug("FavouriteManager", "getFavouriteList size = " + favourites.size());

        return favourites;
    }

    /**
     * Each pending pair goes through addFavourite, which skips pairs already stored. The legacy
     * file "TubeFavouriteRoutes" is then deleted whether or not any pair was migrated.
     */
    public static void migrateOldFavourites(){
        Logger.debug("FavouriteManager", "migrateFromOld start");

        if(pendingMigrations != null) {
            Logger.debug("FavouriteManager", "migrateFromOld size = " + pendingMigrations.size());

            if(pendingMigrations.size() > 0) {
                for (LocationPair pair : pendingMigrations) {
                    if(pair != null && pair.getFrom() != null && pair.getTo() != null) {
                        Logger.debug("FavouriteManager",
                                     "migrateFromOld save new favouriteRoute [" +
                                     pair.from.getTitle() + " - " + pair.to.getTitle() +
                                     "]");
                        addFavourite(pair.from, pair.to);
                    }
                }
            }

            // Delete the old local favourites file
            if(fileExists(SubwayApplication.getAppContext(), "TubeFavouriteRoutes")) {

                Logger.debug("FavouriteManager", "migrateFromOld file exists");

                try {
                    Logger.debug("FavouriteManager", "migrateFromOld deleting file");
                    Logger.debug("FavouriteManager",
                                 "migrateFromOld deleted? " +
                                 SubwayApplication.getAppContext().deleteFile("TubeFavouriteRoutes"));
                } catch(Exception e) {
                    Logger.error("FavouriteManager", "Error Deleting file");
                    e.printStackTrace();
                }
            } else {
                Logger.debug("FavouriteManager", "migrateFromOld file does not exist");
            }
        }

        Logger.debug("FavouriteManager", "migrateFromOld end");
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory, the same place
     * openFileOutput writes to.
     */
    private static boolean fileExists(Context c, String filename) {
        File file = c.getFileStreamPath(filename);

        if(file == null || !file.exists())
            return false;

        return true;
    }

    /**
     * The file is read a second time because parseRecentJson clears the list first. The filter
     * therefore sees every stored entry rather than only the three getRecents kept. If the file is
     * missing, openFileInput throws, the exception is caught, and an empty list is returned.
     */
    public static ArrayList<SearchableLocation> getRecentsByType(SearchableLocation.Type type) {
        final ArrayList<SearchableLocation> recents = getRecents();
        final ArrayList<SearchableLocation> returnedRecents = new ArrayList<>();

        try {
            String data = Utils.readStream(
                SubwayApplication.getAppContext().openFileInput("recents.json"));

            parseRecentJson(data, recents);

            for(SearchableLocation recent: recents) {
                if(recent.getType() == type) {
                    returnedRecents.add(recent);
                }
            }
        } catch(Exception e) { e.printStackTrace(); }

        return limitToThree(returnedRecents);
    }

    /**
     * Copies into a new list because subList returns a view backed by the original list.
     */
    private static <T> ArrayList<T> limitToThree(ArrayList<T> recents) {
        return new ArrayList<>(recents.subList(0, Math.min(3, recents.size())));
    }

    /**
     * Leaves the file holding an empty "favourite_list" array rather than deleting it.
     */
    private static void clearFavourites() {
        ArrayList<LocationPair> favourites = getFavourites();
        favourites.clear();

        String favData = buildFavouriteJson(favourites);

        try {
            Utils.writeString(SubwayApplication.getAppContext()
                                  .openFileOutput("favourites.json", Context.MODE_PRIVATE),
                              favData);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's cloud node once. Local favourites are cleared only when data arrives, so a
     * cancelled read leaves them untouched.
     */
    public static void syncFromCloud() {
        CloudSync.getInstance().getUserRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot ds) {
                clearFavourites();
                boolean updateSuppressed = false;

                for(final DataSnapshot favouritesList: ds.getChildren()) {
                    if(favouritesList.getKey().equals("favourites")) {
                        // importRoutes notifies the listener itself, so this flag stops a second
                        // notification. With no "favourites" child, the listener still fires so
                        // the cleared list is shown.
                        updateSuppressed = true;
                        importRoutes(favouritesList.child("newyork").child("route"));
                    }
                }

                if(updateListener != null && ! updateSuppressed)
                    updateListener.onUpdated();
            }

            @Override
            public void onCancelled(final DatabaseError de) {}
        });
    }

    /**
     * Each child's "url" gives both ends. A segment starting with "P" is looked up as a point of
     * interest; anything else is looked up as a station by code. Routes already stored are skipped.
     * The listener is notified once after the loop, even when nothing was added.
     */
    public static void importRoutes(final DataSnapshot routes) {
        for(final DataSnapshot favouriteRoute: routes.getChildren()) {
            SearchableLocation from;
            SearchableLocation to;

            // The graph is fetched for each route. A stop code with no matching station makes the
            // .id access throw and ends the whole import.
            final RouteGraph graph = DataManager.getCurrentGraph();

            if (favouriteRoute.child("url").getValue() == null)
                continue;
            // Both ends are read from this one url. The start comes from the segment returned by
            // getUrlSegment3, and the end from getLastPathPart.
            final String fromUrl = favouriteRoute.child("url").getValue().toString();
            final String fromStation;
            final String fromPoi;

            fromStation = CloudSync.getUrlSegment3(fromUrl);

            if(!fromStation.startsWith("P")) {
                final int fromStationId = graph.getStationByStopCode(fromStation).id;
                from = new StationSearchResult(graph.getStationDisplayName(fromStationId), (short)fromStationId, Type.STATION);
            } else {
                fromPoi = CloudSync.parsePoiUrl3(fromUrl);

                // The point-of-interest name is turned into an id, and the id into a location.
                // Only a null result prevents the pair from being added below.
                final int fromPoiId = graph.findPointOfInterestId(fromPoi);
                final SearchableLocation poi = graph.findPointOfInterest((short) fromPoiId);

                from = poi;
            }

            final String toUrl = fromUrl;
            final String toStation;
            final String toPoi;

            toStation = CloudSync.getLastPathPart(toUrl);

            if(!toStation.startsWith("P")) {
                final int toStationId = graph.getStationByStopCode(toStation).id;
                to = new StationSearchResult(graph.getStationDisplayName(toStationId), (short)
                    toStationId, Type.STATION);
            } else {
                toPoi = CloudSync.parsePoiUrl4(toUrl);

                final int toPoiId = graph.findPointOfInterestId(toPoi);
                final SearchableLocation poi = graph.findPointOfInterest((short) toPoiId);

                to = poi;
            }

            // The isFavourite check avoids an extra file rewrite, since addFavourite would
            // otherwise re-save for a duplicate.
            if(from != null && to != null && !isFavourite(from,to))
                addFavourite(from, to);
        }

        if(updateListener != null)
            updateListener.onUpdated();
    }

    /**
     * Rewrites the favourites file so that each end titled with the current-location string
     * becomes the station nearest its stored coordinates.
     */
    public static void resolveCurrentLocations() {
        ArrayList<LocationPair> favourites =  getFavourites();

        for(LocationPair pair: favourites) {
            if (pair.from.getTitle().equalsIgnoreCase(SubwayApplication.getAppContext().getResources().getString(R.string.current_location)))
                pair.from = locationToStation(parseLatLng(pair.from.getCoordinates()));
            if (pair.to.getTitle().equalsIgnoreCase(SubwayApplication.getAppContext().getResources().getString(R.string.current_location)))
                pair.to = locationToStation(parseLatLng(pair.to.getCoordinates()));
        }

        String favData = buildFavouriteJson(favourites);

        try {
            Utils.writeString(SubwayApplication.getAppContext()
                    .openFileOutput("favourites.json", Context.MODE_PRIVATE),
                    favData);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null location. Otherwise it returns the nearest station in loadedGraph as
     * a STATION result with that station's display name and id.
     */
    public static StationSearchResult locationToStation(LatLng userLocation) {
        StationSearchResult start = null;

        if(userLocation != null) {
            int startId = loadedGraph.findNearestStation(userLocation);
            StationData startSD = loadedGraph.findStationById(startId);
            start = new StationSearchResult(loadedGraph.getStationDisplayName(startId),
                    (short) startSD.id, Type.STATION);
        }

        return start;
    }
}
