/*
 * Holds a point of interest with its address parts, type, coordinates and website, and presents it
 * as a POI search location titled by its name with no subtitle. Every field except the location
 * tag is set once in a constructor. The id passed in becomes the SearchableLocation id.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;

public class PointOfInterest implements SearchableLocation
{
    public int getPoiId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getStreet()
    {
        return street;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    private int id;
    private String name;
    private String buildingName;
    private String street;
    private String town;
    private String postcode;
    private String poiType;
    private double latitude;
    private double longitude;
    private String website;
    /**
     * Set only through setLocationTag; writeToParcel does not include it.
     */
    private String locationTag;

    public PointOfInterest(int id, String name, String buildingName, String street, String town, String postcode, String poiType, double latitude, double longitude, String website)
    {
        this.id = id;
        this.name = name;
        this.buildingName = buildingName;
        this.street = street;
        this.town = town;
        this.postcode = postcode;
        this.poiType = poiType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.website = website;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, six strings, the two
     * coordinates, then website. A change on one side must be matched on the other.
     */
    private PointOfInterest(Parcel in)
    {
        id = in.readInt();
        name = in.readString();
        buildingName = in.readString();
        street = in.readString();
        town = in.readString();
        this.postcode = in.readString();
        this.poiType = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.website = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean isSameAs(SearchableLocation other)
    {
        // Unlike the id-based matches of the other location types, two POIs match when their
        // "latitude,longitude" strings are equal, so POIs with different ids at the same
        // coordinates count as the same.
        return this.getType() == other.getType() && this.getCoordinates().equals(other.getCoordinates());
    }

    @Override
    public Type getType()
    {
        return Type.POI;
    }

    @Override
    public int getId()
    {
        return getPoiId();
    }

    @Override
    public String getTitle()
    {
        return getName();
    }

    @Override
    public String getSubtitle()
    {
        // Always null, so callers that show a subtitle must handle a missing value.
        return null;
    }

    @Override
    public String getCoordinates()
    {
        // Latitude 51.5 and longitude -0.12 give "51.5,-0.12", the string that isSameAs compares.
        return latitude + "," + longitude;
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
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.buildingName);
        parcel.writeString(this.street);
        parcel.writeString(this.town);
        parcel.writeString(this.postcode);
        parcel.writeString(this.poiType);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeString(this.website);
    }

    public static final Creator<PointOfInterest> CREATOR = new Creator<PointOfInterest>()
    {

        @Override
        public PointOfInterest createFromParcel(Parcel source)
        {
            return new PointOfInterest(source);
        }

        @Override
        public PointOfInterest[] newArray(int size)
        {
            return new PointOfInterest[size];
        }
    };
}
