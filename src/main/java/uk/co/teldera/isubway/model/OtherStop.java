/*
 * Holds a named stop with a coordinate and a mode, presented through SearchableLocation as a
 * local-search result with the name as title and an empty subtitle. Its fields are filled through
 * setters after the no-argument constructor.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;

public class OtherStop implements SearchableLocation
{
    private double latitude;
    private double longitude;
    private String name;
    private String locationTag;

    public OtherStop()
    {
    }

    private String code;
    private String modeType;

    public void setCode(String c)
    {
        code = c;
    }

    public void setLongitude(double d)
    {
        this.longitude = d;
    }

    public void setLatitude(double d)
    {
        this.latitude = d;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setModeType(String type)
    {
        this.modeType = type;
    }

    @Override
    public Type getType()
    {
        return Type.LOCAL_SEARCH_POI;
    }

    @Override
    public String getTitle()
    {
        return getName();
    }

    @Override
    public String getSubtitle()
    {
        return "";
    }

    @Override
    public String getCoordinates()
    {
        // Joins the two doubles with a comma; latitude 40.75 and longitude -73.99 give
        // "40.75,-73.99".
        return latitude + "," + longitude;
    }

    @Override
    public int getId()
    {
        // hashCode is not overridden, so this is Object's identity hash and differs between two
        // instances built from the same data.
        return hashCode();
    }

    @Override
    public String getLocationTag()
    {
        return locationTag;
    }

    @Override
    public void setLocationTag(String tag)
    {
        locationTag = tag;
    }

    @Override
    public boolean isSameAs(SearchableLocation other)
    {
        // With that identity-based id, two separate OtherStop objects normally do not match, while
        // an instance matches itself.
        return this.getType() == other.getType() && this.getId() == other.getId();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Only latitude, longitude and name are written, in this order.
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(name);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>()
    {

        @Override
        public Place createFromParcel(Parcel source)
        {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size)
        {
            return new Place[size];
        }
    };
}
