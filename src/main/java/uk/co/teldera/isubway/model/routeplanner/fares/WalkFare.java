/*
 * Walking leg whose formatDuration turns milliseconds into whole minutes: 150000 gives "2", then a
 * line break and the localized minutes label.
 */
package uk.co.teldera.isubway.model.routeplanner.fares;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class WalkFare extends Fare {

    // duration in milliseconds
    public int duration;

    public String formatDuration() {
        return (duration / (60 * 1000)) + "\n" + SubwayApplication.getInstance().getApplicationContext().getString(R.string.mins);
    }

}
