/*
 * Shows a station's details as a panel over the map, with a bold name header, optional zone, home
 * and work markers, line coverage, night-service status and a route button. Station-specific
 * content sits in child fragments on a stack, and the first child is added at view creation. The
 * header can be flung downward to close the panel. The route button either opens a tagged-places
 * screen for a result or goes straight to the route planner. A static station-master record is
 * parsed from an HTTP response, or from a cache on error, and the current observer child is told
 * when it changes.
 */
package uk.co.teldera.isubway.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.comms.StationInfoCache;
import uk.co.teldera.isubway.model.AccountManager;
import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.FavouriteLocationManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.stationmaster.StationInfo;
import uk.co.teldera.isubway.utils.BaseUrlHelper;
import uk.co.teldera.isubway.utils.ExitState;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Acts as the response listener for its own HttpRequest objects, so onSuccess and onError tell
 * requests apart by the tag string set on each.
 */
public class StationInfoFragment2 extends AppIndexingFragment implements HttpRequest.ResponseListener {

    /**
     * Only the most recently added child that implements this is notified, because setting a new
     * observer replaces the old one.
     */
    public interface StationMasterObserver {
        void onStationMasterChanged();
    }

    /**
     * Static, so every instance shares it; it is read from the "active-map" argument, which keeps
     * the previous value as the default, and it picks which DataManager graph holds the station.
     */
    public static int activeMap;
    /**
     * Static, so parsed data outlives a single panel; addChildFragment only asks for a refresh
     * while this is still null.
     */
    private static StationInfo stationMaster;
    private RelativeLayout headerLayout;
    private int stationId;
    private RouteGraph stationData;
    private HttpRequest stationRequest, masterRequest;
    private StationMasterObserver observer;
    private String nowStatus;
    private TextView nameView, statusNowView;
    private FrameLayout contentHolder;
    private Spannable workSpan, homeSpan;
    private GestureDetectorCompat gestureDetector;
    private Drawable homeIcon, workIcon;
    private boolean isHome, isWork;
    private SearchableLocation searchResult;
    /**
     * Created in onStart in portrait and ended and cleared in onStop, so each start/stop pair
     * opens and closes one indexing session.
     */
    private AppIndexingFragment.IndexTracker appIndexAction = null;
    /**
     * Holds the child fragments in the order they were added; the top entry is the one shown in
     * the content holder.
     */
    private Stack<AppIndexingFragment> childStack = new Stack<>();

    private void setStationMasterObserver(StationMasterObserver obs) {
        observer = obs;
    }

