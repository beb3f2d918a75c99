/*
 * Serializable status of one line, whose lookup key and display name come from serverId or from
 * the line graph held by DataManager.
 */
package uk.co.teldera.isubway.model;

import java.io.Serializable;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;

public class LineStatus implements Serializable {

    public String serverId = "";
    /**
     * -1 means no line, and getLine then returns null without consulting the graph.
     */
    public int lineId = -1;
    public String status = "";
    public String postedAt = "";
    public String detail = "";
    public String[] codes = null;
    public String[] plannedIssues = null;
    public String[] weekendIssues = null;
    public int inferredPosition;
    private String name;

    /**
     * Without a serverId the key is the display name; with one it is the slug.
     */
    public String getLookupKey() {
        if (serverId == null || serverId.length() == 0) {
            return getName();
        } else {
            return toSlug();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An explicit name wins. Otherwise the graph's line name is used without " Line", so "Central
     * Line" becomes "Central", or "" when lineId matches no line.
     */
    public String getName() {
        if (name != null) {
            return name;
        } else if (DataManager.getCurrentGraph().lineAt(lineId) != null) {
            return DataManager.getCurrentGraph().lineAt(lineId).name.replace(" Line", "");
        } else {
            return "";
        }
    }

    public Line getLine() {
        if (lineId == -1) {
            return null;
        } else {
            return DataManager.getCurrentGraph().lineAt(lineId);
        }
    }

    private String toSlug() {
        if (serverId == null && getName() == null) {
            return null;
        }
        if (serverId.equals("DLR")) {
            return serverId.toLowerCase();
        }
        if (serverId.equals("OGALL")) {
            return "london-overground";
        }
        // Example: the name "Hammersmith & City" becomes "hammersmith-city"; "DLR" and "OGALL"
        // return their fixed slugs above.
        return getName().toLowerCase().replace(" & ", "-").replace(" ", "-");
    }

}
