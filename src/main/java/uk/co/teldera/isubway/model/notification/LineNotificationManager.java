/*
 * Keeps the chosen alert lines, days and times in the LineNotificationPrefs preferences and
 * mirrors them to a notification server. syncWithServer sends a start request carrying lines,
 * days, times and the push token, or a stop request when no lines are chosen. Every request is
 * labelled, and onSuccess routes on that label. A finished start or stop triggers
 * fetchLinesFromServer, whose reply is parsed back into preferences. Progress goes to one
 * Listener, and each server call is skipped, with onNotSupported, while isEnabled is false.
 */
package uk.co.teldera.isubway.model.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.firebase.FirebaseTokenRegistrar;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;

public class LineNotificationManager implements HttpRequest.ResponseListener {

    private static LineNotificationManager instance;

    /**
     * One listener at a time; a later setListener replaces it, and null silences all callbacks.
     */
    private Listener listener;
    /**
     * Cached lines. getLines fills this from preferences when it is empty, storeLines replaces it
     * with 'tram' in place of 'london-trams', and getLines turns those entries back in place.
     */
    private ArrayList<String> lines = new ArrayList<>();

    /**
     * Lazily created shared instance, so the listener and the cached lines persist across callers.
     */
    public static LineNotificationManager getInstance() {
        if (instance == null) {
            instance = new LineNotificationManager();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Enabled exactly when the push registrar holds a token: the literal comparisons always
     * evaluate to true, so only the token check can fail.
     */
    public boolean isEnabled() {
        return ("newyork".equals("tubemap") ||
                "newyork".equals("newyork")) &&
                FirebaseTokenRegistrar.getInstance().getToken() != null;
    }

    public void fetchLinesFromServer() {

        // The request is deferred through runWhenReady, and the enabled check runs inside the
        // Runnable, at run time rather than at call time.
        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {

                if (isEnabled()) {
                    if (listener != null) {
                        listener.onLoading();
                    }

                    // The response returns to onSuccess under the 'lines' label, where it is
                    // parsed into preferences before onLinesLoaded is called.
                    String url = BaseUrlHelper.buildUrl("notificationlines", "hwid:" + getDeviceId());
                    Logger.debug("LineNotificationManager", "getNotifiedListFromServer " + url);

                    HttpRequest httpRequest = new HttpRequest(LineNotificationManager.this);
                    // onSuccess and onError read this label back through getUrl() to tell a lines
                    // fetch from a start or stop.
                    httpRequest.setUrl("lines");
                    httpRequest.execute(url);
                } else {
                    if (listener != null) {
                        listener.onNotSupported();
                    }
                }
            }
        });

    }

    private void startMonitoring(String[] lines) {
        // saveLines also runs storeLines, which uppercases the array in place and, when enabled,
        // turns 'london-trams' into 'tram'. So linesString below carries the changed values, while
        // the preference keeps the case it was given.
        saveLines(lines);

        if (isEnabled()) {

            String[] times = getSavedTimes();
            String[] days = getSavedDays();

            String timesString = Arrays.toString(times);
            String daysString = Arrays.toString(days);
            String linesString = Arrays.toString(lines);

            timesString = formatForStorage(timesString);
            daysString = formatForStorage(daysString);
            linesString = formatForStorage(linesString);

            // The parameter string is semicolon-separated key:value pairs, e.g.
            // 'hwid:ID;times:Midday;days:monday,friday;lines:A,C;firebasetoken:TOKEN'.
            String url = BaseUrlHelper.buildUrl("notificationmonitor", "hwid:" + getDeviceId() +
                    ";times:" + timesString + ";days:" + daysString + ";lines:" + linesString + ";firebasetoken:" + getFirebaseToken());

            // The url carries the push token, so it is not logged
            Logger.debug("LineNotificationManager", "startMonitoringServices");

            HttpRequest httpRequest = new HttpRequest(LineNotificationManager.this);
            httpRequest.setUrl("start");
            httpRequest.execute(url);

        } else {
            if (listener != null) {
                listener.onNotSupported();
            }
        }
    }

