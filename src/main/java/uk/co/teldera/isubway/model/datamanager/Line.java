package uk.co.teldera.isubway.model.datamanager;

/**
 * One record of lines.dat.
 */
public class Line {

	public final int id;
	public final String name;
	public final String code;
	public final String fullName;
	public final int colour;
	public final int type;
	public final boolean enabled;
	public final boolean visible;
	public int status;

	public Line(String name, int textColour, int colour, int type, boolean isOpen, boolean isActive,
			boolean isEditor, int category, String code, int id, String fullName)
	{
		this.name = name;
		this.colour = colour;
		this.type = type;
		this.enabled = isOpen;
		this.visible = isActive;
		this.code = code;
		this.id = id;
		this.fullName = fullName;
	}
}
