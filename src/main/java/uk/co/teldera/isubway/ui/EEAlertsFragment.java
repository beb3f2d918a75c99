/*
 * Lists a station's facility alerts, taken from a status JSON string passed in the fragment
 * arguments. onCreate reads that string and the station id, and onCreateView parses the string
 * with parseAlerts into LocationEntry objects and shows them through AlertsAdapter. An
 * empty-message view stands in when nothing is listed, and back navigation returns to
 * StationInfoHoldFragment.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.adapter.AlertsAdapter;
import uk.co.teldera.isubway.model.LocationEntry;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.newyorksub.R;

public class EEAlertsFragment extends BaseFragment {

    /**
     * Defaults to 0 when the arguments carry no station id.
     */
    private int stationId;
    private String statusResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().refreshToolbar();

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Both values are read before super.onCreate so they are ready when onCreateView runs.
            statusResponse = arguments.getString("station-status-response");
            stationId = arguments.getInt("station-id");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ee_alerts_layout, container, false);

        // Top padding equals the toolbar's height so the list starts below it.
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), view.getPaddingEnd(), view.getPaddingBottom());

        // The title uses the map number held in StationInfoFragment2.activeMap.
        if (getActivity() != null) {
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment2.activeMap).getStationDisplayName(stationId));
        }

        ListView alertsList = (ListView) view.findViewById(R.id.ee_list);
        TextView emptyMessage = (TextView) view.findViewById(R.id.ee_list_empty);
        // The empty message shows while the list has no adapter or an empty one, which covers both
        // a missing status string and a parse that found nothing.
        alertsList.setEmptyView(emptyMessage);

        if (statusResponse != null) {
            ArrayList<LocationEntry> alerts = parseAlerts(statusResponse);
            AlertsAdapter adapter = new AlertsAdapter(getActivity(), R.layout.ee_alerts_item_layout, alerts);
            alertsList.setAdapter(adapter);
            alertsList.invalidate();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics
        AnalyticsManager.logFlurryEventWithFlag("EE Alerts Screen", true);
        AnalyticsManager.setFragmentScreen(this, "Station - E & E Alerts");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Walks msptl_response.server_response.facilities_status.facilities_array; optJSONObject
     * returns null for a missing level, the next call on it throws, and the catch returns the
     * entries built so far, possibly none.
     */
    private ArrayList<LocationEntry> parseAlerts(String json) {
        ArrayList<LocationEntry> entries = new ArrayList<>();
        try {
            JSONObject mspData = new JSONObject(json);
            JSONObject msptlResponse = mspData.optJSONObject("msptl_response");
            JSONObject serverResponse = msptlResponse.optJSONObject("server_response");
            JSONObject stationStatuses = serverResponse.optJSONObject("facilities_status");

            // A status without facilities_array yields an empty list.
            if (stationStatuses.has("facilities_array")) {

                JSONArray statusArray = stationStatuses.optJSONArray("facilities_array");

                int statusLength = statusArray.length();
                for (int i = 0; i < statusLength; i++) {
                    JSONObject status = statusArray.getJSONObject(i);
                    LocationEntry entry = new LocationEntry();
                    // Each JSON key goes into a fixed LocationEntry field: type as label,
                    // date_commencing as id, estimated_date_finishing as name, reason as subtitle,
                    // affecting as location, planned as enabled and affects_lines as tag; missing
                    // keys give empty strings and false.
                    entry.setLabel(status.optString("type"));
                    entry.setId(status.optString("date_commencing"));
                    entry.setName(status.optString("estimated_date_finishing"));
                    entry.setSubtitle(status.optString("reason"));
                    entry.setLocation(status.optString("affecting"));
                    entry.setEnabled(status.optBoolean("planned"));
                    entry.setTag(status.optString("affects_lines"));
                    entries.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * Returns to the station info screen
     */
    @Override
    public void selectMapScreen() {
        // Navigates without passing any arguments.
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    public boolean onBackPressed() {
        // Back always leads to the station info screen, and true is returned after it.
        selectMapScreen();
        return true;
    }

    @Override
    protected String getIndexName() {
        return "EEAlertsFragment";
    }

    @Override
    protected String getScreenPath() {
        return "EEAlertsFragment";
    }
}
