/*
 * Carries a live route between screens as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order: summary, stops, lines, journey time, then the whole
 * step list as one Serializable. Any field added to one side must be added to the other at the
 * same position.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A live route as the route server sends it: its summary, stop and line counts, journey time and
 * steps.
 */
public class RouteResponse implements Parcelable {
	public String summary;
	public short stops;
	public short lines;
	public int journeyTime;
	public ArrayList<RouteStep> steps = new ArrayList<RouteStep>();

	public RouteResponse() {
	}

	@SuppressWarnings("unchecked")
	private RouteResponse(final Parcel in) {
		summary = in.readString();
		// The two short counts travel as ints and are cast back, so their values survive the round
		// trip unchanged.
		stops = (short) in.readInt();
		lines = (short) in.readInt();
		journeyTime = in.readInt();
		// The step list comes back through Java serialization, so RouteStep and its fields must
		// stay Serializable.
		steps = (ArrayList<RouteStep>) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(summary);
		dest.writeInt(stops);
		dest.writeInt(lines);
		dest.writeInt(journeyTime);
		dest.writeSerializable(steps);
	}

	public static final Parcelable.Creator<RouteResponse> CREATOR = new Parcelable.Creator<RouteResponse>() {
		@Override
		public RouteResponse createFromParcel(final Parcel in) {
			return new RouteResponse(in);
		}

		@Override
		public RouteResponse[] newArray(final int size) {
			return new RouteResponse[size];
		}
	};
}
