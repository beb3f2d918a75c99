/*
 * Shows a station's train time board for one line, fetched from a server and redrawn after each
 * reply. The arguments give the station and line, and onResume or a pull-to-refresh starts the
 * request. onSuccess parses the JSON into entries, groups them by direction with the soonest train
 * first in each group, and stores them. updateBoard then loads the arrivals-then-departures list
 * into the adapter. The adapter draws one row per entry and shows a direction header on the first
 * row of each direction, which only works while the adapter's contents match combinedEntries in
 * the same order.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

public class TrainTimeBoardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, HttpRequest.ResponseListener {

    /**
     * Each reply replaces one of these lists in full, already grouped and sorted, and the adapter
     * reads both through combinedEntries.
     */
    private ArrayList<TrainTimeEntry> departures = new ArrayList<>();
    private ArrayList<TrainTimeEntry> arrivals = new ArrayList<>();
    private TextView emptyView;
    private TrainTimeAdapter adapter;
    /**
     * Both stay at their defaults (0 and null) when the fragment has no arguments, and a null
     * lineId is then written into the request as the text "null".
     */
    private int stationId;
    private String lineId;
    private boolean autoRefresh = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            stationId = bundle.getInt("station-id");
            lineId = bundle.getString("line-id");
        }

        // Requests the bottom navigation bar from the host activity for this screen.
        getHomeActivity().showNavigationBar();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.arrivial_boards_layout, container, false);
        // Top padding is set to the toolbar's current height so the list starts below the toolbar.
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        if (getActivity() != null) {
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationName(stationId));
        }

        ListView listView = rootView.findViewById(R.id.arrival_list);
        emptyView = rootView.findViewById(R.id.arrival_board_empty);
        // The list shows this wait text while it is empty, and updateBoard replaces it with the
        // no-results text once a reply or error leaves no entries.
        emptyView.setText(R.string.please_wait);
        listView.setEmptyView(emptyView);

        adapter = new TrainTimeAdapter();
        listView.setAdapter(adapter);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning to the screen reloads the board.
        refreshIfNeeded();
        AnalyticsManager.logFlurryEventWithFlag("Train Times Screen", true);
    }

    class TrainTimeEntry {
        public String timezone;
        String debugInfo;
        public String mode;
        String arrivingFrom;
        String departingTo;
        String requestTime;
        public String serviceDirection = "";
        String service;
        String expectedTime;
        String scheduledTime;
        String statusMessage;

        /**
         * Matching ignores case, and any other text, including the empty default, falls through to
         * westbound, so entries with an unknown direction are shown and sorted as westbound.
         */
        FBoardDirection getDirection() {
            if (this.serviceDirection.equalsIgnoreCase("inbound")) {
                return FBoardDirection.FBoardServiceInbound;
            } else if (this.serviceDirection.equalsIgnoreCase("outbound")) {
                return FBoardDirection.FBoardServiceOutbound;
            } else if (this.serviceDirection.equalsIgnoreCase("northbound")) {
                return FBoardDirection.FBoardServiceNorthbound;
            } else if (this.serviceDirection.equalsIgnoreCase("southbound")) {
                return FBoardDirection.FBoardServiceSouthbound;
            } else if (this.serviceDirection.equalsIgnoreCase("eastbound")) {
                return FBoardDirection.FBoardServiceEastbound;
            } else  {
                return FBoardDirection.FBoardServiceWestbound;
            }
        }

        int getDirectionLabel() {
            switch (getDirection()) {
                case FBoardServiceInbound:
                    return R.string.inbound;
                case FBoardServiceOutbound:
                    return R.string.outbound;
                case FBoardServiceNorthbound:
                    return R.string.northbound;
                case FBoardServiceSouthbound:
                    return R.string.southbound;
                case FBoardServiceEastbound:
                    return R.string.eastbound;
                case FBoardServiceWestbound:
                    return R.string.westbound;
                default:
                    return R.string.inbound;
            }
        }

        /**
         * Times are read as "H:MM" clock strings and turned into minutes since midnight. For
         * example, a request time of "14:05" and a train time of "14:20" give 860 - 845 = 15. A
         * null or colon-less time leaves the target at 0, and any negative result, such as "23:55"
         * to "00:05", is clamped to 0. A non-numeric part makes Integer.valueOf throw
         * NumberFormatException.
         */
        int minutesUntil(String time) {
            String[] parts = this.requestTime.split(":");

            int minutesFrom = 0;
            int minutesFor = 0;

            if (parts.length > 1) {
                minutesFrom = 60 * Integer.valueOf(parts[0]) + Integer.valueOf(parts[1]);

                if ((time != null) && (parts = time.split(":")).length > 1) {
                    minutesFor = 60 * Integer.valueOf(parts[0]) + Integer.valueOf(parts[1]);
                }
            }

            int minutesTo = minutesFor - minutesFrom;

            if (minutesTo < 0) {
                return 0;
            } else {
                return minutesTo;
            }
        }

        /**
         * Because minutesUntil never returns below zero, a train that is past, unparseable or at
         * the request minute shows as "due", and any other train shows as a count of minutes.
         */
        String formatDueTime(String time) {
            int minutes = this.minutesUntil(time);

            if (minutes == 0) {
                return getString(R.string.due);
            } else if (minutes > 0) {
                return minutes + " " + getString(R.string.mins);
            } else {
                return time;
            }
        }

        /**
         * Reports "expected" whenever a live time was parsed, which matches the time getView
         * displays, because it also prefers expectedTime.
         */
        int getStatusLabel() {
            if (this.expectedTime != null) {
                return R.string.expected;
            } else {
                return R.string.scheduled;
            }
        }
    }

    public enum FBoardDirection {
        FBoardServiceInbound,
        FBoardServiceOutbound,
        FBoardServiceNorthbound,
        FBoardServiceSouthbound,
        FBoardServiceEastbound,
        FBoardServiceWestbound
    }

    /**
     * Single entry point for both resume and pull-to-refresh, gated by the autoRefresh flag.
     */
    private void refreshIfNeeded() {
        if (this.autoRefresh) {
            fetchTimes();
        }
    }

    private void fetchTimes() {
        // The URL tag set here is what onSuccess compares to decide which list the reply fills.
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setUrl("arrivals");
        httpRequest.execute(BaseUrlHelper.buildUrl("arrivals", "stationcode:"
                + DataManager.getGraph(StationInfoFragment.activeMap).getStationCode(this.stationId) + ";lineid:" + this.lineId));
    }

    /**
     * The adapter and the emptyView check run on separate conditions, so the empty text changes
     * even when the adapter is not yet created. However, emptyView itself must already exist.
     */
    private void updateBoard() {
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.addAll(this.combinedEntries());
            this.adapter.notifyDataSetChanged();
        }
        if (this.combinedEntries().size() == 0) {
            this.emptyView.setText(R.string.search_no_results);
        }
    }

    /**
     * A fresh list on each call, with arrivals first, then departures, so positions here line up
     * with adapter positions only because updateBoard loads exactly this list.
     */
    private ArrayList<TrainTimeEntry> combinedEntries() {
        ArrayList<TrainTimeEntry> combinedList = new ArrayList<TrainTimeEntry>(this.arrivals);
        combinedList.addAll(this.departures);
        return combinedList;
    }

    private class TrainTimeAdapter extends ArrayAdapter<TrainTimeEntry> {

        /**
         * A field initializer runs after the ArrayAdapter constructor, so getContext already
         * returns the activity passed to super.
         */
        private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TrainTimeAdapter() {
            super(getActivity(), R.layout.train_time_item_layout);
        }

        /**
         * Finds the first entry in the combined list whose direction text equals the given one
         * exactly, with case counted, and reports whether that entry is the row at this index. The
         * scan rebuilds the combined list for every row drawn.
         */
        private boolean isFirstInDirection(String direction, int index) {
            ArrayList<TrainTimeEntry> allEntries = TrainTimeBoardFragment.this.combinedEntries();
            boolean first = false;

            for (int i = 0 ; i < allEntries.size() ; i++) {
                TrainTimeEntry entry = allEntries.get(i);
                if (entry.serviceDirection.equals(direction)) {
                    first = (index == i);
                    break;
                }
            }

            return first;
        }

        @NonNull
      @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            // Reuses a recycled row only when it carries a ViewHolder tag, and otherwise inflates
            // a new row and caches its child views in the tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.train_time_item_layout, null);
                holder = new ViewHolder();
                holder.stopView = convertView.findViewById(R.id.train_time_line_stop);
                holder.statusView = convertView.findViewById(R.id.train_time_status);
                holder.timeView = convertView.findViewById(R.id.train_time_time);
                holder.headerLayout = convertView.findViewById(R.id.train_time_header_layout);
                holder.directionView = convertView.findViewById(R.id.train_time_direction);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TrainTimeEntry entry = getItem(position);
            
            if (entry != null) {
                holder.stopView.setText(entry.departingTo);
                holder.statusView.setText(entry.getStatusLabel());

                if (entry.expectedTime != null) {
                    holder.timeView.setText(entry.formatDueTime(entry.expectedTime));
                } else {
                    holder.timeView.setText(entry.formatDueTime(entry.scheduledTime));
                }

                // The header is set visible or gone on every bind, so a recycled row does not keep
                // a header from the entry it showed before.
                if (isFirstInDirection(entry.serviceDirection, position)) {
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.directionView.setText(entry.getDirectionLabel());
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView stopView;
            TextView statusView;
            TextView timeView;
            LinearLayout headerLayout;
            TextView directionView;
        }
    }

    @Override
    public void onSuccess(HttpRequest request, String response) {
        // A null body or a fragment no longer attached to an activity is ignored, which avoids
        // resource lookups without a context.
        if ((response != null) && (getActivity() != null)) {

            if (request.getUrl().equals("arrivals")) {
                this.arrivals.clear();
                // The list is cleared before refilling, so each reply replaces the previous
                // results rather than adding to them.
                this.arrivals.addAll(this.sortByDirection(this.parseResponse(response)));
            } else if (request.getUrl().equals("departures")) {
                this.departures.clear();
                this.departures.addAll(this.sortByDirection(this.parseResponse(response)));
            }

            updateBoard();
        }
    }

    // Groups the entries by direction, each group ordered by minutes until the train.
    private ArrayList<TrainTimeEntry> sortByDirection(ArrayList<TrainTimeEntry> allEntries) {
        ArrayList<TrainTimeEntry> filteredEntries = new ArrayList<>();

        // Groups follow the enum's declaration order: inbound, outbound, north, south, east, then
        // west. Each entry is tested against every direction.
        for (FBoardDirection direction : FBoardDirection.values()) {
            ArrayList<TrainTimeEntry> entries = new ArrayList<>();

            for (TrainTimeEntry entry : allEntries) {
                if (entry.getDirection() == direction) {
                    entries.add(entry);
                }
            }

            // Collections.sort is stable, so trains with the same minutes-until keep the order
            // they had in the response.
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object entry1, Object entry2) {
                    return compareEntries((TrainTimeEntry) entry1, (TrainTimeEntry) entry2);
                }
                public int compareEntries(TrainTimeEntry entry1, TrainTimeEntry entry2) {
                    // The same expected-then-scheduled choice as getView, so the sort order
                    // matches the times shown.
                    String time1 = (entry1.expectedTime != null) ? entry1.expectedTime : entry1.scheduledTime;
                    String time2 = (entry2.expectedTime != null) ? entry2.expectedTime : entry2.scheduledTime;

                    return entry1.minutesUntil(time1) - entry2.minutesUntil(time2);
                }
            });

            filteredEntries.addAll(entries);
        }

        return filteredEntries;
    }

    @Override
    public void onError(HttpRequest request, Exception exception) {
        // A failed request redraws from whatever lists are already held, which also shows the
        // no-results text if they are empty.
        updateBoard();
    }

    @Override
    public void onRefresh() {
        refreshIfNeeded();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears any items already in the menu, so this screen adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns an empty list on any parse failure, and the exception is only logged as "no train
     * times found".
     */
    private ArrayList<TrainTimeEntry> parseResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            // getJSONObject throws when a key is missing, so a response without this nesting goes
            // straight to the catch block.
            JSONObject fboardResult = jsonObject.getJSONObject("msptl_response")
                    .getJSONObject("server_response").getJSONObject("fboard_result");

            if (fboardResult != null) {

                // optString returns an empty string for a missing key, so the server response time
                // is used only when the board's own request time is absent or empty.
                String requestTime = fboardResult.optString("fboard_request_time");
                if ((requestTime == null) || (requestTime.length() == 0)) {
                    requestTime = fboardResult.optString("server_response_time");
                }

                JSONArray events = fboardResult.getJSONArray("fboard_events");
                ArrayList<TrainTimeEntry> trainTimes = new ArrayList<TrainTimeEntry>();

                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);

                    TrainTimeEntry entry = new TrainTimeEntry();

                    entry.requestTime = requestTime;
                    entry.statusMessage = event.optString("status_message");
                    entry.timezone = event.optString("timezone");
                    entry.mode = event.optString("mode");
                    entry.arrivingFrom = event.optString("arriving_from");
                    entry.departingTo = event.optString("departing_to");
                    entry.service = event.optString("service");

                    String service = event.optString("service");
                    // The direction is the text after the last colon of the service value, so
                    // "X:northbound" gives "northbound", and a value with no colon is used whole.
                    if (service.length() > 0) {
                        String [] serviceComponents = service.split(":");
                        entry.serviceDirection = serviceComponents[serviceComponents.length - 1];
                    }

                    entry.debugInfo = event.optString("debug_str");

                    String eta = event.optString("eta");
                    String etd = event.optString("etd");
                    String expectedTime = null;

                    String sta = event.optString("sta");
                    String std = event.optString("std");
                    String scheduledTime = null;

                    // Expected time prefers the arrival estimate over the departure estimate, and
                    // scheduled time prefers the scheduled arrival over the scheduled departure.
                    // Empty strings become null, which later drives the status label and the time
                    // shown.
                    if (eta.length() > 0) {
                        expectedTime = eta;
                    } else if (etd.length() > 0) {
                        expectedTime = etd;
                    }

                    if (sta.length() > 0) {
                        scheduledTime = sta;
                    } else if (std.length() > 0) {
                        scheduledTime = std;
                    }

                    entry.expectedTime = expectedTime;
                    entry.scheduledTime = scheduledTime;

                    trainTimes.add(entry);
                }

                return trainTimes;
            }

        } catch (Exception e) {
            Logger.log("TrainTimeBoardFragment", "no train times found");
        }

        return new ArrayList<TrainTimeEntry>();
    }

    @Override
    public void selectMapScreen() {
        // Only the station id is passed on, not the line id.
        Bundle args = new Bundle();
        args.putInt("station-id", this.stationId);
        getHomeActivity().showFragment("TrainTimeLineFragment", args);
    }

    @Override
    public boolean isIndexable() {
        // Calling this opens the line screen as a side effect, and it always reports true.
        selectMapScreen();
        return true;
    }

    @Override
    protected String getIndexName() {
        return "TrainTimeBoardFragment";
    }

    @Override
    protected String getScreenPath() {
        return "TrainTimeBoardFragment";
    }
}