    /**
     * When enabled, resets the stored schedule to all seven days and 'All+Day' before asking the
     * server to stop monitoring this device; the preferences change even if the request later
     * fails.
     */
    private void stopMonitoring() {
        if (isEnabled()) {
            String[] times = {"All+Day"};

            String[] days = {"monday", "tuesday", "thursday", "friday", "saturday", "sunday", "wednesday"};

            saveDaysAndTimes(days, times);

            String url = BaseUrlHelper.buildUrl("notificationstopmonitor", "hwid:" + getDeviceId());
            Logger.debug("LineNotificationManager", "stopMonitoringServices " + url);

            HttpRequest httpRequest = new HttpRequest(LineNotificationManager.this);
            httpRequest.setUrl("stop");
            httpRequest.execute(url);

        } else {
            if (listener != null) {
                listener.onNotSupported();
            }
        }

    }

    /**
     * An empty line list means stop, and anything else means start with the saved days and times.
     * onLoading fires first, and onMonitoringUpdated follows from onSuccess or onError.
     */
    public void syncWithServer() {
        Logger.info("LineNotificationManager", "syncWithServer");

        if (isEnabled()) {
            Logger.info("LineNotificationManager", "syncWithServer enabled");
            if (listener != null) {
                listener.onLoading();
            }
            // getLines returns the live cached list, so an array copy is taken before the request
            // is built.
            ArrayList<String> lineStrings = getLines();
            String[] lines = new String[lineStrings.size()];
            lineStrings.toArray(lines);

            Logger.info("LineNotificationManager", "syncWithServer size = " + lines.length);

            if (lines.length == 0) {
                stopMonitoring();
            } else {
                Logger.info("LineNotificationManager", "syncWithServer start");
                startMonitoring(lines);
            }
        } else {
            if (listener != null) {
                listener.onNotSupported();
            }
        }
    }

    private String getDeviceId() {
        return FirebaseTokenRegistrar.getInstance().getId();
    }

    private String getFirebaseToken() {
        return FirebaseTokenRegistrar.getInstance().getToken();
    }

    /**
     * Reads the comma-joined 'Lines' value: a missing or empty value gives an empty array, and
     * 'A,C' gives {'A','C'}.
     */
    public String[] getSavedLines() {
        SharedPreferences pref = SubwayApplication.getAppContext()
                .getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String lineStr = pref.getString("Lines", "");
        Logger.info("LineNotificationManager", "get lines = " + lineStr);
        if (lineStr.length() == 0) {
            return new String[0];
        }
        return lineStr.split(",");
    }

    /**
     * A missing 'Days' key falls back to the five weekdays, but a stored empty string gives an
     * empty array, so a schedule with no days is kept as such.
     */
    public String[] getSavedDays() {
        SharedPreferences pref = SubwayApplication.getAppContext()
                .getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String dayStr;
        if ("newyork".equals("newyork")) {
            dayStr = pref.getString("Days", "monday,tuesday,wednesday,thursday,friday");
        } else {
            dayStr = pref.getString("Days", "monday,tuesday,wednesday,thursday,friday");
        }
        Logger.info("LineNotificationManager", "get days = " + dayStr);
        if (dayStr.length() == 0) {
            return new String[0];
        }
        return dayStr.split(",");
    }

    /**
     * A missing 'Times' key gives the first branch's three defaults,
     * 'Morning+Rush,Midday,Afternoon+Rush', while a stored empty string gives an empty array.
     */
    public String[] getSavedTimes() {
        SharedPreferences pref = SubwayApplication.getAppContext()
                .getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String timeStr;
        if ("newyork".equals("newyork")) {
            timeStr = pref.getString("Times", "Morning+Rush,Midday,Afternoon+Rush");
        } else {
            timeStr = pref.getString("Times", "Rush+Hour+AM,Midday,Rush+Hour+PM");
        }
        Logger.info("LineNotificationManager", "get times = " + timeStr);
        if (timeStr.length() == 0) {
            return new String[0];
        }
        return timeStr.split(",");
    }

    /**
     * Writes the comma list to preferences first, then hands the same array to storeLines, which
     * modifies it in place; callers passing their own array see those changes.
     */
    public void saveLines(String[] lines) {
        SharedPreferences.Editor editor = SubwayApplication.getAppContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();

        String linesString = Arrays.toString(lines);
        linesString = formatForStorage(linesString);
        Logger.verbose("LineNotificationManager", "put lines = " + linesString);
        editor.putString("Lines", linesString);
        editor.apply();

        storeLines(lines);
    }

