/*
 * Immutable line record that can travel in a Parcel. The constructor derives darkText and style,
 * so they are not written. isEditor and category are not stored, and createFromParcel passes false
 * and 0 for them. status is not written either, so a line rebuilt from a Parcel has status 0.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of lines.dat.
 */
public class Line implements Parcelable {

	public final int id;
	public final String name;
	public final String code;
	public final String fullName;
	public final int colour;
	public final int type;
	public final boolean enabled;
	public final boolean visible;
	public final boolean darkText;
	public final int textColour;
	public final String style;
	public int status;

	public Line(String name, int textColour, int colour, int type, boolean isOpen, boolean isActive,
			boolean isEditor, int category, String code, int id, String fullName)
	{
		this.name = name;
		this.colour = colour;
		// True only when the text colour is exactly Color.BLACK, opaque black.
		this.darkText = textColour == Color.BLACK;
		this.textColour = textColour;
		// the walking line is drawn as a walk, every other line as a solid line
		this.style = "walking".equals(code) ? "walking" : "solid";
		this.type = type;
		this.enabled = isOpen;
		this.visible = isActive;
		this.code = code;
		this.id = id;
		this.fullName = fullName;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeInt(textColour);
		dest.writeInt(colour);
		dest.writeInt(type);
		// Booleans are written as 1 or 0 and read back with == 1.
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeString(code);
		dest.writeInt(id);
		dest.writeString(fullName);
	}

	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>()
	{
		@Override
		public Line createFromParcel(Parcel in)
		{
			// Arguments follow the write order: name, textColour, colour, type, enabled, visible,
			// code, id, fullName.
			return new Line(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt() == 1, in.readInt() == 1,
					false, 0, in.readString(), in.readInt(), in.readString());
		}

		@Override
		public Line[] newArray(int size)
		{
			return new Line[size];
		}
	};
}
