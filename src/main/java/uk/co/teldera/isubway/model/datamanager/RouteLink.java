package uk.co.teldera.isubway.model.datamanager;

/**
 * One record of routes.dat. Only lineId, oneWay and typeMask are exposed.
 */
public class RouteLink {

	private final short routeIndex;                                          // route index
	public final short lineId;                                              // line index
	private final short cost;
	public final boolean oneWay;                                            // true if one way
	public final int typeMask;                                              // time zones it runs in

	public RouteLink(short routeIndex, short lineId, boolean oneWay, short cost, int typeMask)
	{
		this.routeIndex = routeIndex;
		this.lineId = lineId;
		this.cost = cost;
		this.oneWay = oneWay;
		this.typeMask = typeMask;
	}
}
