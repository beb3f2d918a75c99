/*
 * Describes one service time zone by a bit flag and turns that flag into a localised name from
 * string resources, using the application context.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.content.Context;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class ServiceTimeZone {

	public final int flags;
	private final String label;
	private final boolean first;
	private final boolean second;

    public ServiceTimeZone(String label, int flags, boolean first, boolean second) {
        this.flags = flags;
        this.label = label;
        this.first = first;
        this.second = second;
    }

    public String getTimeZoneName()
    {

        Context context = SubwayApplication.getAppContext();

        // Only single-bit values 1 through 32 have their own names, bit n giving time_zone_(n+1),
        // so 4 gives time_zone_3; zero, combined bits such as 3, and any other value fall back to
        // time_zone_1.
        switch(flags)
        {
            case 1:
                return context.getString(R.string.time_zone_1);
            case 2:
                return context.getString(R.string.time_zone_2);
            case 4:
                return context.getString(R.string.time_zone_3);
            case 8:
                return context.getString(R.string.time_zone_4);
            case 16:
                return context.getString(R.string.time_zone_5);
            case 32:
                return context.getString(R.string.time_zone_6);
            default:
                return context.getString(R.string.time_zone_1);

        }
    }

}
