package uk.co.teldera.isubway.model.favourites;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.common.LocationPair;

/**
 * A stored favourite route. status is null until the adapter has loaded it.
 */
public class FavouriteRoute extends LocationPair {

    public String status;

    public String name = "";

    public FavouriteRoute(SearchableLocation from, SearchableLocation to) {
        super(from, to);
    }

    // Titles must match exactly, as in FavouriteManager.
    public boolean matches(FavouriteRoute other) {
        return from.getTitle().equals(other.from.getTitle()) && to.getTitle().equals(other.to.getTitle());
    }
}
