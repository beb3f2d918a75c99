/*
 * Holds a named place with an address and coordinates, presented as a local-search result whose
 * title is the name and whose subtitle is the address. Its id, and so its isSameAs test, come from
 * hashCode, which uses only name and address.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;

public class Place implements SearchableLocation
{
    private double latitude;
    private double longitude;
    private String name;
    private String address;
    private String locationTag;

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

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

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
        return getAddress();
    }

    @Override
    public String getCoordinates()
    {
        return latitude + "," + longitude;
    }

    @Override
    public int getId()
    {
        return this.hashCode();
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
    public int hashCode()
    {
        int result = 0;

        // The name must be set before hashCode or getId is called, since a null name throws here.
        // The address may be null, and then it adds nothing. With a name hash of 2 and an address
        // hash of 3 the result is 22 + 33 = 55; larger values wrap on int overflow.
        result += getName().hashCode() * 11;

        if (getAddress() != null)
            result += getAddress().hashCode() * 11;

        return result;
    }

    @Override
    public boolean isSameAs(SearchableLocation other)
    {
        // Because the id depends only on name and address, two places with equal name and address
        // match even at different coordinates.
        return this.getType() == other.getType() && this.getId() == other.getId();
    }

    public Place()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: latitude, longitude, name, address.
     */
    public Place(Parcel source)
    {
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.name = source.readString();
        this.address = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(name);
        parcel.writeString(address);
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
