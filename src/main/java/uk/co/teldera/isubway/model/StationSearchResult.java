/*
 * Represents a station or another typed result in search, built from a name, a short id and a Type
 * that getType reports. The subtitle, coordinates string and location tag are set afterwards
 * through setters. The parcel carries the id, name, type name and coordinates string.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;

public class StationSearchResult implements SearchableLocation
{
    public String getName()
    {
        return name;
    }

    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    public short getStationId()
    {
        return id;
    }

    public void setId(short id)
    {
        this.id = id;
    }

    private short id;

    public Type getLocationType()
    {
        return locationType;
    }

    public void setType(Type type)
    {
        this.locationType = type;
    }

    private Type locationType;

    private String subtitleText;

    private String locationTag;

    /**
     * Starts empty, so getCoordinates returns "" rather than null until setLocationString is
     * called.
     */
    private String locationString = "";

    private StationSearchResult(Parcel source)
    {
        // The short id was written as an int, so the cast restores it; the value keeps its sign
        // because it came from a short.
        id = (short) source.readInt();
        name = source.readString();
        String locationTypeName = source.readString();
        // Type.valueOf throws IllegalArgumentException if the name does not match a constant.
        locationType = Type.valueOf(locationTypeName);
        locationString = source.readString();
    }

    public StationSearchResult(String name, short id, Type locationType)
    {
        setName(name);
        setId(id);
        setType(locationType);
    }

    public String toString()
    {
        return "Name: " + name + ", Id: " + id;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public Type getType()
    {
        return getLocationType();
    }

    @Override
    public String getTitle()
    {
        return getName();
    }

    public void setSubtitle(String subtitleText)
    {
        this.subtitleText = subtitleText;
    }

    @Override
    public String getSubtitle()
    {
        return subtitleText;
    }

    @Override
    public int getId()
    {
        return getStationId();
    }

    @Override
    public String getCoordinates()
    {
        return locationString;
    }

    public void setLocationString(String s)
    {
        this.locationString = s;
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
        // Matches on both type and id, so a station and a result of another type that share an id
        // number stay distinct.
        return this.getType() == other.getType() && this.getId() == other.getId();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(id);
        parcel.writeString(name);
        // locationType must be set before parcelling, since calling name() on null throws.
        parcel.writeString(locationType.name());
        parcel.writeString(locationString);
    }

    public static final Creator<StationSearchResult> CREATOR = new Creator<StationSearchResult>()
    {

        @Override
        public StationSearchResult createFromParcel(Parcel source)
        {
            return new StationSearchResult(source);
        }

        @Override
        public StationSearchResult[] newArray(int size)
        {
            return new StationSearchResult[size];
        }
    };
}
