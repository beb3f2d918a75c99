/*
 * Shows the lines that serve one station as a list. Tapping a line opens the departure results
 * screen, passing the station, the chosen line, any status response and the map index in a bundle.
 * The station comes from the arguments (or from saved state in onCreate), the route graph supplies
 * the line ids, and an adapter draws them with any per-line statuses parsed from a station-status
 * JSON body. A status response passed in the arguments is parsed at once; otherwise requestStatus
 * is tried, and onSuccess and onError then update the status texts and the adapter. The status
 * flag compares two different literals, so it is false: the status panel is hidden and
 * requestStatus returns before any network request.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.adapter.DepartureSelectorAdapter;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class DepartureSelectorFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, HttpRequest.ResponseListener {

    /**
     * Compares two fixed literals that differ, so this is false, and every branch gated on it
     * takes the non-status path.
     */
    private static final boolean IS_TUBE_MAP = "newyork".equals("tubemap");

    /**
     * Read from "station-id" in the arguments, defaulting to -1 when absent, or from "station_id"
     * in saved state.
     */
    private int stationId;
    private DepartureSelectorAdapter lineAdapter;

    /**
     * Line ids at the station from the graph; they are read again after each successful status
     * response and handed to the adapter.
     */
    private short[] lineCodes;
    private LinearLayout statusInfoLayout;

    private String statusText;
    private String statusDetail;
    /**
     * Per-line statuses from the parsed response's "lines" array; null until a response is parsed,
     * and the adapter is built with whatever this holds when the view is created.
     */
    private JSONArray lines;

    private HttpRequest statusRequest;
    /**
     * Raw JSON body, kept so it can be forwarded to the results screen and parsed again; null
     * means no status is known yet.
     */
    private String statusResponse;

    private RouteGraph graph;
    private int activeMap;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The graph is picked by the static map index on StationInfoFragment, not by the
        // "active-map" argument read later, which the title uses instead.
        graph = DataManager.getGraph(StationInfoFragment.activeMap);
        setHasOptionsMenu(true);
        if (null != savedInstanceState) {
            stationId = savedInstanceState.getInt("station_id");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.departure_selector_layout, container, false);
        // Top padding equals the toolbar height so the list starts below a toolbar that overlays
        // the content.
        view.setPadding(view.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), view.getPaddingEnd(),
                view.getPaddingBottom());

        Bundle arguments = getArguments();
        if (arguments != null) {
            stationId = arguments.getInt("station-id", -1);
            activeMap = arguments.getInt("active-map");
            statusResponse = arguments.getString("station-status-response");
            // A response handed over by the previous screen saves a second request; parsing fills
            // statusText, statusDetail and lines.
            if (null != statusResponse) {
                parseStatusResponse();
            } else {
                requestStatus();
            }

        }
        if (getActivity() != null) {
            getActivity().setTitle(DataManager.getGraph(activeMap).getStationDisplayName(stationId));
        }
        // The false flag is passed straight through; its meaning lies in RouteGraph.
        lineCodes = this.graph.getLineIdsAtStation(stationId, false);
        statusInfoLayout = (LinearLayout) view.findViewById(R.id.status_info);

        ListView lineListView = (ListView) view.findViewById(R.id.line_status_list_view);
        lineAdapter = new DepartureSelectorAdapter(getActivity(), lineCodes, lines);
        lineListView.setAdapter(lineAdapter);
        lineListView.setOnItemClickListener(this::onLineSelected);

        // With the flag false the whole status panel is hidden; otherwise the details start
        // collapsed and a tap on the panel toggles them.
        if (!IS_TUBE_MAP) {
            statusInfoLayout.setVisibility(View.GONE);
        } else {
            statusInfoLayout.findViewById(R.id.station_status_detail_view)
                    .setVisibility(View.GONE);
            statusInfoLayout.setOnClickListener(this::toggleStatusDetail);
            if (statusText != null && statusDetail != null) {
                ((TextView) statusInfoLayout.findViewById(R.id.station_status_info))
                        .setText(statusText);
                ((TextView) statusInfoLayout.findViewById(R.id.station_status_details))
                    .setText(statusDetail);
            }
        }
        // Tried again whenever no response was supplied; with the flag false this returns at once.
        if (statusResponse == null) {
            requestStatus();
        }

        return view;
    }

    /**
     * Bundles the tapped line with the station, map index and raw status response so the results
     * screen can reuse the status without requesting it.
     */
    private void onLineSelected(final AdapterView parent, final View view, final int position,
                                final long id) {

        Bundle bundle = new Bundle();
        bundle.putInt("station-id", stationId);
        bundle.putParcelable("extra-line", lineAdapter.getLine(position));
        bundle.putString("extra-status_response", statusResponse);
        bundle.putInt("active-map", activeMap);
        getHomeActivity().showFragment("DepartureResultsFragment",bundle);
    }

    /**
     * Flips the detail view between GONE and VISIBLE; the arrow points up while the details show
     * and down while they are hidden.
     */
    private void toggleStatusDetail(View view) {
        int showVisibility = statusInfoLayout.findViewById(R.id.station_status_detail_view)
                .getVisibility();
        int newVisibility;

        ImageView arrowIcon = (ImageView) statusInfoLayout.findViewById(R.id.departure_status_arrow);

        if (showVisibility == View.GONE) {
            newVisibility = View.VISIBLE;
            arrowIcon.setImageResource(R.drawable.arrow_up);
        } else {
            newVisibility = View.GONE;
            arrowIcon.setImageResource(R.drawable.arrow_down);
        }

        statusInfoLayout.findViewById(R.id.station_status_detail_view).setVisibility(newVisibility);

    }

    @Override
    public void selectMapScreen() {
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    /**
     * Navigates to the hold screen as a side effect before reporting true.
     */
    @Override
    public boolean isIndexable() {
        selectMapScreen();
        return true;
    }

    @Override
    protected String getIndexName() {
        return "Departure Selector Fragment";
    }

    @Override
    protected String getScreenPath() {
        return "StatusDeparturesFragment";
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight status request so its callbacks don't reach views of a destroyed
        // fragment.
        if (null != statusRequest) {
            statusRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The params are rebuilt on each resume so the event carries the current station's display
        // name.
        analyticsParams = new HashMap<>();
        analyticsParams.put("station-name", graph.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParamsFlag("Departure Selector Fragment", analyticsParams, true);
        AnalyticsManager.setFragmentScreen(this,"Station - Departure Boards - Selection");

    }

    /**
     * Expects the path response.now.station, with string fields status and detail and an array
     * lines. On bad JSON or a missing key the exception is printed; fields read before the failing
     * key take new values and the rest keep their old ones.
     */
    private void parseStatusResponse() {
        try {
            JSONObject response = new JSONObject(statusResponse)
                    .getJSONObject("response")
                    .getJSONObject("now")
                    .getJSONObject("station");
            statusText = response.getString("status");
            statusDetail = response.getString("detail");
            lines = response.getJSONArray("lines");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the flag is set and a network is available. It shows the updating text in
     * both status views, marks the adapter as requesting, redraws the list, then fires the
     * request; any setup exception goes to onError with a null request.
     */
    private void requestStatus() {
        if (!IS_TUBE_MAP) {
            return;
        }

        // One HttpRequest per fragment is reused on refresh, so onDestroy has a single handle to
        // cancel.
        if (statusRequest == null) {
            statusRequest = new HttpRequest(this);
        }
        if (getContext() != null && Utils.isNetworkAvailable(getContext())) {
            try {
                String url = BaseUrlHelper.buildUrl("stationstatus",
                        "stationcode:" + this.graph.findStationById(stationId).code);

                ((TextView) statusInfoLayout.findViewById(R.id.station_status_info))
                        .setText(getStatusText(HttpRequest.RequestState.REQUESTING));
                ((TextView) statusInfoLayout.findViewById(R.id.station_status_details))
                        .setText(getStatusText(HttpRequest.RequestState.REQUESTING));
                lineAdapter.setRequestState(HttpRequest.RequestState.REQUESTING);
                refreshAdapter();
                statusRequest.execute(url);
            } catch (Exception e) {
                e.printStackTrace();
                onError(null, e);
            }
        }
    }

    /**
     * Any state other than requesting or failed maps to empty text.
     */
    private String getStatusText(HttpRequest.RequestState requestState) {
        switch (requestState) {
            case REQUESTING:
                return SubwayApplication.getAppContext().getString(R.string.request_updating);
            case REQUEST_FAIL:
                return SubwayApplication.getAppContext().getString(R.string.unavailable);
            default:
                return "";
        }
    }

    @Override
    public void onSuccess(HttpRequest request, String responseBody) {
        // The body is stored before parsing so a later line tap forwards it.
        statusResponse = responseBody;
        parseStatusResponse();
        ((TextView) statusInfoLayout.findViewById(R.id.station_status_info))
                .setText(statusText);
        ((TextView) statusInfoLayout.findViewById(R.id.station_status_details))
                .setText(statusDetail);
        lineAdapter.setRequestState(HttpRequest.RequestState.REQUEST_SUCCESS);
        lineAdapter.setStatuses(lines);
        // Line ids are reloaded and passed along with the new statuses before the list redraws.
        this.lineCodes = this.graph.getLineIdsAtStation(stationId, false);
        lineAdapter.setLineIndexes(this.lineCodes);
        refreshAdapter();

    }

    @Override
    public void onError(HttpRequest request, Exception ex) {
        // the layout may not exist when this is called
        if (null != statusInfoLayout) {
            ((TextView) statusInfoLayout.findViewById(R.id.station_status_info))
                    .setText(getStatusText(HttpRequest.RequestState.REQUEST_FAIL));
            ((TextView) statusInfoLayout.findViewById(R.id.station_status_details))
                    .setText(getStatusText(HttpRequest.RequestState.REQUEST_FAIL));
            // The adapter's request state is left unchanged here; only the list is redrawn.
            refreshAdapter();
        }
    }

    private void refreshAdapter() {
        lineAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        requestStatus();
    }


}
