/*
 * Parcelable pair of a scheduled time string and a destination string.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Departure implements Parcelable {

    public String scheduledTime;
    public String destination;

    /**
     * Reads fields in the order writeToParcel writes them; changing one order without the other
     * would swap the two values.
     */
    private Departure(Parcel in) {
        scheduledTime = in.readString();
        destination = in.readString();
    }

    public Departure() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scheduledTime);
        dest.writeString(destination);
    }

    /**
     * Required by Parcelable to rebuild instances. createFromParcel and newArray hand off to the
     * two helper methods below.
     */
    public static final Parcelable.Creator<Departure> CREATOR = new Parcelable.Creator<Departure>() {

        @Override
        public Departure createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Departure[] newArray(int size) {
            return newDepartureArray(size);
        }

        public Departure fromParcel(Parcel parcel) {
            return new Departure(parcel);
        }

        public Departure[] newDepartureArray(int size) {
            return new Departure[size];
        }
    };
}
