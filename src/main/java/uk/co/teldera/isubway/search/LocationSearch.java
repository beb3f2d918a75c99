/*
 * Text search over a network's station and point-of-interest titles, plus parsing of a live search
 * JSON response into LiveLocation entries. searchLocations and filterLocations both test each
 * candidate with matchesQuery and then sort the matches with LocationComparator. matchesQuery
 * strips accents, splits the query on spaces, and requires every piece to start a word in the
 * title, either directly or through a street-name abbreviation. All methods are static and keep no
 * state.
 */
package uk.co.teldera.isubway.search;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.model.CurrentLocation;
import uk.co.teldera.isubway.model.LiveLocation;
import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;

public class LocationSearch {

    /**
     * Results are collected in the order of types, so listing a type twice adds its matches twice.
     * Only STATION and POI are searched; other types contribute nothing. A null query throws at
     * toUpperCase.
     */
    public static ArrayList<SearchableLocation> searchLocations(String query, int networkId, SearchableLocation.Type... types) {
        ArrayList<SearchableLocation> results = new ArrayList<>();

        String upperQuery = query.toUpperCase(Locale.UK);

        RouteGraph graph = DataManager.getGraph(networkId);

        ArrayList<StationSearchResult> stations = graph.getStationSearchResults();
        ArrayList<PointOfInterest> poiCollection = graph.getPointsOfInterest();

        for (SearchableLocation.Type type : types) {
            switch (type) {
                case STATION:
                    for (SearchableLocation s : stations) {
                        if (matchesQuery(upperQuery, s)) {
                            results.add(s);
                        }
                    }

                    break;
                case POI:
                    for (SearchableLocation p : poiCollection) {
                        if (matchesQuery(upperQuery, p)) {
                            results.add(p);
                        }
                    }

                    break;
            }
        }

        // Sorting uses the original query, lower-cased by the comparator, rather than the
        // accent-stripped form used for matching.
        Collections.sort(results, new LocationComparator(query));

        return results;
    }

    /**
     * Type is the outer loop, so matches are grouped by type before sorting, and a location is
     * added once for each time its type appears in types.
     */
    public static ArrayList<SearchableLocation> filterLocations(String query, ArrayList<SearchableLocation> locations, SearchableLocation.Type... types) {
        ArrayList<SearchableLocation> results = new ArrayList<>();

        String upperQuery = query.toUpperCase(Locale.UK);

        for (SearchableLocation.Type type : types) {
            for (SearchableLocation l : locations) {
                if (l.getType() == type) {
                    if (matchesQuery(upperQuery, l)) {
                        results.add(l);
                    }
                }
            }
        }

        Collections.sort(results, new LocationComparator(query));

        return results;
    }

    /**
     * A raw Comparator: compare casts both arguments, so anything that is not a SearchableLocation
     * throws ClassCastException.
     */
    public static class LocationComparator implements Comparator {
        private String query;

        public LocationComparator(String query) {
            this.query = query.toLowerCase(Locale.UK);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareLocations((SearchableLocation) o1, (SearchableLocation) o2);
        }

        /**
         * Puts current-location entries first. For queries of two or more characters, titles that
         * begin with the query come next, and the rest are ordered by title. With query "ca",
         * "Canal St" sorts before "Arcade" even though it is later alphabetically.
         */
        public int compareLocations(SearchableLocation obj1, SearchableLocation obj2) {
            if (obj1 instanceof CurrentLocation) {
                return (obj2 instanceof CurrentLocation) ? 0 : -1;
            }

            if (obj2 instanceof CurrentLocation) {
                return 1;
            }

            if (query.length() > 1) {
                // Titles and the query are both lower-cased in the UK locale.
                if (obj1.getTitle().toLowerCase(Locale.UK).startsWith(query) && !obj2.getTitle().toLowerCase(Locale.UK).startsWith(query)) {
                    return -1;
                }

                if (obj2.getTitle().toLowerCase(Locale.UK).startsWith(query) && !obj1.getTitle().toLowerCase(Locale.UK).startsWith(query)) {
                    return 1;
                }
            }

            // compareTo is case-sensitive, so among entries of equal rank, upper-case titles sort
            // before lower-case ones.
            return obj1.getTitle().compareTo(obj2.getTitle());
        }
    }

