package unnamed;

import java.io.Serializable;

/**
 * A line as the old screens pass it in their "extras": its name, zero-based line number (index),
 * the network's line id, its colour and whether its name is drawn in the normal font colour.
 */
public class LineInfo implements Serializable {
	public String name;
	public int index;
	public int lineId;
	public int colour;
	public boolean normalText;
}
