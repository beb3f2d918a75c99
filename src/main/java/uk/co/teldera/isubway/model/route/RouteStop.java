/*
 * Plain holder for one stop's code and name, both public.
 */
package uk.co.teldera.isubway.model.route;

public class RouteStop {

    public String code;
    public String name;
}