    /**
     * Expects msptl_response.server_response.search_results to be an array of objects carrying
     * label and locating_point.geo_lat/geo_long. When an object is missing, the opt call returns
     * null and the next call on it throws. The exception is caught and printed, and the entries
     * parsed before it are returned, so malformed input yields a partial or empty list rather than
     * an error. Missing string fields come back from optString as empty strings.
     */
    public static ArrayList<LiveLocation> parseLiveSearchResults(String result) {
        ArrayList<LiveLocation> results = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(result);

            JSONObject mspTlResponse = root.optJSONObject("msptl_response");
            JSONObject serverResponse = mspTlResponse.optJSONObject("server_response");

            if (serverResponse.has("search_results")) {
                if (serverResponse.optJSONArray("search_results") != null) {
                    JSONArray searchResults = serverResponse.optJSONArray("search_results");

                    for (int i=0; i<searchResults.length(); i++) {
                        LiveLocation location = new LiveLocation();
                        location.label = searchResults.optJSONObject(i).optString("label");
                        location.geoLat = searchResults.optJSONObject(i).optJSONObject("locating_point").optString("geo_lat");
                        location.geoLong = searchResults.optJSONObject(i).optJSONObject("locating_point").optString("geo_long");
                        results.add(location);
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}

        return results;
    }

    private static boolean matchesQuery(String query, SearchableLocation location) {
        // Queries shorter than two characters match every location, including ones with no title.
        if (query == null || query.length() < 2) {
            return true;
        }

        if (location == null || location.getTitle() == null) {
            return false;
        }

        // Compare without accents so that e.g. an unaccented query still matches
        query = Normalizer.normalize(query.toUpperCase(Locale.UK), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        // NFD splits an accented letter into its base letter plus combining marks, and removing
        // non-ASCII characters drops the marks, so "CAFÉ" becomes "CAFE". Any other non-ASCII
        // character is dropped entirely.
        String title = Normalizer.normalize(location.getTitle().toUpperCase(Locale.UK), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        boolean result = true;

        // Every piece must match. The loop carries on after a failure, but result never returns to
        // true. Consecutive spaces produce empty pieces, which match any title because every
        // string starts with the empty string.
        String[] queryPieces = query.split(" ");
        for (String q : queryPieces) {
            if (!matchesWordStart(q, title)) {
                if ("newyork".equals("newyork")) {
                    if (!matchesAbbreviation(q, title)) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Lets a query piece match a title that uses a different street spelling: ROA or ROAD matches
     * RD, RD matches ROAD, STR through STREET match ST, pieces starting AVE match AV, pieces
     * starting BOU match BLVD, and an ordinal such as 5TH matches 5. Pieces arrive here already
     * upper-case and accent-free.
     */
    private static boolean matchesAbbreviation(String q, String title) {
        if (q.equals("ROA") || q.equals("ROAD")) {
            if (matchesWordStart("RD", title)) {
                return true;
            }
        }

        if (q.equalsIgnoreCase("RD")) {
            if (matchesWordStart("ROAD", title)) {
                return true;
            }
        }

        if (q.equals("STR") || q.equals("STRE") || q.equals("STREE") || q.equals("STREET")) {
            if (matchesWordStart("ST", title)) {
                return true;
            }

        }

        if (q.startsWith("AVE")) {
            if (matchesWordStart("AV", title)) {
                return true;
            }
        }

        if (q.startsWith("BOU")) {
            if (matchesWordStart("BLVD", title)) {
                return true;
            }
        }

        // Requires at least three characters and a leading digit, so "TH" alone never takes this
        // path. "125TH" is retried as "125".
        if (q.length() > 2) {
            if (Character.isDigit(q.charAt(0)) && q.endsWith("TH")) {
                if (matchesWordStart(q.replace("TH", ""), title)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A word start is the start of the title or any position just after a space, hyphen, slash or
     * dot. Matching is by prefix, so "ST" matches both "STATION" and "14 ST".
     */
    private static boolean matchesWordStart(String qPart, String title) {
        if (title.startsWith(qPart)) {
            return true;
        }

        if (title.contains(" "+qPart)) {
            return true;
        }

        if (title.contains("-"+qPart)) {
            return true;
        }

        if (title.contains("/"+qPart)) {
            return true;
        }

        if (title.contains("."+qPart)) {
            return true;
        }

        return false;
    }
}
