package unnamed;

/**
 * A station near the user's position: its id, name and distance in kilometres.
 */
public class NearbyStation {
	public int stationId;
	public String name;
	public float distance;
}
