package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.adapter.FirstLastAdapter;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.Timetable;
import uk.co.teldera.isubway.model.TimetableEntry;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.newyorksub.R;

/**
 * First and last trains screen
 *
 * @module Fragments
 */
public class FirstLastTrainsFragment extends AppIndexingFragment implements ListView.OnItemClickListener, HttpRequest.ResponseListener {
    /**
     * Order matters: index d here is the same index into dayTimes, and each name is matched
     * case-insensitively against the response's day keys and day_of_week values.
     */
    private static final String[] DAYS = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

    // UI
    private ListView listView;
    private FirstLastAdapter adapter;

    // Data Objects
    private HttpRequest request;
    private Line line;
    private int stationId;

    /**
     * Holds exactly one Timetable per DAYS entry, at the same index, built in onCreate before any
     * response is parsed.
     */
    private ArrayList<Timetable> dayTimes;



    // ------------------------------- Overriding methods --------------------------------------------------------------------

    /**
     * Initialise fields, set up data objects
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is a child screen, so the drawer indicator is hidden and the toolbar is shown.
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().showNavigationBar();

        Bundle args = getArguments();

        // Bundle.getInt returns 0 when the key is absent.
        stationId = args.getInt("station-id");
        line = args.getParcelable("extra-line");

        dayTimes = new ArrayList<>();

        // create new objects for each day
        for(int day = 0; day < DAYS.length; day++)
        {
            // create data object for day
            Timetable trains = new Timetable();
            // Turns the fixed English key into the device's long, localised weekday name.
            trains.setDayName(getDayName(DAYS[day]));
            // Every day starts active; toggleItem flips this flag on a tap.
            trains.setActive(true);

            // add day to list
            dayTimes.add(day, trains);
        }
    }


    /**
     * Inflate and display UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.first_last_fragment_layout, container, false);

        // Add toolbar padding
        rootView.setPadding(
                rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(),
                rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // Change activity title
        if(getActivity() != null)
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));

        // Set options menu
        setHasOptionsMenu(true);

        // Add click listener
        listView = (ListView) rootView.findViewById(R.id.first_last_list);
        listView.setOnItemClickListener(this);

        adapter = new FirstLastAdapter(getActivity(), R.layout.first_last_list_item, dayTimes);
        listView.setAdapter(adapter);

        // A request goes out every time the view is created. The adapter must already exist
        // because requestTimes sets its state.
        requestTimes();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsManager.setFragmentScreen(this, "Station - First & Last - Information");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items left by the previous screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    // ------------------------------------ Requests -------------------------------------------------------------------

    /**
     * Request the times for the first and last trains
     */
    private void requestTimes() {
        String url;

        // get url for station and line
        url = buildUrl(stationId);

        if(request == null)
            request = new HttpRequest(this);

        // Make request
        request.execute(url);
        // The list is redrawn in its loading state; -1 means no scrolling.
        adapter.setRequestState(HttpRequest.RequestState.REQUESTING);
        refreshList(-1);
    }

    /**
     * Get time service request url for given station Id
     * @param stationId ID of station
     * @return Formatted url for request service
     */
    private String buildUrl(int stationId)
    {
        // The service is addressed by "firstlasttrains" plus a prefixed cluster id of the station,
        // e.g. "clusterid:" followed by the clusterId value.
        return BaseUrlHelper.buildUrl("firstlasttrains", getClusterPrefix() + DataManager.getGraph(StationInfoFragment.activeMap).findStationById(stationId).code);
    }

    private String getClusterPrefix()
    {
        // This compares two fixed literals, so it is always false and the prefix is always
        // "clusterid:".
        if("newyork".equals("tubemap"))
            return "stationcode:";

        return "clusterid:";
    }


    @Override
    public void onSuccess(HttpRequest task, String response) {
        parseResponse(response);
        refreshList(-1);
    }


    /**
     * Refresh the list and scroll to the selected item
     * @param pos Currently selected position, -1 for none
     */
    private void refreshList(int pos)
    {
        adapter.notifyDataSetChanged();

        if(pos > -1)
            listView.smoothScrollToPosition(pos);
    }

    @Override
    public void onError(HttpRequest task, Exception e) {
        adapter.setRequestState(HttpRequest.RequestState.REQUEST_FAIL);
        refreshList(-1);
    }

    // --------------------------------------------- Parsers ---------------------------------------------------------------------

    private void parseResponse(String response)
    {
        // response format depends on the map
        if("newyork".equalsIgnoreCase("tubemap")) {
            parseTrainTimes(response);

        } else {
            try {
                // Create JSON object
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject msp = jsonResponse.getJSONObject("msptl_response");
                JSONObject serverResponse = msp.getJSONObject("server_response");
                JSONArray lines = serverResponse.getJSONArray("lines");

                // The first pass matches the line's service name. Only if nothing matches does a
                // second pass match its code.
                if (!selectLine(lines, true))
                    selectLine(lines, false);

                // Success is set even when neither pass matched a line; the timetables then stay
                // empty.
                adapter.setRequestState(HttpRequest.RequestState.REQUEST_SUCCESS);
            } catch (JSONException je) {

                // Any missing key or malformed JSON ends here and marks the request as failed.
                je.printStackTrace();

                adapter.setRequestState(HttpRequest.RequestState.REQUEST_FAIL);
            }
        }
    }