    /**
     * Both keys go into one editor and one apply, so days and times are written together.
     */
    public void saveDaysAndTimes(String[] days, String[] times) {
        SharedPreferences.Editor editor = SubwayApplication.getAppContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();

        String daysString = Arrays.toString(days);
        String timesString = Arrays.toString(times);

        daysString = formatForStorage(daysString);
        timesString = formatForStorage(timesString);

        Logger.verbose("LineNotificationManager", "put days = " + daysString);
        Logger.verbose("LineNotificationManager", "put times = " + timesString);

        editor.putString("Days", daysString);
        editor.putString("Times", timesString);
        editor.apply();
    }

    /**
     * Used by parseServerResponse, so that each server array overwrites only its own key.
     */
    private void saveDays(String[] days) {
        SharedPreferences.Editor editor = SubwayApplication.getAppContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();

        String daysString = Arrays.toString(days);

        daysString = formatForStorage(daysString);

        Logger.verbose("LineNotificationManager", "put days = " + daysString);
        editor.putString("Days", daysString);
        editor.apply();
    }

    private void saveTimes(String[] times) {
        SharedPreferences.Editor editor = SubwayApplication.getAppContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();

        String timesString = Arrays.toString(times);

        timesString = formatForStorage(timesString);

        Logger.verbose("LineNotificationManager", "put times = " + timesString);
        editor.putString("Times", timesString);
        editor.apply();
    }

    /**
     * Turns Arrays.toString output into the stored comma list: '[Midday, All+Day]' becomes
     * 'Midday,All+Day', '[]' becomes '', and a null array's 'null' stays 'null'. Spaces inside
     * elements are removed too, so 'Morning Rush' would become 'MorningRush'.
     */
    private String formatForStorage(String value) {
        if (value != null) {
            value = value.replace("[", "");
            value = value.replace("]", "");
            value = value.replace(" ", "");
        }
        return value;
    }

    // In response to HttpRequest

    @Override
    public void onSuccess(HttpRequest httpRequest, String response) {
        Logger.debug("LineNotificationManager", "responseReceived " + httpRequest.getUrl());
        Logger.debug("LineNotificationManager", response);

        // The label set before execute picks the branch. A lines response refreshes preferences,
        // then reports onLinesLoaded even when parsing threw, keeping whatever was saved before
        // the failure.
        if (httpRequest.getUrl().equalsIgnoreCase("lines")) {

            try {
                parseServerResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onLinesLoaded();
            }

        } else if (httpRequest.getUrl().equalsIgnoreCase("start")) {
            if (listener != null) {
                listener.onMonitoringUpdated(true);
            }

            // After a start or stop succeeds, the server's state is fetched again so that
            // preferences match what it now monitors.
            fetchLinesFromServer();

        } else if (httpRequest.getUrl().equalsIgnoreCase("stop")) {
            if (listener != null) {
                listener.onMonitoringUpdated(true);
            }

            fetchLinesFromServer();
        }

    }

