/*
 * Public-field holder for one alternative to the planned route, typed by Type, with display texts,
 * minutes, icon, price and raw JSON payloads; selected starts false.
 */
package uk.co.teldera.isubway.model.routeplanner;

import org.json.JSONObject;

public class RoutePlannerAlternative {

    public enum Type {
        BUS,
        UBER,
        WALK
    }
    public String title;
    public String detail;
    public String subtitle;
    public Type type;
    public int minutes;
    public String iconPath;
    public JSONObject routeJson;
    public JSONObject liveJson;
    public int iconRes;
    public String duration, price;
    public JSONObject cheapestJson;
    public boolean surge;

    public boolean selected = false;
}
