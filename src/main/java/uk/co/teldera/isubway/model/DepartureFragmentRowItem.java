/*
 * Row data that can travel in a Parcel: writeToParcel writes the four strings and the row type,
 * and the private constructor reads them back in the same order.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a departure board: a platform header (rowType 1) or a destination with its times
 * (rowType 0).
 */
public class DepartureFragmentRowItem implements Parcelable {

    public String destination;
    public String platform;
    public String shortTime;
    public String longTime;
    public int rowType;

    public DepartureFragmentRowItem(String destination, String platform, String shortTime, String longTime, int rowType) {
        this.destination = destination;
        this.platform = platform;
        this.shortTime = shortTime;
        this.longTime = longTime;
        this.rowType = rowType;
    }

    private DepartureFragmentRowItem(Parcel in) {
        // Read order must match writeToParcel exactly, four strings then an int; changing one
        // without the other scrambles the fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(destination);
        dest.writeString(platform);
        dest.writeString(shortTime);
        dest.writeString(longTime);
        dest.writeInt(rowType);
    }

    /**
     * Required by Parcelable so the platform can rebuild rows and arrays of rows from a Parcel.
     */
    public static final Parcelable.Creator<DepartureFragmentRowItem> CREATOR = new Parcelable.Creator<DepartureFragmentRowItem>() {

        @Override
        public DepartureFragmentRowItem createFromParcel(Parcel parcel) {
            return new DepartureFragmentRowItem(parcel);
        }

        @Override
        public DepartureFragmentRowItem[] newArray(int size) {
            return new DepartureFragmentRowItem[size];
        }
    };
}
