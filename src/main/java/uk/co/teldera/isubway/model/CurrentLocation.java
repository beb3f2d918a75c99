/*
 * Place reporting the current-location type, hashed only by its name: 11 times the name's hash.
 */
package uk.co.teldera.isubway.model;

import android.annotation.SuppressLint;

@SuppressLint("ParcelCreator")
public class CurrentLocation extends Place {

    @Override
    public SearchableLocation.Type getType() {
        return SearchableLocation.Type.CURRENT_LOCATION;
    }

    @Override
    public int hashCode() {
        return 0 + 11 * getName().hashCode();
    }
}