    /**
     * Expects {msptl_response:{server_response:{...}}}; a missing wrapper throws JSONException
     * back to onSuccess. Each of monitor_days, monitor_res_ids and monitor_times is optional, and
     * an absent or empty array leaves its stored value untouched.
     */
    private void parseServerResponse(String response) throws JSONException {

        // Get root object
        JSONObject jsonObject = new JSONObject(response);
        jsonObject = jsonObject.getJSONObject("msptl_response");
        jsonObject = jsonObject.getJSONObject("server_response");

        // Read monitored days

        JSONArray jdays = jsonObject.optJSONArray("monitor_days");
        if (jdays != null && jdays.length() > 0) {
            String[] days = new String[jdays.length()];
            for (int index = 0; index < jdays.length(); index++) {
                // Days are lowercased with the UK locale, matching stored names such as 'monday'.
                days[index] = jdays.getString(index).toLowerCase(Locale.UK);
            }
            saveDays(days);
        }

        JSONArray lines;
        // Read monitored lines
        lines = jsonObject.optJSONArray("monitor_res_ids");
        if (lines != null && lines.length() > 0) {
            String[] linesList = new String[lines.length()];
            for (int index = 0; index < lines.length(); index++) {
                linesList[index] = lines.getString(index);
            }
            saveLines(linesList);
        }

        JSONArray jtimes = jsonObject.optJSONArray("monitor_times");
        if (jtimes != null && jtimes.length() > 0) {
            String[] times = new String[jtimes.length()];
            for (int index = 0; index < jtimes.length(); index++) {
                String time = jtimes.getString(index);

                if ("newyork".equals("newyork")) {
                    // Server labels are matched case-insensitively and turned into '+'-joined
                    // stored names, e.g. 'Morning Rush' to 'Morning+Rush'. Any unrecognised label
                    // becomes 'All+Day'.
                    if (time.equalsIgnoreCase("morning rush")) {
                        times[index] = "Morning+Rush";
                    } else if (time.equalsIgnoreCase("midday")) {
                        times[index] = "Midday";
                    } else if (time.equalsIgnoreCase("afternoon rush")) {
                        times[index] = "Afternoon+Rush";
                    } else {
                        times[index] = "All+Day";
                    }
                } else if ("newyork".equals("tubemap")) {
                    if (time.equalsIgnoreCase("early morning")) {
                        times[index] = "Early+Morning";
                    } else if (time.equalsIgnoreCase("rush hour am")) {
                        times[index] = "Rush+Hour+AM";
                    } else if (time.equalsIgnoreCase("midday")) {
                        times[index] = "Midday";
                    } else if (time.equalsIgnoreCase("rush hour pm")) {
                        times[index] = "Rush+Hour+PM";
                    } else if (time.equalsIgnoreCase("late evening")) {
                        times[index] = "Late+Evening";
                    } else {
                        times[index] = "All+Day";
                    }
                }
            }
            saveTimes(times);
        }
    }

    /**
     * Only start and stop failures are reported, as onMonitoringUpdated(false); a failed lines
     * fetch calls no listener method.
     */
    @Override
    public void onError(HttpRequest httpRequest, Exception ex) {
        Logger.debug("LineNotificationManager", "requestFailed " + httpRequest.getUrl());
        ex.printStackTrace();

        if (httpRequest.getUrl().equalsIgnoreCase("start")) {
            if (listener != null) {
                listener.onMonitoringUpdated(false);
            }
        } else if (httpRequest.getUrl().equalsIgnoreCase("stop")) {
            if (listener != null) {
                listener.onMonitoringUpdated(false);
            }
        }

    }

    /**
     * Returns the manager's own list, not a copy, so a caller's edits become what syncWithServer
     * sends. When the list is empty it is reloaded from preferences, so clearing it does not
     * stick. Each call rewrites any 'tram' entry to 'london-trams' in place.
     */
    public ArrayList<String> getLines() {
        if (lines.isEmpty()) {
            // After a restart the list starts from the saved lines.
            Collections.addAll(lines, getSavedLines());
        }
        ListIterator<String> iterator = lines.listIterator();

        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.equalsIgnoreCase("tram")) {
                iterator.set("london-trams");
            }
        }

        return lines;
    }

    /**
     * Always uppercases every non-null entry of the given array in place, using the default
     * locale. Only when enabled does it replace the cached list with a fresh list in which
     * 'london-trams' is stored as 'tram'; otherwise the cache keeps its previous contents.
     */
    private void storeLines(String[] lines) {
        if ("newyork".equalsIgnoreCase("newyork")) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    lines[i] = lines[i].toUpperCase();
                }
            }
        }

        if (isEnabled()) {
            ArrayList<String> linesList = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equalsIgnoreCase("london-trams")) {
                    lines[i] = "tram";
                }
            }
            Collections.addAll(linesList, lines);
            this.lines = linesList;

        }
    }

    /**
     * onLoading precedes a server call, onLinesLoaded follows a lines fetch, onMonitoringUpdated
     * reports the result of a start or stop, and onNotSupported reports that isEnabled is false.
     */
    public interface Listener {

        void onLoading();

        void onLinesLoaded();

        void onMonitoringUpdated(boolean successful);

        void onNotSupported();

    }
}
