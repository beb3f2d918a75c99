/*
 * Shows the live departure board for one line at one station. onCreateView reads the station id,
 * line, map number and status text from the fragment arguments, and rebuilds rows from saved state
 * when there is any. onResume or a swipe then calls refreshData, which sends HTTP requests through
 * two HttpRequest objects whose results come back to onSuccess or onError. Those callbacks tell
 * the two requests apart by identity, record a RequestState, and hand departure JSON to
 * parseDepartures, which rebuilds the DepartureAdapter and lets addPlatform turn each platform
 * into one header row plus one row per destination. The adapter reads departuresState directly and
 * shows a single "unavailable" row once departures have failed.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.AppConstants;
import uk.co.teldera.isubway.model.Departure;
import uk.co.teldera.isubway.model.DepartureFragmentRowItem;
import uk.co.teldera.isubway.model.Platform;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * A fragment showing the departure board of one line at a station
 */
public class DepartureResultsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, HttpRequest.ResponseListener {

    private HttpRequest departuresRequest;
    /**
     * Read by DepartureAdapter.getCount and getView, where REQUEST_FAILED switches the whole list
     * to one placeholder row.
     */
    private AppConstants.RequestState departuresState = AppConstants.RequestState.IDLE;

    private HttpRequest statusRequest;
    private AppConstants.RequestState statusState = AppConstants.RequestState.IDLE;
    /**
     * Raw station status JSON, taken from the arguments or saved state and handed back to
     * StatusDeparturesFragment by selectMapScreen.
     */
    private String statusResponse;

    private RouteGraph graph;
    private int activeMap;
    /**
     * Stays -1 until the arguments supply a station id.
     */
    private int stationId = -1;
    private DepartureAdapter adapter;

    private ListView departureList;
    private TextView statusView;

    /**
     * Set only when rows were restored with completed departures; onResume reads it once and
     * clears it.
     */
    private boolean skipRefresh;

    private SwipeRefreshLayout refreshLayout;

