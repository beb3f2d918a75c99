/*
 * Pairs a from location with a to location; the fields are public, so the getters and direct field
 * access see the same values.
 */
package uk.co.teldera.isubway.model.common;

import uk.co.teldera.isubway.model.SearchableLocation;

public class LocationPair {

    public SearchableLocation from, to;

    public LocationPair(SearchableLocation from, SearchableLocation to) {
        this.from = from;
        this.to = to;
    }

    public SearchableLocation getFrom() {
        return from;
    }

    public SearchableLocation getTo() {
        return to;
    }
}