    /**
     * A failing observer is caught and only logged, so a bad child cannot break the response path
     * that called storeStationMaster.
     */
    private void notifyStationMasterObserver() {
        if (observer != null) {
            try {
                observer.onStationMasterChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Built here because the header touch listener set up in onCreateView passes every event
        // to it.
        gestureDetector = new GestureDetectorCompat(getActivity(), new StationGestureListener());

        setHasOptionsMenu(true);

        // Both the activity and its drawer can be missing, so the map entry is highlighted only
        // when both exist.
        if (!(getHomeActivity() == null || getHomeActivity().getLeftDrawer() == null)) {
            getHomeActivity().getLeftDrawer().setSelectedMenuItem(R.id.drawer_map);
        }
        // The restored id and status text take effect before onCreateView, where the status is
        // shown again when a saved state exists.
        if (savedInstanceState != null) {
            stationId = savedInstanceState.getInt("station_id");
            nowStatus = savedInstanceState.getString("now_station_status");
        }

        // This runs before super.onCreate and only posts the work, so the activity's deferred
        // setup happens about 500 ms later, off the creation path.
        scheduleDeferredSetup();

        super.onCreate(savedInstanceState);

    }

    /**
     * If the fragment has been detached by the time the Runnable runs, getHomeActivity is null and
     * nothing happens; any exception is only printed.
     */
    private void scheduleDeferredSetup() {
        Handler handler = new Handler();

        int delayBeforeAction = 500;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getHomeActivity() != null) {
                        getHomeActivity().performDeferredSetup();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, delayBeforeAction);
    }

    public void addChildFragment(AppIndexingFragment child) {
        if (getHomeActivity() == null || child == null) {
            return;
        }

        // Only the top of the stack is checked: pushing A, then B, then A again is allowed, but
        // pushing A twice in a row drops the second one.
        if (childStack.size() > 0 && childStack.peek().getClass().equals(child.getClass())) {
            Logger.w("StationInfoHoldFragment", "duplicate child added, reject second instance");
            return;
        }

        androidx.fragment.app.FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        try {
            // A child that wants station master data becomes the single observer, and a refresh is
            // requested if no data is held yet.
            if (child instanceof StationMasterObserver) {
                Logger.d("StationInfoHoldFragment", "ADD: fragment is instance of StationMasterDataObserver, set it as active observer");
                setStationMasterObserver((StationMasterObserver) child);
                if (stationMaster == null) {
                    Logger.d("StationInfoHoldFragment", "stationMaster data is null, attempt a refresh");
                    refreshStationMaster();
                }
            }
            // The first child is added without animation, while later children replace the current
            // one with slide-up and fade-out animations; the replaced child stays on the stack.
            if (childStack.isEmpty()) {
                trans.add(R.id.station_info_content_holder, child, child.getScreenPath());
            } else {
                trans.setCustomAnimations(R.anim.slide_up, R.anim.fade_out);
                trans.replace(R.id.station_info_content_holder, child, child
                        .getScreenPath());

            }
            // The child is pushed before trans.commit() runs, so childStack.size() already counts
            // it even when the IllegalStateException catch below is reached.
            childStack.add(child);
            trans.commit();
            // Only a child whose screen path matches "DepartureResultsFragment", ignoring case, is
            // recorded in the "ConsumerFlowPreferences" store.
            if (child.getScreenPath().equalsIgnoreCase("DepartureResultsFragment")) {
                SharedPreferences sp = requireContext().getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("LastAddedFragment", child.getScreenPath());
                editor.apply();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.station_info_fragment_layout, container, false);
        Bundle args = getArguments();

        headerLayout = rootView.findViewById(R.id.header);
        // performClick keeps the header's click handling alive, and the gesture detector's result
        // decides whether the touch sequence keeps coming to this view.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return gestureDetector.onTouchEvent(event);
            }
        });
        stationRequest = new HttpRequest(this);

        contentHolder = rootView.findViewById(R.id.station_info_content_holder);

        SlidingRelativeLayout slidingLayout = rootView.findViewById(R.id.station_info_view);
        // Enabling CHANGING makes the panel animate its own size changes as the child content
        // grows or shrinks.
        LayoutTransition layoutTransition = slidingLayout.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

