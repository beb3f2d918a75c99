/*
 * Two states a route planner result can take: active or empty.
 */
package uk.co.teldera.isubway.model.routeplanner;

public enum RoutePlannerResultType
{
    ACTIVE, EMPTY;
    
    private RoutePlannerResultType()
    {
    }

}
