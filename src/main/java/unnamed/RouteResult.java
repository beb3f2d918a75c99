package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One node of an offline route: the network node (a station on one route of a line) and the link
 * that reached it (-1 for the first).
 */
public class RouteResult implements Parcelable {
	public int stationIndex;
	public short segmentIndex;

	public RouteResult(final int stationIndex, final short segmentIndex) {
		this.stationIndex = stationIndex;
		this.segmentIndex = segmentIndex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(stationIndex);
		dest.writeInt(segmentIndex);
	}

	public static final Parcelable.Creator<RouteResult> CREATOR = new Parcelable.Creator<RouteResult>() {
		@Override
		public RouteResult createFromParcel(final Parcel in) {
			return new RouteResult(in.readInt(), (short) in.readInt());
		}

		@Override
		public RouteResult[] newArray(final int size) {
			return new RouteResult[size];
		}
	};
}