        if (args != null) {
            // Without arguments stationId stays 0, or the restored value, and the name view is not
            // built.
            stationId = args.getInt("station-id");
            activeMap = args.getInt("active-map", activeMap);

            nameView = rootView.findViewById(R.id.station_info_name);
            nameView.setText("");
            // The whole name is bolded by a span from 0 to its length; the zone and marker spans
            // are appended after it.
            SpannableString name = new SpannableString(DataManager.getGraph(activeMap).getStationName(stationId));
            name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
            nameView.append(name);

            // The zone is shown only in live-tracking cities, as the "zone" string, a space and
            // the station's zone value.
            if (ConfigManager.isLiveTrackingCity()) {
                SpannableString zone = new SpannableString(getString(R.string.zone) + ' ' + DataManager.getGraph(activeMap).findStationById(stationId).zone);
                nameView.append(" ");
                nameView.append(zone);
            }

            // Each marker is two spaces with the icon over the second one, from index 1 to 2, so
            // the first space is a gap; updateFavouriteStars relies on these two-character spans
            // being the last text in the view.
            homeSpan = new SpannableString("  ");
            homeIcon = ContextCompat.getDrawable(getContext(), R.drawable.home);
            ImageSpan homeImage = new ImageSpan(homeIcon, ImageSpan.ALIGN_BASELINE);
            homeSpan.setSpan(homeImage, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameView.append(homeSpan);

            workSpan = new SpannableString("  ");
            workIcon = ContextCompat.getDrawable(getContext(), R.drawable.work);
            ImageSpan workImage = new ImageSpan(workIcon, ImageSpan.ALIGN_BASELINE);
            workSpan.setSpan(workImage, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameView.append(workSpan);
        }

        // Assigned even without arguments, because getLines, the status row, analytics and route
        // planning all read this graph.
        stationData = DataManager.getGraph(activeMap);
        LineCoverageView lineCoverage = rootView.findViewById(R.id.station_info_line_coverage_view);
        lineCoverage.setLines(getLines(stationId));
        statusNowView = rootView.findViewById(R.id.station_info_status_now);
        statusNowView.setText("");
        // The moon-style status icon appears only when the station has night service; otherwise
        // all compound drawables are cleared.
        if (DataManager.getGraph(activeMap).findStationById(stationId).hasNightService) {
            statusNowView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.status_night, 0, 0,
                    0);
        } else {
            statusNowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Status text is restored only after a saved state; on a first creation the view stays
        // empty.
        if (savedInstanceState != null) {
            updateStatusText();
        }
        // Pushes the station details child, which also lands in childStack as its first entry.
        fetchStationData();

        final FloatingActionButton fab = rootView.findViewById(R.id.route_fab);

        final Drawable routeDrawable = Utils.getTintedDrawable(R.drawable.ic_plan_route, R.color.white);
        final Drawable plusDrawable = Utils.getTintedDrawable(R.drawable.plus, R.color.white);
        // The icon matches the branch the click takes: plus for demo accounts or supported cities,
        // the route icon otherwise.
        fab.setImageDrawable(AccountManager.isDemo || FavouriteManager.isSupportedCity ? plusDrawable : routeDrawable);

        attachPlanRouteClick(fab);


        return rootView;
    }

    private void updateStatusText() {
        statusNowView.setText(nowStatus);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("station_id", stationId);
        outState.putString("now_station_status", nowStatus);
    }

    @Override
    public void selectMapScreen() {
        // With zero or one child the panel itself is closing, so the activity finishes on a
        // pending exit-on-back; otherwise the map state is reset.
        if (childStack.isEmpty() || childStack.size() == 1) {
            if (ExitState.exitOnBack) {
                // The flag is cleared before finishing so a later back press does not also finish
                // the activity.
                ExitState.setExitOnBack(false);
                getActivity().finish();
            } else {
                if (getHomeActivity() != null && getHomeActivity().getMapFragment() != null) {
                    getHomeActivity().getMapFragment().resetMapState();
                }
            }
        } else {
            // With two or more children the top child handles the request itself.
            childStack.peek().selectMapScreen();

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // In landscape the panel is not kept and the activity switches to the map fragment, so no
        // indexing session starts.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getHomeActivity().switchToFragment("MXMapFragment");
        } else {


            if (null != stationData) {
                stationData = DataManager.getGraph(activeMap);
            }
            Uri stationInfoUri = Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager
                    .getInstance().getPrimaryScheme() + "/station/" + stationId);
            appIndexAction = createIndexTracker(stationInfoUri);
            appIndexAction.startIndexing(getIndexTitle(), getIndexDescription());
        }
    }

    private String getIndexTitle() {
        return String.format(getString(R.string.app_index_station_info_title), stationData
                .getStationName(stationId));
    }

    private String getIndexDescription() {
        return String.format(getString(R.string.app_index_station_info_description),
                stationData.getStationName(stationId));
    }

