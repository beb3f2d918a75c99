/*
 * Fetches line status from the status server and keeps it as three lists: current, planned and
 * weekend. requestLineStatus and requestPlannedStatus send HTTP requests; onSuccess tells the two
 * apart by request object, hands the body to the matching parser, and reports success or failure
 * to the single listener. The parsers clear and refill their lists, map each server line to a Line
 * of DataManager's current graph, then sort with saved lines first. getStatuses picks the list
 * shown from the planned and weekend flags, and enablePlanned must be called before planned data
 * is ever requested.
 */
package uk.co.teldera.isubway.model.notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.newyorksub.BuildConfig;

public class LineStatusManager implements HttpRequest.ResponseListener {

    /**
     * Created on the first getInstance call and kept for the life of the process; there is no
     * reset.
     */
    private static LineStatusManager instance;

    /**
     * Each request object is built once and reused; onSuccess compares the caller against these
     * two fields by identity to choose a parser, so replacing them while a request runs would
     * leave its response unmatched.
     */
    private HttpRequest linesRequest;
    private HttpRequest plannedRequest;

    /**
     * These lists are cleared and refilled in place, never reassigned, so a list returned by
     * getStatuses reflects later parses.
     */
    private ArrayList<LineStatus> currentStatuses = new ArrayList<>();
    private ArrayList<LineStatus> weekendStatuses = new ArrayList<>();
    private ArrayList<LineStatus> plannedStatuses = new ArrayList<>();
    /**
     * plannedEnabled gates both the planned request and the planned and weekend views; showPlanned
     * and showWeekend only matter once it is true.
     */
    private boolean plannedEnabled = false;
    private boolean showPlanned = false;
    private boolean showWeekend = false;

    private LineStatusListener listener;