    private Line line;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().refreshToolbar();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.departure_results_activity_layout, container, false);

        // Top padding equals the toolbar's current height so the first rows start below it; a
        // toolbar that has not been laid out yet gives 0.
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), view.getPaddingEnd(), view.getPaddingBottom());

        /* The departures refresh layout */
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.departures_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.accent_colour);

        departureList = (ListView) view.findViewById(R.id.departure_results_table);
        // Both requests report back to this fragment, and onSuccess and onError compare the source
        // against these two fields, so both must exist before any request is sent.
        departuresRequest = new HttpRequest(this);
        statusRequest = new HttpRequest(this);

        departureList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                /* NO OP */
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is the first visible row, whose top goes negative once the list is
                // scrolled past it; an empty list counts as 0.
                int topRowVerticalPosition = (departureList == null || departureList.getChildCount() == 0) ? 0 : departureList.getChildAt(0).getTop();

                // Swipe-to-refresh is enabled only while the list sits at its top, so a downward
                // drag in a scrolled list scrolls it instead of starting a refresh.
                refreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        Bundle arguments = getArguments();
        if (arguments != null) {
            stationId = arguments.getInt("station-id");
            line = arguments.getParcelable("extra-line");
            statusResponse = arguments.getString("extra-status_response");
            activeMap = arguments.getInt("active-map");
            graph = DataManager.getGraph(activeMap);

            // Rows come back only if a previous instance saved them under row_items; otherwise the
            // list has no adapter until the first response or error creates one.
            if (savedInstanceState != null && savedInstanceState.containsKey("row_items")) {
                adapter = new DepartureAdapter();
                departureList.setAdapter(adapter);
                // Saved ordinals index back into the enum; onSaveInstanceState writes them only
                // for REQUEST_COMPLETE or IDLE, and a missing key reads as ordinal 0.
                departuresState = AppConstants.RequestState.values()[savedInstanceState.getInt("request_state_departures")];
                statusState = AppConstants.RequestState.values()[savedInstanceState.getInt("request_state_line_status")];

                ArrayList<DepartureFragmentRowItem> departureItems = savedInstanceState.getParcelableArrayList("row_items");
                if (departureItems != null) {
                    for (DepartureFragmentRowItem item : departureItems) {
                        // rowType 0 is a departure row; any other value is restored as a header,
                        // which also records its position for getItemViewType.
                        if (item.rowType == 0) {
                            adapter.addItem(item);
                        } else {
                            adapter.addHeader(item);
                        }
                    }
                }

                statusResponse = savedInstanceState.getString("status_response");
                adapter.notifyDataSetChanged();
                // Keeps onResume from replacing restored complete rows with a fresh request.
                skipRefresh = departuresState == AppConstants.RequestState.REQUEST_COMPLETE;
            }

            if (line != null) {
                // The spinner takes the line's colour, replacing the accent colour set earlier.
                refreshLayout.setColorSchemeColors(line.colour);
            }
        }

        if ("newyork".equals("tubemap")) {
            /* Setup the status - even on orientation changes */
            statusView = new TextView(getActivity());
            statusView.setPadding(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            statusView.setLayoutParams(params);
            statusView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_on_background_colour));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statusView.setTextAppearance(android.R.style.TextAppearance_Small);
            }

            departureList.addHeaderView(statusView);

            parseStatus(statusResponse);
        }

        if (getActivity() != null) {
            getActivity().setTitle(DataManager.getGraph(activeMap).getStationDisplayName(stationId));
        }

        /* Consumer Flow analytics*/
        SharedPreferences preferences = view.getContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Counts visits per line under the line's name, so a first visit stores 1 and the next
        // stores 2; the name is also kept as LastLineVisited.
        int lineVisited = preferences.getInt(line.name, 0);
        lineVisited++;
        editor.putInt(line.name, lineVisited);
        editor.putString("LastLineVisited", line.name);
        editor.apply();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is emptied before the base class builds on it.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns to the station's status and departures screen
     */
    @Override
    public void selectMapScreen() {
        // Carries the station id, the map number and the cached status JSON back to
        // StatusDeparturesFragment.
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", activeMap);
        args.putString("station-status-response", statusResponse);
        getHomeActivity().showFragment("StatusDeparturesFragment", args);
    }

    public boolean onBackPressed() {
        // Back navigation always becomes a return to the station screen, and true is returned
        // after it.
        selectMapScreen();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // REQUESTING and REQUEST_FAILED are never written, so a restored fragment only gets back a
        // completed or idle state.
        if (departuresState == AppConstants.RequestState.REQUEST_COMPLETE || departuresState == AppConstants.RequestState.IDLE) {
            outState.putInt("request_state_departures", departuresState.ordinal());
        }

        if (statusState == AppConstants.RequestState.REQUEST_COMPLETE || statusState == AppConstants.RequestState.IDLE) {
            outState.putInt("request_state_line_status", statusState.ordinal());
        }

        if (adapter != null) {
            // The adapter's own list is saved with headers and rows mixed together in display
            // order.
            outState.putParcelableArrayList("row_items", adapter.getItems());
        }

        outState.putString("status_response", statusResponse);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment restored with completed rows skips one refresh; later resumes refresh again
        // because the flag is cleared below.
        if (!skipRefresh) {
            this.refreshData();
            Logger.log("MXDEPARTURE", "Refreshing data on resume.");
        }

        skipRefresh = false;

        SharedPreferences preferences = getContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LastAddedFragment", "DepartureResultsFragment");
        editor.apply();

        // Analytics
        analyticsParams = new HashMap<>();
        // The station name is looked up with StationInfoFragment2.activeMap, not this
        // fragment's own activeMap.
        analyticsParams.put("station-name", DataManager.getGraph(StationInfoFragment2.activeMap).getStationDisplayName(stationId));
        analyticsParams.put("line-name", line.name);
        AnalyticsManager.logFlurryEventWithParamsFlag("Departure Board Screen", analyticsParams, true);
        AnalyticsManager.setFragmentScreen(this, "Station - Departure Boards - Information");
    }

    @Override
    public void onPause() {
        // Both requests are cancelled when the screen leaves the foreground, and onResume starts a
        // fresh departures request.
        if (departuresRequest != null) {
            departuresRequest.cancel();
        }

        if (statusRequest != null) {
            statusRequest.cancel();
        }

        AnalyticsManager.endFlurryTimedEvent("Departure Board Screen");

        super.onPause();
    }

    private void refreshData() {
        // Called from onResume and from a swipe refresh.
        requestDepartures();

        if ("newyork".equals("tubemap")) {
            requestStatus();
        }
    }

    private void requestDepartures() {
        try {
            // The state becomes REQUESTING before sending, so onSaveInstanceState will not store
            // it while the request runs.
            departuresState = AppConstants.RequestState.REQUESTING;
            String template = "stationcode:$1;lineid:$2";
            // For station code X and line id 7 the parameters become stationcode:X;lineid:7, which
            // buildUrl turns into the departures URL.
            String parameters = template.replace("$1", graph.findStationById(stationId).code).replace("$2", String.valueOf(line.id));

            String url = BaseUrlHelper.buildUrl("departures", parameters);
            Logger.log("MXREQUESTURL", url);
            departuresRequest.execute(url);
        } catch (Exception e) {
            // Any exception while building or sending is passed to onError, which marks departures
            // failed and stops the spinner.
            onError(departuresRequest, e);
        }
    }

    private void requestStatus() {
        try {
            statusState = AppConstants.RequestState.REQUESTING;
            String stationCode = graph.findStationById(stationId).code;
            // The status request is keyed only by station code; parseStatus later picks this line
            // out of the reply.
            String url = BaseUrlHelper.buildUrl("stationstatus", "stationcode:" + stationCode);
            Logger.log("MXREQUESTURL", url);
            statusRequest.execute(url);
        } catch (Exception e) {
            onError(statusRequest, e);
        }
    }

    @Override
    public void onSuccess(HttpRequest source, String response) {
        // Responses are told apart by comparing the source with the two request fields.
        if (source == departuresRequest) {
            departuresState = AppConstants.RequestState.REQUEST_COMPLETE;
            // parseDepartures installs a new adapter, so rows from any earlier refresh are dropped
            // rather than merged.
            parseDepartures(response);
            if (departureList != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (source == statusRequest) {
            statusState = AppConstants.RequestState.REQUEST_COMPLETE;
            parseStatus(response);
        }

        // The refresh spinner stops on every outcome: here for success, and in onError for
        // failure.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(HttpRequest source, Exception e) {
        e.printStackTrace();
        // An adapter must exist for the failure row to show: with REQUEST_FAILED, getCount reports
        // 1 and getView draws the unavailable text.
        if (adapter == null) {
            adapter = new DepartureAdapter();
            departureList.setAdapter(adapter);
        }

        if (source == departuresRequest) {
            departuresState = AppConstants.RequestState.REQUEST_FAILED;
            if (departureList != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (source == statusRequest) {
            // A status failure leaves the departure list as it was.
            statusState = AppConstants.RequestState.REQUEST_FAILED;
        }

        refreshLayout.setRefreshing(false);
    }

    private void parseDepartures(String json) {
        try {
            adapter = new DepartureAdapter();
            departureList.setAdapter(adapter);

            JSONObject response = new JSONObject(json);

            JSONObject jsonResponse = response.getJSONObject("response");
            String liveTime = null;

            // liveTime is optional; without it, entries that only have a departureTime get an
            // empty time.
            if (jsonResponse.has("liveTime")) {
                liveTime = jsonResponse.getString("liveTime");
            }

            JSONArray responseDepartures = jsonResponse.getJSONArray("departureBoard");

            int len = responseDepartures.length();

            // An empty departureBoard is handled like an error, so the board shows the unavailable
            // row.
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    /* Parse each of the platforms */
                    Platform platform = new Platform();

                    JSONObject jsonPlatform = responseDepartures.getJSONObject(i);

                    // The header text comes from platform, else from departureGroup, else is
                    // empty.
                    if (jsonPlatform.has("platform")) {
                        platform.name = jsonPlatform.getString("platform");
                    } else if (jsonPlatform.has("departureGroup")) {
                        platform.name = jsonPlatform.getString("departureGroup");
                    } else {
                        platform.name = "";
                    }

                    JSONArray jsonDepartures = jsonPlatform.getJSONArray("departures");
                    for (int j = 0; j < jsonDepartures.length(); j++) {
                        Departure item = new Departure();

                        JSONObject itemDetails = jsonDepartures.getJSONObject(j);
                        item.destination = itemDetails.getString("destination");

                        String timeString = "";
                        if (itemDetails.has("eta")) {
                            timeString = itemDetails.getString("eta");
                            // An eta such as 5:30 is cut to the part before the colon, giving 5.
                            if (timeString.contains(":")) {
                                timeString = timeString.substring(0, timeString.indexOf(':'));
                            }
                        } else if (itemDetails.has("departureTime")) {
                            String timeStringRaw = itemDetails.getString("departureTime");
                            if (liveTime != null) {
                                SimpleDateFormat format = new SimpleDateFormat("kk:mm", Locale.UK);
                                Date liveTimeDate = format.parse(liveTime);
                                Date stopTimeDate = format.parse(timeStringRaw);
                                // Both times parse onto the same day with hours 1-24, and the
                                // difference is in whole minutes, cut toward zero: liveTime 12:00
                                // and departure 12:07 give 7.
                                int diff = (int) (((stopTimeDate.getTime() - liveTimeDate.getTime()) / 1000) / 60); // Convert ms - s - m
                                // A departure after midnight with a live time before it falls on the next day.
                                if (diff < -12 * 60) {
                                    // For liveTime 23:50 and departure 01:05 the raw difference is
                                    // 65 - 1430 = -1365, which is below -720, so 1440 is added to
                                    // give 75.
                                    diff += 24 * 60;
                                }
                                timeString += diff;
                            }
                        }
                        // An entry with neither eta nor departureTime, or with departureTime but
                        // no liveTime, keeps an empty string here; Integer.parseInt in addPlatform
                        // then throws, the catch below receives the exception and the whole board
                        // is marked failed.
                        item.scheduledTime = timeString;

                        platform.departures.add(item);
                    }

                    // Each platform becomes rows as soon as it is parsed, so platforms appear in
                    // feed order.
                    addPlatform(platform);
                }
            } else {
                onError(departuresRequest, new Exception());
            }
        } catch (Exception e) {
            onError(departuresRequest, e);
        }
    }

    /**
     * Walks response.now.station.lines for entries whose id matches this line's id, ignoring case,
     * and shows the detail with semicolons removed; a null or malformed body marks the status
     * request failed.
     */
    private void parseStatus(String json) {
        if (json != null) {
            try {
                JSONObject response = new JSONObject(json);
                JSONObject responseBody = response.getJSONObject("response");
                JSONObject now = responseBody.getJSONObject("now");
                JSONObject lineStatuses = now.getJSONObject("station");
                JSONArray lineArray = lineStatuses.getJSONArray("lines");
                for (int i = 0; i < lineArray.length(); i++) {
                    JSONObject status = lineArray.getJSONObject(i);
                    String statusLine = status.getString("id");
                    if (statusLine.equalsIgnoreCase(String.valueOf(line.id))) {
                        // Correct line
                        if (statusView != null) {
                            statusView.setText(status.getString("detail").replace(";", ""));
                        }
                    }
                }
            } catch (Exception e) {
                onError(statusRequest, e);
            }
        } else {
            onError(statusRequest, new Exception());
        }
    }

    private void addPlatform(Platform platform) {
        // A name like "Northbound - Platform 1" splits into the header label Northbound and the
        // platform "Platform 1"; a name without the separator gets an empty platform.
        String[] nameStrings = platform.name.split(" - ");
        addHeader(nameStrings[0], nameStrings.length > 1 ? nameStrings[1] : "", "", "");

        ArrayList<String> destinations = new ArrayList<>();
        ArrayList<ArrayList<Integer>> times = new ArrayList<>();

        // destinations and times are parallel lists: index i of times holds every minute value for
        // destination i, and destinations keep first-seen order.
        for (Departure d : platform.departures) {

            String destination = d.destination;
            if (destinations.contains(destination)) {
                ArrayList<Integer> existing = times.get(destinations.indexOf(destination));
                // Departures A 2, B 5, A 9, A 14 give destinations [A, B] and times [[2, 9, 14],
                // [5]].
                existing.add(Integer.parseInt(d.scheduledTime));
            } else {
                destinations.add(destination);

                ArrayList<Integer> newTimes = new ArrayList<>();
                newTimes.add(Integer.parseInt(d.scheduledTime));
                times.add(newTimes);
            }
        }

        for (int i = 0; i < destinations.size(); i++) {
            String destination = destinations.get(i);
            ArrayList<Integer> departures = times.get(i);

            // In that example, A gets the first-time text for 2 and later text for 9 and 14, while
            // B gets the text for 5 and an empty later text.
            String timeStringFirst = formatDueTime(departures);
            String timeStringLater = formatLaterTimes(departures);

            addItem(destination, timeStringFirst, timeStringLater);
        }
    }

    /**
     * Uses the first minute value in feed order, not the smallest: 0 gives the due string, and 7
     * gives 7 followed by the mins string.
     */
    private String formatDueTime(ArrayList<Integer> departures) {
        String timeStringFirst;
        if (departures.get(0) == 0) {
            // Due
            timeStringFirst = getString(R.string.due);
        } else {
            timeStringFirst = String.format("%s %s", departures.get(0).toString(), getString(R.string.mins));
        }

        return timeStringFirst;
    }

    /**
     * Lists every value after the first behind the and_in string, with a comma after each but the
     * last, so [2, 9, 14] gives the and_in text then " 9, 14"; a single value gives an empty
     * string.
     */
    private String formatLaterTimes(ArrayList<Integer> departures) {
        String timeStringLater = "";

        if (departures.size() > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.and_in));
            for (int j = 1; j < departures.size(); j++) {

                if (j < departures.size() - 1) {
                    builder.append(String.format(" %s,", departures.get(j).toString()));
                } else {
                    builder.append(String.format(" %s", departures.get(j).toString()));
                }
            }
            timeStringLater = builder.toString();
        }

        return timeStringLater;
    }

    @Override
    public void onRefresh() {
        this.refreshData();
    }

    /**
     * Holds headers and departure rows in one list, with header indices kept in headerPositions;
     * both are only appended to, so a refresh replaces the whole adapter.
     */
    private class DepartureAdapter extends BaseAdapter {

        private ArrayList<DepartureFragmentRowItem> items = new ArrayList<>();
        private TreeSet<Integer> headerPositions = new TreeSet<>();

        private LayoutInflater inflater;

        public DepartureAdapter() {
            inflater = (LayoutInflater) SubwayApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(DepartureFragmentRowItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void addHeader(DepartureFragmentRowItem item) {
            items.add(item);
            // The index just appended is the header's position in items, which getItemViewType
            // later looks up.
            headerPositions.add(items.size() - 1);
            notifyDataSetChanged();
        }

        public ArrayList<DepartureFragmentRowItem> getItems() {
            return items;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types match the two layouts that getView inflates.
            return 2;
        }

        /* 1 for platform headers, 0 for departure rows */
        @Override
        public int getItemViewType(int position) {
            return headerPositions.contains(position) ? 1 : 0;
        }

        @Override
        public int getCount() {
            // Once departures have failed, the list shows exactly one row, whatever items holds.
            if (departuresState == AppConstants.RequestState.REQUEST_FAILED) {
                return 1;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public DepartureFragmentRowItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // In the failed state the position is ignored and a null item is bound, which bindRow
            // shows as the unavailable message.
            if (departuresState == AppConstants.RequestState.REQUEST_FAILED) {
                view = inflater.inflate(R.layout.departures_content_row, parent, false);
                bindRow(view, null);
            } else {
                DepartureFragmentRowItem item = items.get(position);
                switch (getItemViewType(position)) {
                    case 0:
                        view = inflater.inflate(R.layout.departures_content_row, parent, false);
                        bindRow(view, item);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.departures_header_row, parent, false);
                        bindHeader(view, item);
                        break;
                }
            }

            return view;
        }
    }

    private void bindRow(View view, DepartureFragmentRowItem item) {
        TextView destination = (TextView) view.findViewById(R.id.departureRowDestination);

        TextView shortTime = (TextView) view.findViewById(R.id.departureRowShortTime);
        TextView longTime = (TextView) view.findViewById(R.id.departureRowLongTime);

        if (item == null) {
            destination.setText(getString(R.string.departures_unavailable));
            shortTime.setText("");
            longTime.setText("");
        } else {
            destination.setText(item.destination);

            // Only a row whose text equals the due string, ignoring case, gets the highlight
            // colour.
            if (item.shortTime.equalsIgnoreCase(getString(R.string.due))) {
                shortTime.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_station_start));
            }
            shortTime.setText(item.shortTime);

            longTime.setText(item.longTime);
        }
    }

    private void bindHeader(View view, DepartureFragmentRowItem item) {
        // Headers take the line's colour as their background.
        view.setBackgroundColor(line.colour);

        TextView platformLabel = (TextView) view.findViewById(R.id.departureHeaderDestination);

        TextView platformName = (TextView) view.findViewById(R.id.departureHeaderPlatform);
        platformName.setText(item.platform.toUpperCase(Locale.getDefault()));

        // Alter textview to show user text locale but standard string
        switch (item.destination) {
            case "Northbound":
                platformLabel.setText(getString(R.string.northbound).toUpperCase());
                break;
            case "Eastbound":
                platformLabel.setText(getString(R.string.eastbound).toUpperCase());
                break;
            case "Southbound":
                platformLabel.setText(getString(R.string.southbound).toUpperCase());
                break;
            case "Westbound":
                platformLabel.setText(getString(R.string.westbound).toUpperCase());
                break;
            // Any other direction is shown as received, upper-cased with the device locale.
            default:
                platformLabel.setText(item.destination.toUpperCase(Locale.getDefault()));
                break;
        }
    }

    private void addHeader(String direction, String platform, String shortTime, String longTime) {
        // Header rows carry the direction in destination and the platform name, and rowType 1 lets
        // the restore in onCreateView add them back as headers.
        adapter.addHeader(new DepartureFragmentRowItem(direction, platform, shortTime, longTime, 1));
    }

    private void addItem(String headSign, String shortTime, String longTime) {
        // Departure rows carry an empty platform and rowType 0.
        adapter.addItem(new DepartureFragmentRowItem(headSign, "", shortTime, longTime, 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both requests are cancelled and released along with the fragment.
        if (departuresRequest != null) {
            departuresRequest.cancel();
            departuresRequest = null;
        }

        if (statusRequest != null) {
            statusRequest.cancel();
            statusRequest = null;
        }

        // With the states set to null, the adapter's checks no longer match REQUEST_FAILED.
        departuresState = null;
        statusState = null;

        line = null;

        departureList = null;
    }

    @Override
    protected String getIndexName() {
        return "Departure Board Screen";
    }

    @Override
    protected String getScreenPath() {
        return "DepartureResultsFragment";
    }
}
