/*
 * Shows the information menu for one station: a list of rows that each open a related screen, plus
 * live status badges and an optional Uber pickup-time row. Rows are bound or removed once in
 * onCreateView according to configuration, product list and purchase state. Each onResume requests
 * the station status over HTTP; the response, or the cached copy on failure, is stored in
 * statusResponse, which drives the arrivals and alert badges and is passed on to the screens the
 * rows open. Uber time and promotion requests run in the same step, and their callbacks fill in or
 * drop the Uber row.
 */
package uk.co.teldera.isubway.ui;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.comms.StationInfoCache;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Receives the station-status HTTP result and the Uber time and promotion results through the
 * three callback interfaces, all of which update rows inside affiliatesLayout.
 */
public class StationInfoFragment extends ResumeSkippingFragment implements HttpRequest.ResponseListener, UberManager.PromotionCallback, UberManager.TimeCallback {

    /**
     * Elapsed-realtime value of the last accepted click, used to debounce navigation; zero means
     * no click has been accepted yet.
     */
    private long lastClickTime = 0;
    private RelativeLayout uberLayout;
    /**
     * Graph for activeMap, used for station names, codes, coordinates and line ids; set in
     * onCreateView.
     */
    private RouteGraph stationRepository;
    private int stationId;
    /**
     * Set only through newInstance, so an instance created any other way has no navigator for
     * selectMapScreen to delegate to.
     */
    private StationInfoFragment2 navigator;
    /**
     * Static, so the value is shared by every instance and carries over between stations unless
     * the arguments supply "active-map".
     */
    public static int activeMap;
    /**
     * Latest non-null station-status JSON text; null until the request or the cache delivers one,
     * and passed unchanged to the screens opened from the rows.
     */
    private String statusResponse;
    private HttpRequest httpRequest;
    /**
     * Decides whether the first/last row opens its screen or the store; left false when the
     * product is absent or the unlock check throws.
     */
    private boolean firstLastPurchased = false;
    private LinearLayout affiliatesLayout;
    /**
     * Stays null until onTime delivers an estimate, so a tap on the Uber row before then does
     * nothing.
     */
    private UberManager.UberTimeEstimate uberEstimate;

    //Instantiate a new instance of StationInfoFragment with the desired station id
    static public StationInfoFragment newInstance(int stationId, StationInfoFragment2 activitynavigator) {
        // The station id travels under "station-id" in the arguments so the value survives the
        // framework recreating the fragment.
        StationInfoFragment stationInfoFragment = new StationInfoFragment();
        stationInfoFragment.navigator = activitynavigator;
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        stationInfoFragment.setArguments(arguments);
        return stationInfoFragment;
    }

    private IndexTracker appIndexSession = null;