    @Override
    public void onStop() {
        // Nulling the tracker after ending it keeps a second onStop from ending the same session
        // again.
        if (appIndexAction != null) {
            appIndexAction.endIndexing();
            appIndexAction = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because the favourite markers may have changed in another
        // screen, such as the tagged-places activity.
        updateFavouriteStars();
        this.getHomeActivity().getMapFragment().onStationInfoShown();

        // Station master data is only fetched in the tube map build
        if ("tubemap".equals("newyork")) {
            refreshStationMaster();
        }

        // The timed-event flag is set to true, so onPause must end this event by the same name.
        analyticsParams = new HashMap<>();
        analyticsParams.put("station-name", stationData.getStationName(stationId));
        AnalyticsManager.logFlurryEventWithParamsFlag("Station Information Screen", analyticsParams, true);
        AnalyticsManager.setFragmentScreen(this, "Station - Popup");
        // Registered on each resume; the listener removes itself after the first layout in which
        // the view exists.
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void fetchStationData() {
        // Runs on each onCreateView, so a recreated view starts a new details child for the same
        // station.
        addChildFragment(StationInfoFragment.newInstance(stationId, this));
    }

    private void attachPlanRouteClick(View planRoute) {
        planRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In demo mode or supported cities the station goes to the tagged-places screen as
                // a search result, along with its current home and work flags.
                if (AccountManager.isDemo || FavouriteManager.isSupportedCity) {
                    searchResult = new StationSearchResult(stationData.getStationName(stationId), (short) stationId, SearchableLocation.Type.STATION);
                    if (getActivity() != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), TaggedPlacesActivity.class);

                        intent.putExtra("stationSearchResult", (Parcelable) searchResult);
                        intent.putExtra("requestFragment", 1);
                        intent.putExtra("home", isHome);
                        intent.putExtra("work", isWork);
                        // The request code comes from a resource, and the result comes back to the
                        // activity rather than straight to this fragment.
                        getActivity().startActivityForResult(intent, getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER));
                    }
                } else {
                    analyticsParams = new HashMap<>();
                    analyticsParams.put("station-name", stationData.getStationName(stationId));

                    AnalyticsManager.logFlurryEventWithParams("Station Information Plan Route", analyticsParams);
                    if (getHomeActivity() == null) {
                        return;
                    }

                    // Without a tagged-places step the planner opens directly, with this station
                    // as origin and the active map as the selected timezone.
                    getHomeActivity().selectDrawerItem(R.id.drawer_plan_route);
                    // The planner state is cleared first, so the planner starts from only
                    // from_station_id.
                    RoutePlannerState.fromLocation = null;
                    RoutePlannerState.toLocation = null;
                    Bundle plannerArgs = new Bundle();
                    plannerArgs.putInt("from_station_id", stationId);
                    plannerArgs.putInt("selected_timezone", activeMap);


                    getHomeActivity().refreshToolbar();
                    getHomeActivity().showFragment(RoutePlannerFragment.TAG, plannerArgs);
                    getHomeActivity().refreshToolbar();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result that names a dialog, "home" or "work" ignoring case, shows the
        // matching alert and returns before the other branches are tried.
        if (resultCode == Activity.RESULT_OK && data.getStringExtra("ShowAlertDialog") != null) {
            String extra = "";
            // The extra flag adds a blank line and the nearby-alerts info text under the alert
            // message.
            if (data.getBooleanExtra("ShowAlertDialogExtra", false)) {
                extra = "\n\n" + getString(R.string.nearby_alerts_info);
            }

            if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("home")) {

                showAlertDelayed(getString(R.string.nearby_alerts_add_home), getString(R.string.nearby_alerts_add_home_info) + extra);
            } else if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("work")) {
                showAlertDelayed(getString(R.string.nearby_alerts_add_work), getString(R.string.nearby_alerts_add_work_info) + extra);
            }
            return;
        }

        // The result code, not the request code, is matched here, and the branch repeats the
        // direct route-planner path of the button click.
        if (resultCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER)) {
            {

                analyticsParams = new HashMap<>();
                analyticsParams.put("station-name", stationData.getStationName(stationId));
                AnalyticsManager.logFlurryEventWithParams("Station Information Plan Route", analyticsParams);
                if (getHomeActivity() == null) {
                    return;
                }

                getHomeActivity().selectDrawerItem(R.id.drawer_plan_route);
                RoutePlannerState.fromLocation = null;
                RoutePlannerState.toLocation = null;
                Bundle plannerArgs = new Bundle();
                plannerArgs.putInt("from_station_id", stationId);
                plannerArgs.putInt("selected_timezone", activeMap);

                getHomeActivity().refreshToolbar();
                getHomeActivity().showFragment(RoutePlannerFragment.TAG, plannerArgs);
                getHomeActivity().refreshToolbar();
            }
            return;
        }

        // After a login result the account state and toolbar are refreshed and an upsell event is
        // logged with source "route".
        if (resultCode == getResources().getInteger(R.integer.ACTIVITY_REQUEST_USER_LOGIN)) {

            HomeActivity homeActivity = getHomeActivity();

            if (homeActivity != null) {
                homeActivity.refreshAccountState();
                homeActivity.refreshToolbar();
                Bundle bundle = new Bundle();
                bundle.putString("source", "route");
                AnalyticsManager.logFirebaseEventWithLog("Favourite_place_upsell_selected", bundle);

            }

        } else if (resultCode == 3434) {
            // This result code only causes the home and work markers to be redrawn from current
            // favourites.
            updateFavouriteStars();
        }
    }

    private class StationGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            // Both a downward travel of more than 100 px and a vertical speed above 60 are needed;
            // going from y=200 to y=350 at velY 800 closes the panel, while an upward fling gives
            // a negative difference and does not.
            if ((e2.getY() - e1.getY() > 100.0f) && Math.abs(velY) > 60.0f) {
                analyticsParams = new HashMap<>();
                analyticsParams.put("station-name", stationData.getStationName(stationId));
                AnalyticsManager.logFlurryEventWithParams("Station Information Gesture Close", analyticsParams);
                selectMapScreen();
            }
            // The fling is always reported as consumed, even when it is too short to close the
            // panel.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down keeps the touch listener returning true, so the header keeps
            // getting the move and up events that a fling needs.
            return true;
        }
    }


    /**
     * Posted 500 ms later on a new Handler, so the dialog appears after the returning screen has
     * settled.
     */
    private void showAlertDelayed(final String title, final String message) {
        Handler handler = new Handler();
        handler.postDelayed(() -> showAlertDialog(title, message), 500);
    }

    private void showAlertDialog(String title, String message) {
        // Without this check, a dialog posted after the fragment was detached would have no
        // activity to show in.
        if (getActivity() == null) return;
        Utils.createDialog(getActivity(), title, message).create().show();
    }

    private void refreshStationMaster() {
        // Station master data is only fetched in the tube map build
        if (!"tubemap".equals("newyork")) {
            return;
        }

        // The request object is created once and reused for later refreshes.
        if (masterRequest == null) {
            masterRequest = new HttpRequest(StationInfoFragment2.this);
        }
        if (getArguments() != null) {
            RouteGraph graph = DataManager.getGraph(StationInfoFragment.activeMap);
            if (graph.findStationById(stationId) != null) {
                String url = BaseUrlHelper.buildUrl("stationmaster", "stationcode:" + graph.findStationById(stationId)
                        .code);
                Logger.i("StationInfoHoldFragment", "stationmaster url = " + url);
                // The tag "stationmaster" is stored instead of the full URL, so onSuccess and
                // onError can recognise this request by that string.
                masterRequest.setUrl("stationmaster");
                masterRequest.execute(url);
            }
        }
    }

    @Override
    public void onSuccess(HttpRequest request, String response) {
        // Only responses tagged "stationmaster" are parsed; any other tag is logged and ignored.
        if ((request.getUrl() != null) && (request.getUrl().equals("stationmaster"))) {
            storeStationMaster(response);
        } else {
            Logger.w("StationInfoHoldFragment", "Unknown request type " + request.getUrl() + " received");
        }
    }

    @Override
    public void onError(HttpRequest request, Exception ex) {
        Logger.w("StationInfoHoldFragment", "refresh failed");
        if ((request.getUrl() != null) && (request.getUrl().equals("stationmaster"))) {
            // On a failed request the cached copy for this station is used instead.
            storeStationMaster(StationInfoCache.getCachedStationMaster(stationId));
        }
    }

    private void storeStationMaster(String data) {
        // A null response, or a cache miss, keeps the previous static data and notifies no one.
        if (data == null) return;
        stationMaster = new StationInfo(data);
        notifyStationMasterObserver();
    }

    /**
     * Static, so children can read the data without a reference to this fragment; it is null until
     * the first successful parse.
     */
    public static StationInfo getStationMaster() {
        return stationMaster;
    }

    @Override
    public void onPause() {
        // Reads the field into a local before the null check and cancel.
        HttpRequest request = stationRequest;
        if (request != null) {
            request.cancel();
        }
        // Ends the timed event that onResume started under the same name.
        AnalyticsManager.endFlurryTimedEvent("Station Information Screen");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The observer is dropped first so no notification reaches a destroyed child; any
            // exception from the child transaction is ignored.
            observer = null;
            androidx.fragment.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (!childStack.isEmpty()) {
                // Only the top child is popped and removed in this transaction.
                ft.remove(childStack.pop());
                ft.commit();
            }
        } catch (Exception ignored) {

        }
    }

    private ArrayList<Line> getLines(int id) {
        // Lines serving the station in the current graph, passed to the coverage view; the false
        // flag is forwarded to the graph unchanged.
        return stationData.getLinesAtStation(id, false);
    }

    public void returnToMap() {
        if (getActivity() != null) {
            try {
                // The slide-down exit uses the platform's short animation time, and the map screen
                // is shown only when the animation ends.
                Animation exit = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                exit.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                exit.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            getHomeActivity().switchToFragment("MXMapFragment");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                if (getView() != null) {
                    getView().startAnimation(exit);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // If loading or starting the animation throws, the switch happens at once instead.
                getHomeActivity().switchToFragment("MXMapFragment");
            }
        } else {
            getHomeActivity().switchToFragment("MXMapFragment");
        }

    }


    private void updateFavouriteStars() {
        // Removes the two marker spans from the end before appending them again: for "Bank" plus
        // two two-space spans, 8 characters minus 2 minus 2 leaves "Bank", so the markers never
        // pile up.
        nameView.setText(nameView.getText().subSequence(0, nameView.length() - homeSpan.length() - workSpan.length()));
        if (!(AccountManager.getInstance().isSignedIn() || FavouriteManager.isSupportedCity)) {
            // Zero bounds keep the span in the text but draw nothing, so the trimming arithmetic
            // stays the same whether or not a marker shows.
            homeIcon.setBounds(0, 0, 0, 0);
            nameView.append(homeSpan);
            workIcon.setBounds(0, 0, 0, 0);
            nameView.append(workSpan);
        } else {
            // The station is looked up as a search result to set isHome and isWork, which the
            // route button later passes to the tagged-places screen.
            searchResult = new StationSearchResult(stationData.getStationName(stationId), (short) stationId, SearchableLocation.Type.STATION);
            isHome = FavouriteLocationManager.isFavourite(searchResult, "home");
            isWork = FavouriteLocationManager.isFavourite(searchResult, "work");

            if (isHome) {
                Logger.d("StationInfoHoldFragment", "favourite found for home show filled in star");
                // A favourite gets a 20 dp square icon, shown in place of the second space of its
                // span.
                homeIcon.setBounds(0, 0, Utils.dpToPx(20), Utils.dpToPx(20));
                nameView.append(homeSpan);
            } else {
                Logger.d("StationInfoHoldFragment", "favourite doesnt exist show empty star");
                homeIcon.setBounds(0, 0, 0, 0);
                nameView.append(homeSpan);
            }
            if (isWork) {
                Logger.d("StationInfoHoldFragment", "favourite found for work show filled in star");
                workIcon.setBounds(0, 0, Utils.dpToPx(20), Utils.dpToPx(20));
                nameView.append(workSpan);
            } else {
                Logger.d("StationInfoHoldFragment", "favourite doesnt exist show empty star");
                workIcon.setBounds(0, 0, 0, 0);
                nameView.append(workSpan);
            }
        }
    }

    /**
     * Sends the combined height of the content holder and header to the map fragment as padding,
     * so map content is not hidden under the panel.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                if (getView() != null) {
                    getHomeActivity().getMapFragment().refreshPadding(contentHolder.getHeight() + headerLayout.getHeight());
                    // Removed after the first layout with a view, so the padding is set once per
                    // resume rather than on every layout pass.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected String getIndexName() {
        return "Station Information Screen";
    }

    @Override
    protected String getScreenPath() {
        return "StationInfoFragment";
    }


}
