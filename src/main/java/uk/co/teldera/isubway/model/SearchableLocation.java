package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public interface SearchableLocation extends Parcelable, Serializable
{
    /**
     * Parcelled by ordinal, so reordering or inserting constants changes what already-parcelled
     * values decode to.
     */
    enum Type implements Parcelable
    {
        STATION,
        POI,
        LOCAL_SEARCH_POI,
        LIVE_LOCATION,
        CURRENT_LOCATION,
        OTHER_STOP,
        SECTION_HEADING,
        USER_LOGIN;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeInt(this.ordinal());
        }

        public static final Creator<Type> CREATOR = new Creator<Type>()
        {

            @Override
            public Type createFromParcel(Parcel source)
            {
                // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException.
                return values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size)
            {
                return new Type[size];
            }
        };
    }

    /**
     * @return type of object
     */
    Type getType();

    /**
     * @return identifier for object
     */
    int getId();

    /**
     * @return title of item. e.g. Station name / POI Name
     */
    String getTitle();

    /**
     * @return subtitle of item, e.g. address
     */
    String getSubtitle();

    /**
     * @return coordinates as "latitude,longitude"
     */
    String getCoordinates();

    /**
     * @return tag allocated to the location (may be null)
     */
    String getLocationTag();

    /**
     * @param tag tag to allocate to location object
     */
    void setLocationTag(String tag);

    /**
     * @param other Other object to compare against
     * @return Indicates if object is the same.
     */
    boolean isSameAs(SearchableLocation other);
}