    /**
     * Suffix by day of month: index 1 gives st, 22 gives nd, 31 gives st; index 0 is never used
     * because formatDate's day starts at 1.
     */
    private static String[] ordinalSuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};

    private LineStatusManager() {
    }

    public void setListener(LineStatusListener listener) {
        this.listener = listener;
    }

    public static LineStatusManager getInstance() {
        if (instance == null)
            instance = new LineStatusManager();

        return instance;
    }

    public void requestLineStatus() {


        // The response arrives later through onSuccess or onError, not as a return value.
        String serverUrl = BaseUrlHelper.getUrl("linestatus");

        if (linesRequest == null)
            linesRequest = new HttpRequest(this);

        linesRequest.execute(serverUrl);
    }

    public void requestPlannedStatus() {

        // Without a prior enablePlanned call this returns without sending anything, and the
        // listener is not called.
        if (plannedEnabled) {
            String serverUrl = BaseUrlHelper.getUrl("plannedlinestatus");

            if (plannedRequest == null)
                plannedRequest = new HttpRequest(this);

            plannedRequest.execute(serverUrl);
        }

    }

    public void cancelRequests() {
        // Only requests already created are cancelled; no status list is cleared.
        if (linesRequest != null)
            linesRequest.cancel();

        if (plannedRequest != null)
            plannedRequest.cancel();
    }

    public ArrayList<LineStatus> getStatuses() {
        if (plannedEnabled) {
            // showPlanned wins over showWeekend, so with both true plannedStatuses is returned.
            if (showPlanned)
                return plannedStatuses;
            else if (showWeekend)
                return weekendStatuses;
            else
                return currentStatuses;

        } else {
            return currentStatuses;
        }
    }

    public LineStatus findStatusByLineId(int lineId, boolean current) {
        ArrayList<LineStatus> statusList;

        // false searches the planned list; weekend statuses are never searched here, and the first
        // line with a matching lineId wins.
        if (current)
            statusList = currentStatuses;
        else
            statusList = plannedStatuses;

        for (LineStatus lineStatus : statusList) {
            if (lineStatus.lineId == lineId)
                return lineStatus;
        }
        return null;
    }


    public LineStatus findStatusByName(String name) {
        for (LineStatus lineStatus : currentStatuses) {
            // Only current statuses are searched, matching the lookup key without regard to case.
            if (lineStatus.getLookupKey().equalsIgnoreCase(name)) {
                return lineStatus;
            }
        }
        return null;
    }

    public void enablePlanned() {
        plannedEnabled = true;
    }

    public void setShowPlanned(boolean showPlanned) {
        this.showPlanned = showPlanned;
    }

    public boolean isShowPlanned() {
        return showPlanned;
    }

    public void setShowWeekend(boolean showWeekend) {
        this.showWeekend = showWeekend;
    }

    public boolean isShowWeekend() {
        return showWeekend;
    }

    @Override
    public void onSuccess(HttpRequest requester, String response) {

        // The two checks are independent, but the two request fields are separate objects, so a
        // response matches at most one and is parsed once: planned responses by parseServerLines,
        // line responses by parseServerResponse.
        if (requester == plannedRequest) {

            // parse response, if success send positive result to listener
            if (parseServerLines(response)) {
                if (listener != null) {
                    listener.onStatusUpdated(true);
                }
            } else {
                if (listener != null) {
                    listener.onStatusUpdated(false);
                }
            }

        }
        if (requester == linesRequest) {

            // parse response, if success send positive result to listener
            if (parseServerResponse(response)) {
                if (listener != null) {
                    listener.onStatusUpdated(true);
                }
            } else {
                if (listener != null) {
                    listener.onStatusUpdated(false);
                }
            }

        }
    }

    @Override
    public void onError(HttpRequest requester, Exception e) {

        // The listener cannot tell which request failed; any error is reported as false.
        e.printStackTrace();

        if (listener != null)
            listener.onStatusUpdated(false);
    }

    /** String may contain JSON for multiple lines - parse each into a new LineStatus. **/
    private boolean parseServerResponse(String response)
    {
        // Returns false only when parsing throws. Any flavor other than tubemap or newyork, or a
        // response lacking a key checked with has(), returns true and leaves currentStatuses
        // untouched.
        try
        {
            // Tube Map builds read response.now.lines; a missing response object makes graphObject
            // null, so has() throws and the catch below reports failure.
            if (BuildConfig.FLAVOR.equalsIgnoreCase("tubemap"))
            {
                JSONObject json = new JSONObject(response);

                JSONObject graphObject = json.optJSONObject("response");
                // Get current/past/future status entries
                if (graphObject.has("now"))
                {
                    parseLines(graphObject.optJSONObject("now").optJSONArray("lines"), currentStatuses);
                }
            }
            else if (BuildConfig.FLAVOR.equalsIgnoreCase("newyork"))
            {
                JSONObject json = new JSONObject(response);

                // getJSONObject throws when msptl_response is absent, which turns the whole parse
                // into a failure.
                JSONObject msptl_response = json.getJSONObject("msptl_response");

                if (msptl_response.has("server_response"))
                {
                    JSONObject server_response = msptl_response.getJSONObject("server_response");

                    if (server_response.has("resource_array"))
                    {
                        JSONArray resourceArray = server_response.optJSONArray("resource_array");
                        //loop through all the resources, eg 1, 2, 3, so on
                        parseStatusArray(resourceArray, currentStatuses);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    private boolean parseServerLines(String response) {

        // Fails when msptl_response or server_response is missing; a server_response without a
        // lines key succeeds and leaves the planned and weekend lists untouched.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject routePlannerGraph = json.getJSONObject("msptl_response");
            JSONObject serverObject = routePlannerGraph.getJSONObject("server_response");

            // Get functional, planned and weekend status entries
            if (serverObject.has("lines")) {
                // New York style
                parsePlannedAndWeekend(serverObject.optJSONArray("lines"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /** Response from Tube Map server. **/
    private void parseLines(JSONArray lines, ArrayList<LineStatus> statusList) {

        // A null array returns before clearing, so the previous statuses stay in place.
        if (lines == null) {
            return;
        }
        statusList.clear();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject statusJSON = lines.optJSONObject(i);
            LineStatus lineStatus = new LineStatus();
            // When id is present the name key is not read. lineId is set only if the current graph
            // has an active line with that server id, and getCurrentGraph blocks until the graphs
            // are loaded.
            if (statusJSON.has("id")) {
                lineStatus.serverId = statusJSON.optString("id");

                Line line = DataManager.getCurrentGraph().findActiveLine(lineStatus.serverId);
                if (line != null) {
                    lineStatus.lineId = line.id;
                }
            } else if (statusJSON.has("name")) {
                lineStatus.setName(statusJSON.optString("name"));
            }

            if (statusJSON.has("code")) {
                JSONArray codes = statusJSON.optJSONArray("code");
                lineStatus.codes = new String[codes.length()];

                for (int j = 0; j < codes.length(); j++) {
                    String code = codes.optString(j);
                    lineStatus.codes[j] = code;
                }
            }

            // optString falls back to an empty string for a missing key, so status and detail are
            // never null here.
            lineStatus.status = statusJSON.optString("status");
            lineStatus.detail = statusJSON.optString("detail");

            statusList.add(lineStatus);
        }
        applySortOrder(statusList);
    }

    /** Response from New York server. **/
    private void parseStatusArray(JSONArray lines, ArrayList<LineStatus> statusList)
    {
        //loop through all available lines
        if (lines == null)
        {
            return;
        }
        statusList.clear();

        for (int i = 0; i < lines.length(); i++)
        {
            JSONObject statusJSON = lines.optJSONObject(i);
            LineStatus lineStatus = new LineStatus();

            if (statusJSON.has("name"))
            {
                lineStatus.setName(statusJSON.optString("name"));
                // The name doubles as the server id and as the key for matching an active line.
                lineStatus.serverId = statusJSON.optString("name");
                Line line = DataManager.getCurrentGraph().findActiveLine(statusJSON.optString("name"));
                if (line != null)
                    lineStatus.lineId = line.id;
            }

            if (statusJSON.has("service_code_array"))
            {
                JSONArray codes = statusJSON.optJSONArray("service_code_array");
                lineStatus.codes = new String[codes.length()];

                for (int j = 0; j < codes.length(); j++) {
                    String code = codes.optString(j);
                    lineStatus.codes[j] = code;
                }
            }

            if (statusJSON.has("status_array"))
            {
                JSONArray statuses = statusJSON.optJSONArray("status_array");
                try {
                    // Each status entry overwrites status and postedAt, so the last entry carrying
                    // type or posted wins, while descriptions accumulate, each after a newline:
                    // descriptions A then B give a newline, A, a newline, B.
                    lineStatus.detail = "";
                    //loop through multiple statuses
                    for (int j = 0; j < statuses.length(); j++) {

                        JSONObject resource = statuses.getJSONObject(j);

                        if (resource.has("type"))
                        {
                            lineStatus.status = resource.getString("type");
                        }
                        if (resource.has("posted"))
                        {
                            lineStatus.postedAt = resource.getString("posted");
                        }
                        if (resource.has("description")) {
                            lineStatus.detail += "\n";
                            lineStatus.detail += resource.getString("description");
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry stops reading further statuses for this line, but the line
                    // is still added with whatever was read before it.
                    e.printStackTrace();
                }
            }

            statusList.add(lineStatus);
        }
        applySortOrder(statusList);
    }

    /** For New York app. **/
    private void parsePlannedAndWeekend(JSONArray lines) {

        if (lines == null) {
            return;
        }

        // Two passes run over the same array: this one builds plannedStatuses, the second builds
        // weekendStatuses.
        plannedStatuses.clear();
        for (int i = 0; i < lines.length(); i++) {

            LineStatus lineStatus = new LineStatus();

            JSONObject statusJSON = lines.optJSONObject(i);
            if (statusJSON.has("mxd_id")) {
                lineStatus.serverId = String.valueOf(statusJSON.opt("mxd_id"));

                Line line = DataManager.getCurrentGraph().findActiveLine(lineStatus.serverId);
                if (line != null) {
                    lineStatus.lineId = line.id;
                }
            }
            if (statusJSON.has("name")) {
                lineStatus.setName(statusJSON.optString("name"));
            }
            // A line is added to plannedStatuses only when planned.line_statuses is an array, even
            // an empty one, which yields a line with no planned issues.
            if (statusJSON.has("planned") && statusJSON.opt("planned") != null) {
                JSONObject planned = statusJSON.optJSONObject("planned");
                if (planned != null) {
                    if (planned.length() > 0 && planned.has("line_statuses")) {
                        JSONArray plannedArray = planned.optJSONArray("line_statuses");
                        if (plannedArray != null) {
                            lineStatus.plannedIssues = new String[plannedArray.length()];
                            for (int j = 0; j < plannedArray.length(); j++) {
                                String planText = "";
                                // With at least one date period the text starts with a bold date
                                // heading; entries without periods show only the reason.
                                if (plannedArray.optJSONObject(j).has("date_periods") && plannedArray.optJSONObject(j) != null &&
                                        plannedArray.optJSONObject(j).optJSONArray("date_periods") != null &&
                                        plannedArray.optJSONObject(j).optJSONArray("date_periods").length() > 0) {
                                    // display only the first date period
                                    JSONObject startObject = plannedArray.optJSONObject(j).optJSONArray("date_periods").optJSONObject(0);
                                    planText = "<b>" + formatDate(startObject.optString("from_date"));
                                    // append on to_date if not the same
                                    if (!formatDate(startObject.optString("from_date")).equals(formatDate(startObject.optString("to_date")))) {
                                        planText += " - ";
                                        planText += formatDate(startObject.optString("to_date"));
                                    }
                                    planText += "</b><br>";
                                }
                                planText += plannedArray.optJSONObject(j).optString("reason");

                                // if there are multiple planned alterations, and this is not the last, append new line text
                                if (plannedArray.length() > 1 && j + 1 != plannedArray.length()) {
                                    planText += "<br><br>";
                                }
                                lineStatus.plannedIssues[j] = planText;
                            }

                            plannedStatuses.add(lineStatus);
                        }
                    }
                }
            }
        }

        weekendStatuses.clear();
        lineLoop:
        for (int i = 0; i < lines.length(); i++) {

            LineStatus lineStatus = new LineStatus();

            JSONObject statusJSON = lines.optJSONObject(i);
            if (statusJSON.has("mxd_id")) {
                lineStatus.serverId = statusJSON.optString("mxd_id");

                Line line = DataManager.getCurrentGraph().findActiveLine(lineStatus.serverId);
                if (line != null) {
                    lineStatus.lineId = line.id;
                }
            }
            if (statusJSON.has("name")) {
                lineStatus.setName(statusJSON.optString("name"));
            }
            if (statusJSON.has("weekend") && statusJSON.opt("weekend") != null) {
                JSONObject weekend = statusJSON.optJSONObject("weekend");
                if (weekend != null) {
                    if (weekend.length() > 0 && weekend.has("line_statuses")) {
                        JSONArray weekendArray = weekend.optJSONArray("line_statuses");
                        if (weekendArray != null) {
                            lineStatus.weekendIssues = new String[weekendArray.length()];
                            // Lines whose weekend entries are all good, or all lack a status, stay
                            // out of weekendStatuses.
                            boolean hasWeekendProblem = false;
                            for (int j = 0; j < weekendArray.length(); j++) {
                                if (weekendArray.optJSONObject(j).has("status")) {

                                    // only show the weekend alert if there is a problem
                                    if (weekendArray.optJSONObject(j).optString("status").toLowerCase(Locale.UK).contains("good")) {
                                        // Blanking instead of removing keeps weekendIssues at one
                                        // slot per server entry; entries with no status stay null.
                                        lineStatus.weekendIssues[j] = "";
                                        continue;
                                    }

                                    String weekendStatus = "<b>" + weekendArray.optJSONObject(j).optString("status") + "</b><br>";
                                    if (weekendArray.optJSONObject(j).has("reason")) {
                                        weekendStatus += weekendArray.optJSONObject(j).optString("reason");
                                    }
                                    // if there are multiple weekend statuses, and this is not the last, append new line text
                                    if (weekendArray.length() > 1 && j + 1 != weekendArray.length()) {
                                        // The separator depends on position in the whole array,
                                        // not among problem entries, so a problem followed only by
                                        // good entries still ends with the double break.
                                        weekendStatus += "<br><br>";
                                    }
                                    lineStatus.weekendIssues[j] = weekendStatus;
                                    hasWeekendProblem = true;
                                }
                            }

                            if (hasWeekendProblem) {
                                weekendStatuses.add(lineStatus);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns yyyy-MM-dd into weekday, month name and day plus an English ordinal suffix, so a date
     * on day 22 ends in 22nd. Names follow the default locale while suffixes stay English, and
     * input that fails to parse, including an empty string, is returned unchanged.
     */
    private String formatDate(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            SimpleDateFormat ordinalFormat = new SimpleDateFormat("d", Locale.getDefault());
            // The day is read back as a number to index ordinalSuffixes, so it falls in 1 to 31.
            int day = Integer.parseInt(ordinalFormat.format(d));
            String formatted = dayFormat.format(d) + ordinalSuffixes[day];
            return formatted;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    private void applySortOrder(ArrayList<LineStatus> statusList) {
        // Positions are assigned only when notifications are enabled: saved lines get 0 and all
        // others 1, which the sort puts after them. When disabled, existing inferredPosition
        // values are left as they are.
        if (LineNotificationManager.getInstance().isEnabled()) {
            String[] savedLines = LineNotificationManager.getInstance().getSavedLines();

            for (int i = 0; i < savedLines.length; i++) {
                // The saved key tram is rewritten to london-trams before comparing, so a saved
                // tram entry matches that lookup key.
                if (savedLines[i].equals("tram")) {
                    savedLines[i] = "london-trams";
                }
            }

            for (LineStatus lineStatus : statusList) {

                lineStatus.inferredPosition = 1;
                for (String savedLine : savedLines) {
                    String compareTo = savedLine;

                    if (BuildConfig.FLAVOR.equals("newyork")) {
                        compareTo = compareTo.toLowerCase();
                    }

                    if (compareTo.equalsIgnoreCase(lineStatus.getLookupKey()))
                        lineStatus.inferredPosition = 0;
                }
            }
        }

        // Collections.sort is stable, so lines with equal position and name keep their parse
        // order.
        Collections.sort(statusList, (lhs, rhs) -> compareStatuses(lhs, rhs));
    }

    private static int compareStatuses(LineStatus lhs, LineStatus rhs) {
        // Position ascending first, then name with case-sensitive compareTo; positions 0 and 1
        // give -1, placing the saved line first.
        if (lhs.inferredPosition == rhs.inferredPosition)
            return lhs.getName().compareTo(rhs.getName());
        else
            return (lhs.inferredPosition - rhs.inferredPosition);
    }

    /**
     * Receives true after a successful parse and false after a parse failure or any HTTP error;
     * setListener replaces the one listener held.
     */
    public interface LineStatusListener {
        void onStatusUpdated(boolean success);
    }
}
