package uk.co.teldera.isubway.model.datamanager;

import java.io.Serializable;

public class RouteNodeBase implements Serializable {

	public short nodeIndex;                                                 // node index
	int cost;                                                               // current total cost from start
	RouteNodeBase prevRouteNode;                                            // previous node RouteNode
	public short prevLinkIndex;                                             // previous link RouteLink
	
	public RouteNodeBase(short i)
	{
		nodeIndex = i;
	}
	
	/**
	 * prevLinkIndex -1 marks a node with no incoming link yet.
	 */
	public void reset()
	{
		cost = 0;
		prevRouteNode = null;
		prevLinkIndex = -1;
	}

	/**
	 * t is stored as the node's total cost from the start, not added to it.
	 */
	public void setPrevious(RouteNodeBase prevNode, short link, int t) {
		cost = t;
		prevRouteNode = prevNode;
		prevLinkIndex = link;
	}

}
