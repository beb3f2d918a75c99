package unnamed;

/**
 * A row of the route result list: its kind (0 start, 1 change, 2 stop, 3 walking, 4 line header),
 * the station or line code, the text, and the asset paths of its segment image and line icon.
 */
public class RouteItem {
	public int code;
	public int type;
	public String detail;
	public String image;
	public String icon;
}
