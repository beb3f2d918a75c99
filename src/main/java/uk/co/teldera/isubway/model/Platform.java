/*
 * Carries a platform name and its list of departures so they can pass between Android components
 * in a Parcel. Both constructors create the departures list empty, so it is never null after
 * construction.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Platform implements Parcelable
{
    public List<Departure> departures;
    public String name;
    
    public Platform()
    {
        departures = new ArrayList<Departure>();
    }

    private Platform(Parcel source)
    {
        departures = new ArrayList<Departure>();
        // Fills the fresh list using Departure.CREATOR; reading departures first and then the name
        // must match the order in writeToParcel.
        source.readTypedList(departures, Departure.CREATOR);
        name = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeTypedList(departures);
        parcel.writeString(name);
    }

    public static final Creator<Platform> CREATOR = new Creator<Platform>()
    {

        @Override
        public Platform createFromParcel(Parcel source)
        {
            return new Platform(source);
        }

        @Override
        public Platform[] newArray(int size)
        {
            return new Platform[size];
        }
    };
}
