/*
 * Builds a new list of FavouriteRoute objects from FavouriteManager's stored pairs, in the same
 * order. Each call makes new objects, so status starts null and name empty.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.common.LocationPair;
import uk.co.teldera.isubway.model.favourites.FavouriteRoute;

public class FavouriteRoutesStore {

    public static ArrayList<FavouriteRoute> getRoutes(Context context) {
        ArrayList<FavouriteRoute> routes = new ArrayList<>();
        for (LocationPair pair : FavouriteManager.getFavourites()) {
            routes.add(new FavouriteRoute(pair.from, pair.to));
        }
        return routes;
    }
}