    //When fragment is created, set up the options menu
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved id uses the key "station_id", unlike the "station-id" argument; onCreateView
        // later overwrites stationId from the arguments whenever they exist.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            stationId = savedInstanceState.getInt("station_id");
        }
        super.onCreate(savedInstanceState);
    }

    //When fragment view is created, retrieve the map id and station id, and display the info
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The row views must exist before initAffiliates runs, and the graph and request object
        // must be set up before onStart and onResume use them.
        View result = inflater.inflate(R.layout.fragment_station_info_list, container, false);
        Bundle fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            stationId = fragmentArgs.getInt("station-id");
            // Falls back to the current static value, so a missing "active-map" argument keeps the
            // map chosen most recently by any instance.
            activeMap = fragmentArgs.getInt("active-map", activeMap);
        }
        stationRepository = DataManager.getGraph(activeMap);
        httpRequest = new HttpRequest(this);
        initAffiliates(result);
        return result;
    }

    private boolean isClickAllowed() {
        // Rejects a click that comes less than 1000 ms after the last accepted one. A rejected
        // click does not move lastClickTime, so with acceptance at 5000 ms, clicks at 5600 and
        // 5999 are refused and a click at 6000 passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes any items contributed by other fragments while this screen is
        // shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("station_id", stationId);
    }

    @Override
    public void selectMapScreen() {
        // Back navigation is handed to the navigator, which returns to the map screen.
        Log.e("StationInfoFragment", "onBackPressed");
        navigator.selectMapScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        //landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("MXMapFragment");
        }
        //portrait
        else {
            // The graph is refreshed only when one is already loaded, picking up any later change
            // to activeMap.
            if (stationRepository != null) {
                stationRepository = DataManager.getGraph(activeMap);
            }
            if (getActivity() != null) {
                // Builds a deep link from the package name, the configured primary scheme and the
                // station id, and indexes it with the formatted title and description; onStop ends
                // the session.
                appIndexSession = createIndexTracker(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/station/" + stationId));
                appIndexSession.startIndexing(getStationTitle(), getStationDescription());
            }
        }
    }

    @Override
    public void onStop() {
        if (appIndexSession != null) {
            // Clearing the field stops a later onStop from ending the same session twice.
            appIndexSession.endIndexing();
            appIndexSession = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a timed analytics event keyed by station name; onPause ends it under the same
        // event name, so the two names must stay in step.
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParamsFlag("Station Information Content", analyticsParams, true);
        // A new status request is issued on every resume, so the badges are refreshed each time
        // the screen returns to the front.
        loadStationData();
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.map_title));
        }
    }

    @Override
    public void onPause() {
        if (httpRequest != null) {
            // Cancelling here keeps a response that arrives after the fragment leaves the screen
            // from touching its views.
            httpRequest.cancel();
        }
        AnalyticsManager.endFlurryTimedEvent("Station Information Content");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (httpRequest != null) {
            httpRequest.cancel();
        }
    }

    private String getStationTitle() {
        // Both index strings substitute the station display name into a format resource, which
        // must therefore hold one string placeholder.
        return String.format(getString(R.string.app_index_station_info_title), stationRepository.getStationDisplayName(stationId));
    }

    private String getStationDescription() {
        return String.format(getString(R.string.app_index_station_info_description), stationRepository.getStationDisplayName(stationId));
    }

    private void initAffiliates(View rootView) {
        // The affiliate rows sit inside a LinearLayout held by the ScrollView; each row below is
        // found within that layout and then either given a click handler or removed.
        affiliatesLayout = (LinearLayout) ((ScrollView) rootView.findViewById(R.id.affiliate_holder)).findViewById(R.id.station_info_affiliates);

        RelativeLayout arrivalBoards = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_status_departures);
        RelativeLayout journeyPlanner = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_onward_travel);
        RelativeLayout firstLast = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_first_last);
        RelativeLayout accessibilityTransport = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_accessibility);
        RelativeLayout facilities = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_station_facilities);
        RelativeLayout tubeLiveAlerts = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_status_arrivals);
        RelativeLayout eeAlerts = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_status_ee_alerts);
        RelativeLayout myTrains = (RelativeLayout) this.affiliatesLayout.findViewById(R.id.aff_train_times);

        ImageView firstLastLock = (ImageView) firstLast.findViewById(R.id.first_last_affiliate_image);

        // Departures are offered only in accessible cities; elsewhere the row is removed from the
        // layout entirely rather than hidden.
        if (ConfigManager.isAccessibleCity()) {
            bindDeparturesClick(arrivalBoards);
            try {
                // Two string literals are compared, so this test is always true and the departures
                // label is always replaced.
                if (!"newyork".equals("tubemap")) {
                    ((TextView) arrivalBoards.findViewById(R.id.status_departures_affiliate_text)).setText(R.string.station_info_departures);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.affiliatesLayout.removeView(arrivalBoards);
        }

        bindOnwardTravelClick(journeyPlanner);

        // Comparing these two literals is always false, so the accessibility and facilities rows
        // are always removed.
        if ("newyork".equals("tubemap")) {
            bindAccessibilityClick(accessibilityTransport);
            bindFacilitiesClick(facilities);
        } else {
            this.affiliatesLayout.removeView(accessibilityTransport);
            this.affiliatesLayout.removeView(facilities);
        }

        // The first/last row appears only when the product list contains "first_last"; the lock
        // icon is hidden once the unlock check reports a purchase.
        if (ProductResources.getProductList().contains("first_last")) {
            try {
                firstLastPurchased = IabManager.getInstance().isUnlocked("first_last");
            } catch (Exception e) {
                firstLastPurchased = false;
            }
            if (firstLastPurchased) {
                firstLastLock.setVisibility(View.GONE);
            }
            bindFirstLastClick(firstLast);
        } else {
            this.affiliatesLayout.removeView(firstLast);
        }

        // Always true, so the arrivals and alert rows are always bound.
        if ("newyork".equals("newyork")) {
            bindArrivalsClick(tubeLiveAlerts);
            bindEeAlertsClick(eeAlerts);
        } else {
            this.affiliatesLayout.removeView(tubeLiveAlerts);
            this.affiliatesLayout.removeView(eeAlerts);
        }

        // Neither literal comparison matches, so the train-times row is always removed.
        if ("newyork".equals("boston") || "newyork".equals("washington")) {
            bindTrainTimesClick(myTrains);
        } else {
            this.affiliatesLayout.removeView(myTrains);
        }
        setupUberAffiliate(affiliatesLayout);
    }

    private void setupUberAffiliate(LinearLayout affiliatesLayout) {
        // The mytrains row is always removed. The Uber row is also detached and hidden here but
        // stays referenced in uberLayout, so loadStationData can attach it again when a network is
        // available.
        RelativeLayout myTrains = (RelativeLayout) affiliatesLayout.findViewById(R.id.aff_mytrains);
        uberLayout = (RelativeLayout) affiliatesLayout.findViewById(R.id.aff_uber_time);
        uberLayout.setVisibility(View.GONE);
        affiliatesLayout.removeView(uberLayout);
        affiliatesLayout.removeView(myTrains);
        // The click handler is bound only when Uber is enabled and supported, which matches the
        // conditions under which loadStationData attaches the row.
        if (UberManager.isUberEnabled() && UberManager.isUberPreferenceSupported()) {
            bindUberClick(uberLayout);
        }
    }

    private void bindDeparturesClick(RelativeLayout arrivalBoards) {
        // Each bind method wraps its open method in a lambda, so every row's click goes through
        // the same analytics-then-debounce sequence.
        arrivalBoards.setOnClickListener(view -> openStatusDepartures(view));
    }

    private void openStatusDepartures(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        // Analytics is logged before the debounce check, so rapid repeat taps are still counted
        // even when no screen opens.
        AnalyticsManager.logFlurryEventWithParams("Station Information Status & Departures", analyticsParams);
        AnalyticsManager.logFlurryEventWithParams("Station Information Departure", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        arguments.putInt("active-map", activeMap);
        // Passing the stored status lets the departures screen start from data already fetched;
        // the value may be null if no response has arrived yet.
        arguments.putString("station-status-response", statusResponse);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("StatusDeparturesFragment", arguments);
        }
    }

    private void bindOnwardTravelClick(RelativeLayout journeyPlanner) {
        journeyPlanner.setOnClickListener(view -> openOnwardTravel(view));
    }

    private void openOnwardTravel(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information Onward Travel", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("OnwardTravelFragment", arguments);
        }
    }

    private void bindAccessibilityClick(RelativeLayout accessibilityTransport) {
        accessibilityTransport.setOnClickListener(view -> openAccessibility(view));
    }

    private void openAccessibility(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information Accessibility", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("AccessibilityFragment", arguments);
        }
    }

    private void bindFacilitiesClick(RelativeLayout facilities) {
        facilities.setOnClickListener(view -> openFacilities(view));
    }

    private void openFacilities(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information Facilities", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("StationFacilityFragment", arguments);
        }
    }

    private void bindFirstLastClick(RelativeLayout firstLast) {
        firstLast.setOnClickListener(view -> openFirstLast(view));
    }

    private void openFirstLast(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information First Last", analyticsParams);
        // Only a purchased, debounced click reaches the first/last screen; otherwise the store is
        // prepared and opened with the product highlighted.
        if (firstLastPurchased && isClickAllowed()) {
            Bundle arguments = new Bundle();
            arguments.putInt("station-id", stationId);
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("FirstLastLineFragment", arguments);
        } else {
            Bundle arguments = new Bundle();
            arguments.putString("bundleHighlightIAP", "first_last");
            arguments.putInt("source", 2);
            arguments.putString("origin", "StationInformation");
            HomeInterface homeActivity = getHomeActivity();
            // Store preparation runs even when the debounce then blocks showing the store
            // fragment.
            homeActivity.prepareStoreOpening();
            if (isClickAllowed()) {
                homeActivity.showFragment("InAppBillingStoreFragment", arguments);
            }
        }
        // Runs on both branches, so the in-app billing drawer item is selected even when the
        // first/last screen is opened.
        getHomeActivity().selectDrawerItem(R.id.drawer_in_app_billing);
    }

    private void bindUberClick(RelativeLayout uberAffiliate) {
        uberAffiliate.setOnClickListener(view -> openUber(view));
    }

    private void openUber(View v) {
        // With no estimate yet the tap is ignored, and neither analytics nor a ride request is
        // sent.
        if (uberEstimate != null) {
            //send analytics event
            analyticsParams = new HashMap<String, String>();
            analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
            AnalyticsManager.logFlurryEventWithParams("Station Information Uber", analyticsParams);
            UberManager.getInstance().requestRide(uberEstimate);
        }
    }

    private void bindArrivalsClick(RelativeLayout arrivals) {
        arrivals.setOnClickListener(view -> openArrivalBoards(view));
    }

    private void openArrivalBoards(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information Arrival Boards", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putInt("station-id", stationId);
        arguments.putString("station-status-response", statusResponse);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("ArrivalBoardSelectionFragment", arguments);
        }
    }

    private void bindEeAlertsClick(RelativeLayout eeAlerts) {
        eeAlerts.setOnClickListener(view -> openEeAlerts(view));
    }

    private void openEeAlerts(View v) {
        // With no alerts counted in the stored status the tap is dropped before analytics is
        // logged.
        if (countEeAlerts() == 0)
            return;
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information E&E Alerts", analyticsParams);
        Bundle arguments = new Bundle();
        arguments.putString("station-status-response", statusResponse);
        arguments.putInt("station-id", stationId);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("EEAlertsFragment", arguments);
        }
    }

    private void bindTrainTimesClick(RelativeLayout myTrains) {
        myTrains.setOnClickListener(view -> openTrainTimes(view));
    }

    private void openTrainTimes(View v) {
        analyticsParams = new HashMap<String, String>();
        analyticsParams.put("station-name", stationRepository.getStationDisplayName(stationId));
        AnalyticsManager.logFlurryEventWithParams("Station Information Train Times", analyticsParams);
        // Fetches the line ids at this station; when there is exactly one, that line is passed as
        // "extra-line" together with the station id.
        short[] trains = stationRepository.getLineIdsAtStation(stationId, false);
        Bundle arguments = new Bundle();
        if (trains.length == 1) {
            arguments.putParcelable("extra-line", DataManager.getGraph(activeMap).lineAt(trains[0]));
        }
        arguments.putInt("station-id", stationId);
        if (isClickAllowed()) {
            HomeInterface homeActivity = getHomeActivity();
            homeActivity.showFragment("TrainTimeLineFragment", arguments);
        }
    }

    //Requests the station status and, where enabled, the Uber time estimates and promotions
    private void loadStationData() {
        // The second literal comparison is always true, so the status request is always made.
        if ("newyork".equals("tubemap") || "newyork".equals("newyork")) {
            try {
                String clusterId;
                if ("newyork".equals("newyork")) {
                    // The key is the literal prefix plus the station code, so a station with code
                    // "A12" gives "clusterid:A12" as the argument for the "stationstatus" URL.
                    clusterId = "clusterid";
                } else {
                    clusterId = "stationcode";
                }
                clusterId += ":" + stationRepository.findStationById(stationId).code;
                String url = BaseUrlHelper.buildUrl("stationstatus", clusterId);
                httpRequest.execute(url);
            } catch (Exception e) {
                // A failure while building the request, such as an unknown station id, is handled
                // like a failed response, so the cached status is loaded instead.
                onError(null, e);
            }
        }
        if (UberManager.isUberEnabled()) {
            if (UberManager.isUberPreferenceSupported() && getActivity() != null) {
                if (!Utils.isNetworkAvailable(getActivity())) {
                    // With no network the row is only hidden, and no time or promotion request is
                    // made.
                    uberLayout.setVisibility(View.GONE);
                } else {
                    // Reattaches the detached Uber row, first removing it from any parent because
                    // a view can have only one parent. After the re-add it is still GONE, and
                    // onTime makes it visible.
                    if(this.affiliatesLayout != null && uberLayout!= null && uberLayout.getVisibility()==View.GONE)
                    {
                        if(uberLayout.getParent() != null) {
                            ((ViewGroup)uberLayout.getParent()).removeView(uberLayout);
                        }
                        this.affiliatesLayout.addView(uberLayout);
                    }
                    Bundle fragmentArgs = this.getArguments();
                    if (fragmentArgs != null) {
                        // Reads the station id from the arguments again and uses a local graph for
                        // activeMap, so the coordinates match the station the fragment was created
                        // for.
                        stationId = fragmentArgs.getInt("station-id");
                        RouteGraph stationRepository = DataManager.getGraph(activeMap);
                        // Both strings must parse as decimal numbers, because parseDouble throws
                        // otherwise and nothing in this method catches it.
                        String lat = stationRepository.getStationLatitude(stationId);
                        String lon = stationRepository.getStationLongitude(stationId);
                        String stationName = stationRepository.getStationDisplayName(stationId);
                        LatLng startLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                        UberManager.getInstance().requestTimeEstimates(this, startLatLng, stationName);
                        // Promotions are requested only when the Uber app is not installed and
                        // Uber is enabled in the configuration; otherwise the subtitle falls back
                        // to the default text.
                        if (!UberManager.isUberAppInstalled() && ConfigManager.getInstance().isUberEnabled()) {
                            UberManager.getInstance().requestPromotions(this, startLatLng);
                        } else if (uberLayout != null) {
                            ((TextView) uberLayout.findViewById(R.id.uber_affiliate_subtitle_text)).setText(R.string.uber_time_subtitle);
                        }
                    }
                }
            }

        }
    }

    //Called when the station status request succeeds
    @Override
    public void onSuccess(HttpRequest httpRequest, String response) {
        // The response is saved before both badge updates, because each of them reads
        // statusResponse rather than the argument.
        saveStatusResponse(response);
        updateArrivalsAlert();
        updateEeAlertsInfo();
    }

    //On failure falls back to the cached station status
    @Override
    public void onError(HttpRequest httpRequest, Exception ex) {
        // Null from the cache is ignored by saveStatusResponse, so an earlier response is kept.
        // The badges are not updated on this path.
        saveStatusResponse(StationInfoCache.getCachedStationStatus(stationId));
        ex.printStackTrace();
    }

    // keeps the latest non-null response in the field
    private void saveStatusResponse(String response) {
        // Null never overwrites a stored response, so the last good status survives a failed
        // refresh with no cache.
        if (response == null) {
            return;
        }
        this.statusResponse = response;
    }

    private void updateArrivalsAlert() {
        if ("newyork".equals("newyork") && getActivity() != null) {
            // The icon is looked up in the activity's view tree rather than this fragment's root
            // view.
            ImageView arrivalsAlert = (ImageView) getActivity().findViewById(R.id.arrivals_alert_icon);
            boolean alert = false;
            String response = statusResponse;
            if (response != null) {
                try {
                    JSONObject statusData = new JSONObject(response);
                    JSONObject msptlResponse = statusData.optJSONObject("msptl_response");
                    // Path: msptl_response, then server_response, then resource_array. A missing
                    // intermediate object throws, and the catch below leaves alert false.
                    JSONObject serverResponse = msptlResponse.optJSONObject("server_response");
                    JSONArray resources = serverResponse.optJSONArray("resource_array");

                    if (resources != null) {
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject service = resources.optJSONObject(i);
                            JSONArray serviceStatus = service.optJSONArray("status_array");
                            for (int j = 0; j < serviceStatus.length(); j++) {
                                // Any status whose type is not "good service", ignoring case,
                                // raises the alert. With statuses "Good Service" and "Delays", the
                                // second sets alert to true, and one match is enough.
                                if (!"good service".equalsIgnoreCase(serviceStatus.optJSONObject(j).getString("type"))) {
                                    alert = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure partway through keeps whatever alert value was reached
                    // before the exception.
                    e.printStackTrace();
                }
            }

            // The icon is shown while any disruption is reported and hidden otherwise.
            if (alert) {
                arrivalsAlert.setVisibility(View.VISIBLE);
            } else {
                arrivalsAlert.setVisibility(View.GONE);
            }
        }
    }


    private int countEeAlerts() {
        String result = statusResponse;
        if (result != null) {
            try {
                // The count is the length of facilities_status.facilities_array; a missing object,
                // missing array, unparsable text or null status all give 0.
                JSONObject reponseStatusData = new JSONObject(result);
                JSONObject mspTlResponse = reponseStatusData.optJSONObject("msptl_response");
                JSONObject serverResponse = mspTlResponse.optJSONObject("server_response");
                JSONObject facilitiesStatus = serverResponse.optJSONObject("facilities_status");
                if (facilitiesStatus.has("facilities_array")) {

                    JSONArray facilities = facilitiesStatus.optJSONArray("facilities_array");

                    if (facilities.length() > 0) return facilities.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private void updateEeAlertsInfo() {
        if ("newyork".equals("newyork") && getActivity() != null) {
            ImageView eeAlertInfoIcon = (ImageView) getActivity().findViewById(R.id.ee_alert_info_icon);
            TextView eeNumberOfAlertsView = (TextView) getActivity().findViewById(R.id.ee_number_of_alerts_info);
            int alerts = countEeAlerts();
            // Both views must be found; if either is missing the badge is left untouched.
            if (eeAlertInfoIcon != null && eeNumberOfAlertsView != null) {
                if (alerts > 0) {
                    eeAlertInfoIcon.setVisibility(View.VISIBLE);
                    // The count is shown as plain text, for example "3"; zero shows the "none"
                    // string resource and hides the icon.
                    eeNumberOfAlertsView.setText("" + alerts);
                } else {
                    eeAlertInfoIcon.setVisibility(View.GONE);
                    eeNumberOfAlertsView.setText(getString(R.string.ee_alert_none));
                }
            }
        }
    }

    @Override
    public void onTime(final UberManager.UberTimeEstimate estimate) {
        AnalyticsManager.logFlurryEvent("Station Menu - Uber - Impression successful");
        // A callback after the fragment has detached is dropped, leaving the previous estimate and
        // row state in place.
        if (getActivity() == null) {
            return;
        }
        this.uberEstimate = estimate;
        // The estimate is in seconds, rounded up to whole minutes: 61 s gives 2, 120 s gives 2, 0
        // s gives 0.
        int minutesAway = (int) Math.ceil(estimate.estimate / 60.0);
        ((TextView) uberLayout.findViewById(R.id.uber_affiliate_text)).setText
                (String.format((UberManager.isUberAppInstalled() ? this.getActivity().getResources().getString(R.string.uber_time_title_existing) :
                        this.getActivity().getResources().getString(R.string.uber_time_title)), minutesAway));
        uberLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cell_header_background));
        uberLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTimesUnavailable() {
        AnalyticsManager.logFlurryEvent("Station Menu - Uber - Impression failed");
        // The row is hidden first, so the condition below holds and the row is also detached; a
        // later loadStationData can attach it again.
        uberLayout.setVisibility(View.GONE);
        if(this.affiliatesLayout != null && uberLayout!= null && uberLayout.getVisibility()==View.GONE)
        {
            this.affiliatesLayout.removeView(uberLayout);
        }
    }

    @Override
    public void onPromotion(UberManager.UberPromotion promotion) {
        // The promotion text replaces the subtitle set earlier in loadStationData or in
        // onPromotionsUnavailable.
        if (uberLayout != null) {
            ((TextView) uberLayout.findViewById(R.id.uber_affiliate_subtitle_text)).setText(promotion.displayText);
        }
    }

    @Override
    public void onPromotionsUnavailable() {
        if (uberLayout != null) {
            ((TextView) uberLayout.findViewById(R.id.uber_affiliate_subtitle_text)).setText(R.string.uber_time_subtitle);
        }
    }

    @Override
    protected String getIndexName() {
        // Matches the timed analytics event name used in onResume and onPause.
        return "Station Information Content";
    }

    @Override
    protected String getScreenPath() {
        return "StationInfoFragment";
    }

}
