/*
 * Receives the favourite route whose row the user tapped.
 */
package adapters;

import uk.co.teldera.isubway.model.favourites.FavouriteRoute;

public interface RouteListener {
    void showRouteResult(FavouriteRoute route);
}
