package uk.co.teldera.isubway.model.datamanager;

import java.io.Serializable;

public class RouteNodeBase implements Serializable {

	public short nodeIndex;                                                 // node index
	int cost;                                                               // current total cost from start
	RouteNodeBase prevRouteNode;                                            // previous node RouteNode
	public short prevLinkIndex;                                             // previous link RouteLink
	
	public RouteNodeBase(short nodeIndex)
	{
		this.nodeIndex = nodeIndex;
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
	 * totalCost is stored as the node's total cost from the start, not added to it.
	 */
	public void setPrevious(RouteNodeBase prevNode, short link, int totalCost) {
		cost = totalCost;
		prevRouteNode = prevNode;
		prevLinkIndex = link;
	}

}
