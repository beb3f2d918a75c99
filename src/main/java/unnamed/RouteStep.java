package unnamed;

import java.io.Serializable;

/**
 * One step of a live route: from and to station codes with their names, the mode, line id and
 * step type, and for a Line step the line's two ends.
 */
public class RouteStep implements Serializable {
	public String fromId;
	public String fromName;
	public String mode;
	public String toId;
	public String toName;
	public String lineId;
	public String type;
	public String lineStart;
	public String lineEnd;
}
