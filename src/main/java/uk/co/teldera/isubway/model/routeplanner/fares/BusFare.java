/*
 * Bus fare filled in by Fare.create, with helpers that turn its pence cost and its duration into
 * display text.
 */
package uk.co.teldera.isubway.model.routeplanner.fares;

import java.text.DecimalFormat;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class BusFare extends Fare {

    public String ticketType;
    public int estimatedCost;
    public int duration;

    public boolean isAdult() {
        return passengerType.equalsIgnoreCase("Adult");
    }

    /**
     * estimatedCost is in pence: 250 gives "£2.50" and 50 gives "£0.50".
     */
    public String formatCost() {
        DecimalFormat df = new DecimalFormat("0.00");
        return "£" + df.format(estimatedCost / 100d);
    }

    public String formatDuration() {
        // Integer division by 60 drops the remainder, so a duration of 150 gives "2", then a line
        // break and the localized minutes label.
        return (duration / 60) + "\n" + SubwayApplication.getInstance().getApplicationContext().getString(R.string.mins);
    }

}