    /**
     * Select the current line in the parsed json array and parse its directions
     * @param lines {@link JSONArray} arrays of lines
     * @param matchByName true to match on the line's service name, false to match on its code
     * @return true if a matching line was found
     * @throws JSONException if an error occurs with JSON data
     */
    private boolean selectLine(JSONArray lines, boolean matchByName) throws JSONException
    {
        for(int i = 0; i < lines.length(); i++)
        {
            JSONObject lineObject = lines.getJSONObject(i);
            String name = lineObject.getString("line_name");

            // && binds tighter than ||, so the ferry/SIF clause matches in both passes whatever
            // matchByName is. The first matching line wins.
            if((name.equalsIgnoreCase(line.fullName) && matchByName) || (name.equalsIgnoreCase(line.code) && !matchByName)
                    || line.code.equalsIgnoreCase("ferry") && name.equalsIgnoreCase("SIF")) // is river boat route
            {
                parseDirections(lineObject);

                return true;
            }
        }

        return false;
    }

    /**
     * Parse all the directions for this line
     * @param line {@link JSONObject} selected line
     * @throws JSONException if an error occurs with JSON data
     */
    private void parseDirections(JSONObject line) throws JSONException
    {
        // A line without "directions" throws, and parseResponse turns that into REQUEST_FAIL.
        JSONArray directions = line.getJSONArray("directions");

        // for each direction
        for(int i = 0; i < directions.length(); i++)
        {
            JSONObject dayTimes;
            JSONObject direction = directions.getJSONObject(i);
            JSONArray daysOfWeek;
            // The direction name becomes the platform label of every event in this direction.
            String directionName = directions.getJSONObject(i).getString("direction");

            daysOfWeek = direction.getJSONArray("days_of_week");

            // for each day
            for(int d = 0; d < DAYS.length; d++)
            {
                String day = DAYS[d];

                // for each day in json request
                for(int dw = 0; dw < daysOfWeek.length(); dw++) {
                    dayTimes = daysOfWeek.getJSONObject(dw);
                    String dayOfWeek = dayTimes.optString("day_of_week");

                    // if day matches
                    if(dayOfWeek.equalsIgnoreCase(day))
                    {
                        // "this." is needed because the local JSONObject dayTimes shadows the
                        // field.
                        Timetable dayTrains = this.dayTimes.get(d);
                        // optJSONArray gives null when the key is missing or is not an array, so
                        // that list is simply skipped.
                        JSONArray firstEvents = dayTimes.optJSONArray("first_events");
                        JSONArray lastEvents = dayTimes.optJSONArray("last_events");

                        if(firstEvents != null)
                            dayTrains.addForwardTimes(parseEvents(firstEvents, directionName));

                        if(lastEvents != null)
                            dayTrains.addReverseTimes(parseEvents(lastEvents, directionName));

                        // Sorting happens after each direction's entries are appended, so the day
                        // stays ordered as more directions add to it.
                        dayTrains.sortTimes();

                        // Only the first entry whose day_of_week matches is used for each day.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get the events objects from a JSON array and parse them
     * @param events Array of events for a given time
     * @param direction Direction string to indicate train direction
     * @return {@link ArrayList} of {@link TimetableEntry} objects
     * @throws JSONException if an error occurs with JSON data
     */
    private ArrayList<TimetableEntry> parseEvents(JSONArray events, String direction) throws JSONException
    {
        ArrayList<TimetableEntry> times = new ArrayList<>();

        for(int e = 0; e < events.length(); e++)
        {
            TimetableEntry event = new TimetableEntry();
            // Missing fields become empty strings rather than failing the whole parse.
            String time = events.getJSONObject(e).optString("time", "");
            String destination = events.getJSONObject(e).optString("destination", "");
            // The suspected_24hr_service flag is what marks an entry as highlighted; it defaults
            // to false.
            boolean highlight = events.getJSONObject(e).optBoolean("suspected_24hr_service", false);

            event.setTime(time);
            event.setDestination(destination);
            event.setPlatform(direction);
            event.setHighlighted(highlight);

            times.add(event);
        }

        return times;
    }



    /**
     * Parse the json string of train times keyed by line code
     * @param response JSON string for service request
     */
    private void parseTrainTimes(String response)
    {
        try {
            // Create JSON object
            JSONObject jsonResponse = new JSONObject(response);
            JSONObject res = jsonResponse.getJSONObject("response");
            JSONArray lines = res.getJSONArray("line");

            // loop over for line
            for(int l = 0; l < lines.length(); l++)
            {
                JSONObject lineObject = lines.getJSONObject(l);
                String name = lineObject.getString("line-code");

                // If we have the correct line selected
                if(name.equalsIgnoreCase(line.code))
                {
                    JSONObject trainTimes = lineObject.getJSONObject("train-times");

                    // for each day
                    for(int d = 0; d < DAYS.length; d++)
                    {
                        // Every day in DAYS must be present as a key. One missing day throws and
                        // fails the whole response.
                        JSONObject dayTrains = trainTimes.getJSONObject(DAYS[d]);
                        ArrayList<TimetableEntry> firstTrains = new ArrayList<>();
                        ArrayList<TimetableEntry> lastTrains = new ArrayList<>();

                        String notes;

                        // parse all train times
                        notes = parseDayTimes(dayTrains, firstTrains, lastTrains);

                        Timetable day = dayTimes.get(d);
                        day.addForwardTimes(firstTrains);
                        day.addReverseTimes(lastTrains);
                        day.setNotes(notes);
                    }

                    // Success is only set when a line-code matched. Otherwise the state set in
                    // requestTimes stays in place.
                    adapter.setRequestState(HttpRequest.RequestState.REQUEST_SUCCESS);

                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            adapter.setRequestState(HttpRequest.RequestState.REQUEST_FAIL);
        }
    }

    /**
     * Parse the JSON times for trains for the given line in both inbound and outbound directions
     * @param trains {@link JSONObject} containing first/last entries
     * @param inForward list of first train times
     * @param inReverse list of last train times
     * @return Note string, empty if not given
     * @throws JSONException when there is an error parsing the json string
     */
    private String parseDayTimes(JSONObject trains, ArrayList<TimetableEntry> inForward, ArrayList<TimetableEntry> inReverse) throws JSONException
    {
        String notes = "";

        // input all timetable objects
        if(!trains.isNull("inbound")) {
            // isNull is true for both an absent key and a JSON null, so a missing direction is
            // skipped. A present one must have first/last time and last-stop, or it throws.
            JSONObject obj = trains.getJSONObject("inbound");

            JSONObject first = obj.getJSONObject("first");
            String fTime = first.getString("time");
            String fDestination = first.getString("last-stop");

            JSONObject last = obj.getJSONObject("last");
            String lTime = last.getString("time");
            String lDestination = last.getString("last-stop");

            TimetableEntry fTrain = new TimetableEntry();
            fTrain.setTime(fTime);
            fTrain.setDestination(fDestination);
            fTrain.setPlatform("inbound");
            inForward.add(fTrain);


            final TimetableEntry lTrain = new TimetableEntry();
            lTrain.setTime(lTime);
            lTrain.setDestination(lDestination);
            lTrain.setPlatform("inbound");
            inReverse.add(lTrain);

            if(obj.has("note"))
                notes = obj.getString("note");
        }

        // input all timetable objects
        if(!trains.isNull("outbound")) {
            JSONObject obj = trains.getJSONObject("outbound");

            JSONObject first = obj.getJSONObject("first");
            String fTimeOut = first.getString("time");
            String fDestinationOut = first.getString("last-stop");

            JSONObject last = obj.getJSONObject("last");
            String lTimeOut = last.getString("time");
            String lDestinationOut = last.getString("last-stop");

            TimetableEntry fTrain = new TimetableEntry();
            fTrain.setTime(fTimeOut);
            fTrain.setDestination(fDestinationOut);
            fTrain.setPlatform("outbound");
            inForward.add(fTrain);

            TimetableEntry lTrain = new TimetableEntry();
            lTrain.setTime(lTimeOut);
            lTrain.setDestination(lDestinationOut);
            lTrain.setPlatform("outbound");
            inReverse.add(lTrain);

            if(obj.has("note"))
            {
                // Notes are merged with ". " unless identical, e.g. "A" and "B" give "A. B", while
                // "A" and "A" give "A".
                if(notes.length() > 0)
                {
                    if(!obj.getString("note").equals(notes))
                        notes = notes + ". " + obj.getString("note");
                } else notes = obj.getString("note");
            }
        }

        return notes;
    }



    // ------------------------------------ Interaction -------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Flips the tapped day between active and inactive, then redraws and scrolls to it.
        toggleItem(position);
        refreshList(position);
        listView.smoothScrollToPosition(position);
    }

    /**
     * Toggle time on or off
     * @param position position of item
     */
    private void toggleItem(int position)
    {
        Timetable item = adapter.getItem(position);

        if(item != null)
        {
            if(item.isActive())
                item.setActive(false);
            else item.setActive(true);
        }

    }

    @Override
    public void selectMapScreen() {
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);

        getHomeActivity().showFragment("FirstLastLineFragment", args);
    }


    @Override
    public boolean isIndexable() {
        // Navigation happens as a side effect before true is returned, going back to line
        // selection for the same station.
        selectMapScreen();

        return true;
    }

    @Override
    protected String getIndexName() {
        return "First & Last Screen";
    }

    @Override
    protected String getScreenPath() {
        return "FirstLastFragment";
    }

    //------------------------------------------------------------------------------------------------------

    private String getDayName(String day)
    {
        if(day.equalsIgnoreCase("monday"))
            return DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("tuesday"))
            return DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("wednesday"))
            return DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("thursday"))
            return DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("friday"))
            return DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("saturday"))
            return DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_LONG);

        else if(day.equalsIgnoreCase("sunday"))
            return DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_LONG);

        // Returned for any key outside the seven names. Every DAYS entry matches one branch.
        return null;
    }
}
