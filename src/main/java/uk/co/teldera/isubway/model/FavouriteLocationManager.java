/*
 * Keeps the user's favourite locations in a private JSON file, "favouriteLocations.json", and
 * identifies each favourite by its location tag. There is no in-memory cache: every query and
 * update calls getFavouriteList, which reads and parses the whole file again, and every change
 * rewrites the whole file. buildJsonFavouriteList and parseJsonFavouriteList convert between the
 * list and a "favourite_location_list" array whose entries wrap a "tagged_place" object together
 * with a label, tag and url. fetchFavourites reads a remote snapshot once, and syncFromSnapshot
 * empties the file, rebuilds each remote entry from the route graph and adds it.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.ui.StationInfoFragment;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.isubway.utils.Logger;

public class FavouriteLocationManager {

    /**
     * Adds or replaces a favourite by tag. With stored tags [home, work], adding tag "work" gives
     * index 1 and replaces the second entry, while adding "gym" gives -1 and appends it.
     * indexOfFavourite reads the file again, so the index lines up with favouriteList only because
     * both lists come from the same unchanged file.
     */
    public static void addFavourite(SearchableLocation searchableLocation) {
        if(searchableLocation == null)
            return;
        Logger.d("FavouriteLocationManager", "addFavouriteLocation [" + searchableLocation.getTitle()
                + " - " + searchableLocation.getLocationTag() + "]");
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        int index = indexOfFavourite(searchableLocation.getLocationTag());
        if(index == -1) {
            Logger.d("FavouriteLocationManager", "addFavourite doesn't exist, adding");
            favouriteList.add(searchableLocation);
        } else {
            Logger.d("FavouriteLocationManager", "favourite found, updating");
            favouriteList.set(index, searchableLocation);
        }
        // Only STATION and POI entries are serialised, so a location of any other type added here
        // is not saved.
        String jsonStr = buildJsonFavouriteList(favouriteList);
        try {
            // MODE_PRIVATE overwrites the existing file, so the full list is written each time; on
            // IOException the stack trace is printed and the change is not saved.
            FileOutputStream outputStream = SubwayApplication.getAppContext().
                    openFileOutput("favouriteLocations.json", Context.MODE_PRIVATE);
            Utils.writeString(outputStream, jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeFavourite(String tag) {
        if(tag == null)
            return;
        Logger.d("FavouriteLocationManager", "removeFavourite [" + tag + "]");
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        // Removing through the iterator drops every entry with the tag, not only the first,
        // without a ConcurrentModificationException. An unknown tag leaves the list as it was, but
        // the file is still rewritten.
        Iterator<SearchableLocation> iterator = favouriteList.iterator();
        while (iterator.hasNext()) {
            SearchableLocation location = iterator.next();
            if(location.getLocationTag().equals(tag)) {
                iterator.remove();
            }
        }
        String jsonStr = buildJsonFavouriteList(favouriteList);
        try {
            FileOutputStream outputStream = SubwayApplication.getAppContext().
                    openFileOutput("favouriteLocations.json", Context.MODE_PRIVATE);
            Utils.writeString(outputStream, jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the position of the first entry with this tag in a freshly read list, or -1 for a
     * null tag or no match.
     */
    private static int indexOfFavourite(String tag) {
        if(tag != null) {
            ArrayList<SearchableLocation> favouriteList = getFavouriteList();
            for(int i = 0; i < favouriteList.size(); i++) {
                SearchableLocation location = favouriteList.get(i);
                if(location.getLocationTag().equals(tag)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true only when a single stored entry matches the tag, the id and the coordinates of
     * the given location; a location saved under another tag does not count.
     */
    public static boolean isFavourite(SearchableLocation searchableLocation, String tag) {
        if(searchableLocation == null || tag == null)
            return false;
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        for(int i = 0; i < favouriteList.size(); i++) {
            SearchableLocation location = favouriteList.get(i);
            if(location.getLocationTag().equals(tag) && location.getId() == searchableLocation.getId() &&
                    location.getCoordinates().equals(searchableLocation.getCoordinates())) {
                Logger.d("FavouriteLocationManager", "isFavouriteLocation [" + searchableLocation.getId()
                        + " - " + tag + "] true");
                return true;
            }
        }
        Logger.d("FavouriteLocationManager", "isFavouriteLocation [" + searchableLocation.getId()
                + " - " + tag + "] false");
        return false;
    }

    private static String buildJsonFavouriteList(ArrayList<SearchableLocation> favourites) {
        Logger.d("FavouriteLocationManager", "buildJsonFavouriteList");
        JSONObject json = new JSONObject();
        try {
            JSONArray favouriteStations = new JSONArray();
            for(int i = 0; i < favourites.size(); i++) {
                SearchableLocation searchableLocation = favourites.get(i);
                if(searchableLocation.getType() == SearchableLocation.Type.STATION
                        || searchableLocation.getType() == SearchableLocation.Type.POI) {
                    JSONObject station = new JSONObject();
                    // The graph is used only to build station urls.
                    RouteGraph activeGraph = DataManager.getCurrentGraph();
                    JSONObject taggedPlace = new JSONObject();
                    taggedPlace.put("id", searchableLocation.getId());
                    taggedPlace.put("name", searchableLocation.getTitle());
                    taggedPlace.put("type", searchableLocation.getType());
                    taggedPlace.put("subtitle", searchableLocation.getSubtitle());
                    taggedPlace.put("location", searchableLocation.getCoordinates());
                    taggedPlace.put("location_tag", searchableLocation.getLocationTag());
                    station.put("tagged_place", taggedPlace);
                    if(searchableLocation.getType() == SearchableLocation.Type.STATION) {
                        String locationTag = searchableLocation.getLocationTag();
                        station.put("label", searchableLocation.getTitle());
                        station.put("tag", locationTag);
                        // A station url is "/newyork/" followed by the station code that the
                        // active graph returns for the location's id.
                        station.put("url", "/newyork/" + activeGraph.getStationCode(searchableLocation.getId()));
                    } else {
                        String locationTag = searchableLocation.getLocationTag();
                        station.put("label", searchableLocation.getTitle());
                        station.put("tag", locationTag);
                        // A point of interest url carries "P", the coordinates and the title with
                        // spaces turned into '+'; a title "Central Park" ends the url with
                        // ",Central+Park".
                        String start = "/newyork/P" + searchableLocation.getCoordinates() + "," + searchableLocation.getTitle().replace(" ", "+");
                        station.put("url", start);
                    }
                    favouriteStations.put(station);
                }
            }
            json.put("favourite_location_list", favouriteStations);
        } catch (JSONException e) {
            // The array is attached only after the loop, so a JSONException here leaves json empty
            // and "{}" is returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Clears the target list first, so the parsed entries replace its contents. Only
     * "tagged_place" is read; label, tag and url are ignored. If a JSONException is thrown,
     * entries parsed before it stay in the list and the rest are dropped, and a missing
     * "favourite_location_list" yields an empty list.
     */
    private static void parseJsonFavouriteList(String jsonStr,
                                               ArrayList<SearchableLocation> favourites) {
        Logger.d("FavouriteLocationManager", "parseJsonFavouriteList");
        try {
            if(favourites != null)
                favourites.clear();
            JSONObject json = new JSONObject(jsonStr);
            JSONArray favouriteList = json.getJSONArray("favourite_location_list");
            for (int i = 0; i < favouriteList.length(); i++) {
                JSONObject stationObj = favouriteList.getJSONObject(i);
                JSONObject taggedPlaceObj = stationObj.getJSONObject("tagged_place");
                SearchableLocation location = parseLocation(taggedPlaceObj);
                if(location != null) {
                    if(location.getType() == SearchableLocation.Type.STATION ||
                            location.getType() == SearchableLocation.Type.POI) {
                        if(favourites != null)
                            favourites.add(location);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a StationSearchResult for both stations and points of interest, taking the type from
     * its stored enum name. Any exception, such as an unknown type name or a missing id, returns
     * null, and the caller skips that entry.
     */
    private static SearchableLocation parseLocation(JSONObject taggedPlaceObj) {
        try {
            SearchableLocation.Type type = SearchableLocation.Type.valueOf(taggedPlaceObj.getString("type"));
            short id = (short) taggedPlaceObj.getInt("id");
            String name = taggedPlaceObj.getString("name");
            // optString gives "" for a missing key, so the length checks below skip the setters.
            String subtitle = taggedPlaceObj.optString("subtitle");
            StationSearchResult searchResult = new StationSearchResult(name, id, type);
            if(subtitle != null && subtitle.length() > 0) {
                searchResult.setSubtitle(subtitle);
            }
            String location = taggedPlaceObj.optString("location");
            if(location != null && location.length() > 0) {
                searchResult.setLocationString(location);
            }
            searchResult.setLocationTag(taggedPlaceObj.optString("location_tag"));
            return searchResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new list on each call, so callers may change it freely; nothing is saved until the
     * list is written back. A missing file gives an empty list, and a read or parse error gives
     * the entries parsed so far.
     */
    public static ArrayList<SearchableLocation> getFavouriteList() {
        ArrayList<SearchableLocation> favourites = new ArrayList<>();
        FileInputStream inputStream;
        try {
            if(fileExists(SubwayApplication.getAppContext(), "favouriteLocations.json")) {
                    inputStream = SubwayApplication.getAppContext().
                    openFileInput("favouriteLocations.json");
                    String favouriteLocations = Utils.readStream(inputStream);
                    parseJsonFavouriteList(favouriteLocations, favourites);
            } else {
                Logger.d("FavouriteLocationManager", "favourites file not present");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Logger.d("FavouriteLocationManager", "getFavouriteList size = " + favourites.size());
        return favourites;
    }

    /**
     * Returns the first favourite tagged "home", or null when there is none.
     */
    public static SearchableLocation getHomeLocation() {
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        for(SearchableLocation searchableLocation : favouriteList) {
            if(searchableLocation.getLocationTag().equals("home"))
                return searchableLocation;
        }
        return null;
    }

    /**
     * Returns the first favourite tagged "work", or null when there is none.
     */
    public static  SearchableLocation getWorkLocation() {
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        for(SearchableLocation searchableLocation : favouriteList) {
            if(searchableLocation.getLocationTag().equals("work"))
                return searchableLocation;
        }
        return null;
    }

    private static boolean fileExists(Context context, String fileName) {
        // getFileStreamPath resolves the name in the app's private files directory, and checking
        // existence first avoids an exception on the first run, before any favourite has been
        // saved.
        File file = context.getFileStreamPath(fileName);
        if(file != null && file.exists())
            return true;
        else
            return false;
    }

    /**
     * Replaces the local favourites with the remote ones. The file is cleared first, so a remote
     * entry that cannot be resolved is not kept. Each child must have "tag" and "url"; the url is
     * cut to its last segment, where a leading "P" marks a point of interest and anything else is
     * read as a stop code. Each addFavourite rewrites the file, so n children mean n writes.
     */
    static void syncFromSnapshot(DataSnapshot dataSnapshot) {
        clearFavourites();
        for (final DataSnapshot itemSnapshot: dataSnapshot.getChildren()) {
            String tag = itemSnapshot.child("tag").getValue().toString();
            String url = itemSnapshot.child("url").getValue().toString();
            url = CloudSync.getLastUrlSegment(url);

            // Entries are resolved against the graph for StationInfoFragment.activeMap.
            RouteGraph graph = DataManager.getGraph(StationInfoFragment.activeMap);
            SearchableLocation location;
            if (url.startsWith("P")) {
                // The point of interest id is narrowed to short for the lookup; if no match is
                // returned, location is null and the entry is skipped below.
                int index = graph.findPointOfInterestId(CloudSync.parseSimpleUrl(url));
                location = graph.findPointOfInterest((short) index);
            } else {
                int id = graph.getStationByStopCode(url).id;
                String name = graph.getStationDisplayName(id);
                location = new StationSearchResult(name, (short)id,
                        SearchableLocation.Type.STATION);
            }
            if (location != null) {
                location.setLocationTag(tag);
                FavouriteLocationManager.addFavourite(location);
            }
        }
    }

    /**
     * Reads the remote tagged places once. The callback, which may be null, runs only after a
     * successful sync; if the read is cancelled, nothing is synced and the callback is not called.
     */
    public static void fetchFavourites(final CloudSync.SyncCallback callback) {
        CloudSync.getInstance().getTaggedPlacesRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                syncFromSnapshot(dataSnapshot);
                if (null != callback)
                    callback.onSyncComplete();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void clearFavourites() {
        // Reading the list and clearing it writes an empty "favourite_location_list" array, not a
        // deleted file.
        ArrayList<SearchableLocation> favouriteList = getFavouriteList();
        favouriteList.clear();
        String jsonStr = buildJsonFavouriteList(favouriteList);
        try {
            FileOutputStream outputStream = SubwayApplication.getAppContext().
                    openFileOutput("favouriteLocations.json", Context.MODE_PRIVATE);
            Utils.writeString(outputStream, jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the title of the first favourite with this tag, or null; the file is read once for
     * the index and again for the entry.
     */
    public static String getNameForTag(String tag) {
        int index = indexOfFavourite(tag);
        if(index >= 0) {
            return getFavouriteList().get(index).getTitle();
        }
        return null;
    }
}
