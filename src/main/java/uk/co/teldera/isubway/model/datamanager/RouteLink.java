package uk.co.teldera.isubway.model.datamanager;

/**
 * One directed link between node indices. Only toIndex, walking and time are exposed.
 */
public class RouteLink {

	private final short fromIndex;                                          // from node index
	public final short toIndex;                                            // to node index
	private final short viaIndex;
	public final boolean walking;                                             // true if walking
	public final int time;                                                 // link time

	public RouteLink(short fromIndex, short toIndex, boolean walking, short viaIndex, int time)
	{
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.viaIndex = viaIndex;
		this.walking = walking;
		this.time = time;
	}
}
