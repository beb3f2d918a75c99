/*
 * SearchableLocation for a live point given by a label plus latitude and longitude strings,
 * written to and read from a Parcel in that order. It has no subtitle or location tag, never
 * counts as the same as another location, and takes its id from hashCode.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveLocation implements SearchableLocation {

    public String label = "";
    public String geoLat = "";
    public String geoLong = "";

    public LiveLocation() {
    }

    public LiveLocation(Parcel in) {
        label = in.readString();
        geoLat = in.readString();
        geoLong = in.readString();
    }

    @Override
    public Type getType() {
        return Type.LIVE_LOCATION;
    }

    @Override
    public int getId() {
        // hashCode is not overridden here, so the id is Object's identity hash and differs between
        // a location and its copy read back from a Parcel.
        return hashCode();
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getCoordinates() {
        // Joins the two strings with a comma, so "51.5" and "-0.12" give "51.5,-0.12"; the default
        // empty fields give just ",".
        return geoLat + "," + geoLong;
    }

    @Override
    public String getLocationTag() {
        return null;
    }

    @Override
    public void setLocationTag(String locationTag) {
        // Do nothing
    }

    @Override
    public boolean isSameAs(SearchableLocation location) {
        // Always false, even when the location is compared with itself.
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(geoLat);
        dest.writeString(geoLong);
    }

    public static final Parcelable.Creator<LiveLocation> CREATOR = new Parcelable.Creator<LiveLocation>() {
        @Override
        public LiveLocation createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public LiveLocation[] newArray(int size) {
            return newLiveLocationArray(size);
        }

        public LiveLocation fromParcel(Parcel parcel) {
            return new LiveLocation(parcel);
        }

        public LiveLocation[] newLiveLocationArray(int size) {
            return new LiveLocation[size];
        }
    };

}
