/*
 * Makes RouteNodeBase parcelable so route results can be passed between Android components.
 * writeToParcel and the Parcel constructor use the same field order: node index, cost,
 * predecessor, link index. The predecessor is written recursively, so parcelling a node writes its
 * whole chain back to the start node.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteNode extends RouteNodeBase implements Parcelable {

	public RouteNode(short nodeIndex) {
		super(nodeIndex);
	}

	private RouteNode(Parcel in) {
		super((short) in.readInt());
		cost = in.readInt();
		prevRouteNode = in.readParcelable(RouteNode.class.getClassLoader());
		prevLinkIndex = (short) in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nodeIndex);
		dest.writeInt(cost);
		// The predecessor must be a RouteNode for this cast to succeed.
		dest.writeParcelable((RouteNode) prevRouteNode, 1);
		dest.writeInt(prevLinkIndex);
	}

	public static final Parcelable.Creator<RouteNode> CREATOR = new Parcelable.Creator<RouteNode>() {
		public RouteNode createFromParcel(Parcel in) {
			return new RouteNode(in);
		}

		public RouteNode[] newArray(int size) {
			return new RouteNode[size];
		}
	};

}
