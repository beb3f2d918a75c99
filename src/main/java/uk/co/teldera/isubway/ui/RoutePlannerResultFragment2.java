/*
 * Shows one planned journey as a scrolling list of route rows with a summary header and, when the
 * carriage-exit product is unlocked, a footer listing exits per carriage. onCreateView reads the
 * route from RoutePlannerState, and buildRouteSegments turns its legs into RouteLeg rows. The same
 * pass fills the station, change and minute counters that the header displays, and attaches
 * carriage-exit segment lists to the rows. The options menu and toggleFavourite add or remove the
 * origin/destination pair as a favourite, mirror the change to CloudSync and rebuild the menu. The
 * route is held in a static field, so every instance of this screen shares it.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.CloudSync;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.datamanager.ServiceTimeZone;
import uk.co.teldera.isubway.model.route.RouteSegment;
import uk.co.teldera.isubway.model.route.RouteSegmentList;
import uk.co.teldera.isubway.model.route.RouteStop;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.model.routeplanner.RouteLeg;
import uk.co.teldera.isubway.model.routeplanner.RoutePlannerAdapter;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RouteJsonUtils;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * The route rows are built from the static route field, and the counters are written by
 * buildRouteSegments. onCreateView reads the counters after that call.
 */
public class RoutePlannerResultFragment2 extends BaseFragment {

    /**
     * Static, so it is shared by all instances of this screen and outlives any one of them.
     * onCreateView sets it from RoutePlannerState.currentPlanner, and the menu and favourite code
     * read it later.
     */
    private static RouteResult routeResult = null;
    /**
     * Line graph for the selected network. addSegment uses it to resolve line codes and names, so
     * it must be set before buildRouteSegments runs.
     */
    private RouteGraph dataManager;
    private int totalMinutes = 0;
    /**
     * Number of intermediate stations: the station count minus origin and destination, never below
     * zero.
     */
    private int stationCount;
    /**
     * Raw count of route legs. The header shows one less than this as the number of changes.
     */
    private int changeCount;
    private View snackBar;
    /**
     * True when the product list contains the carriage-exit product id. Together with the purchase
     * flag it decides the hint row, the store shortcut and the exit footer.
     */
    private boolean hasCarriageExitData;
    /**
     * True when the in-app billing manager reports the carriage-exit product as unlocked.
     */
    private boolean carriageExitsPurchased;

    @Override
    protected String getScreenPath() {
        return "RoutePlannerResultFragment";
    }

    public void refreshRoutes() {
    }

    @Override
    protected String getIndexName() {
        return "Route Planner Result Screen";
    }

    @Override
    public void selectMapScreen() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The header is inflated with no parent, so it is not attached until the list adds it as a
        // header view.
        View v = inflater.inflate(R.layout.planner_result_activity_layout, container, false);

        View headerView = inflater.inflate(R.layout.planner_result_activity_header_layout, null, false);
        headerView.setClickable(false);
        
        if (getActivity() != null){

            getActivity().setTitle(getString(R.string.route_planner_result_title));

        }

        if (getContext() != null){

            // Counts every time this screen's view is created. The count lives in a private
            // preferences file so it persists across launches.
            SharedPreferences prefs = getContext().getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE);
            int currentTotal = prefs.getInt("RouteSummaryNumberOfJourneyDetailsViewed", 0);
            currentTotal++;
            prefs.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed", currentTotal).apply();

        }

        // Any exception from the product list or the billing manager leaves both flags false. The
        // exit hint, store shortcut and exit footer then all stay off.
        try {

            hasCarriageExitData = ProductResources.getProductList().contains("tube_exits");
            carriageExitsPurchased = IabManager.getInstance().isUnlocked("tube_exits");
            Logger.info("RoutePlannerResultFragment", "user has carriage exits? " + carriageExitsPurchased);

        }
        catch (Exception e){

            hasCarriageExitData = false;
            carriageExitsPurchased = false;

        }


        // Graph and route must be loaded before buildRouteSegments, which dereferences both. With
        // no current route the bare layout is returned and no list is populated.
        dataManager = DataManager.getGraph(RoutePlannerState.initialIndex);
        routeResult = RoutePlannerState.currentPlanner;
        if (routeResult == null) {
            return v;
        }

        // Get the segments from the route results
        ArrayList<RouteLeg> lines = buildRouteSegments();

        snackBar = v.findViewById(R.id.snack_bar_layout);

        ListView list = (ListView) v.findViewById(R.id.routeList);

        // The summary header is only shown for non-expanded results, but its fields are still
        // filled below even when it is not attached.
        if (!routeResult.isExpanded()) {
            // Add the header to the list
            list.addHeaderView(headerView, null, false);
        }

        // Summary fields
        TextView timeZoneSummary = (TextView) headerView.findViewById(R.id.route_timezone_summary);

        TextView minutes = (TextView) headerView.findViewById(R.id.route_summary_minutes);
        minutes.setText("" + totalMinutes);

        TextView stations = (TextView) headerView.findViewById(R.id.route_summary_stations);
        stations.setText("" + stationCount);

        TextView changes = (TextView) headerView.findViewById(R.id.route_summary_changes);
        // Legs minus one gives the number of changes. For example, 3 legs show 2 changes. Zero
        // stays zero instead of showing -1.
        changes.setText("" + (changeCount != 0 ? changeCount - 1 : changeCount ));

        TextView stationsTitle = (TextView) headerView.findViewById(R.id.route_summary_stations_title);
        if (stationCount <= 0) {
            stations.setVisibility(View.GONE);
            stationsTitle.setVisibility(View.GONE);
        } else {
            stations.setVisibility(View.VISIBLE);
            stationsTitle.setVisibility(View.VISIBLE);
        }
        
        TextView changesTitle = (TextView) headerView.findViewById(R.id.route_summary_changes_title);
        // One leg or fewer means no change, so the change count and its title are hidden.
        if (changeCount <= 1) {
            changes.setVisibility(View.GONE);
            changesTitle.setVisibility(View.GONE);
        } else {
            changes.setVisibility(View.VISIBLE);
            changesTitle.setVisibility(View.VISIBLE);
        }
        
        if ("newyork".equals("newyork") || "newyork".equals("hamburg")) {

            int currentTimeZone = RoutePlannerState.selectedIndex;
            ServiceTimeZone timeZone;
            // Multi-modal routes show the schedule name for the selected time zone index, falling
            // back to the graph's default time zone when the index has no match. Other routes show
            // the realtime label, but the field is then hidden.
            if (routeResult.isMultiModal()) {
                timeZone = dataManager.findTimeZone(currentTimeZone);
                if (timeZone == null) {
                    // Set to the default schedule
                    timeZone = dataManager.findTimeZone(dataManager.getDefaultTimezoneId());
                }
                timeZoneSummary.setText(timeZone.getTimeZoneName());
            } else {
                timeZoneSummary.setText(getString(R.string.realtime));
                timeZoneSummary.setVisibility(View.GONE);
            }

        } else {
            timeZoneSummary.setVisibility(View.GONE);
        }

        RoutePlannerAdapter adapter = new RoutePlannerAdapter(getActivity(), R.layout.route_item,
                lines);

        // The hint is tied to whether exit data exists for this network, and the disabled flag to
        // whether the product is already owned.
        adapter.setShowHint(hasCarriageExitData);
        adapter.setDisabled(carriageExitsPurchased);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only users without the purchase, on a network with exit data, get the store
                // shortcut. ListView positions count the header view when it is attached, so
                // position 2 is measured from the top of the whole list including the header.
                if (hasCarriageExitData && !carriageExitsPurchased) {

                    if (position == 2){

                        openCarriageExitsStore();

                    }

                }

            }
        });


        // The last row carries the end-station exit data, when buildRouteSegments attached any as
        // toStop.
        RouteLeg finalLeg = null;

        if (lines.size() > 0){

            finalLeg = lines.get(lines.size() - 1);

        }


        // toStop is only set by buildRouteSegments when exits are purchased and the last segment
        // list has at least one stop. Otherwise no footer is added.
        if (carriageExitsPurchased && finalLeg != null

                && finalLeg.toStop != null){

            ArrayList<RouteSegment> segmentList = finalLeg.toStop.segments;

            if (segmentList.size() > 0){

                View footerView = inflater.inflate(R.layout.route_results_station_exit_layout, null, false);

                LinearLayout exitLayout = (LinearLayout) footerView.findViewById(R.id.exit_layout);

                ImageView segmentImage = (ImageView) footerView.findViewById(R.id.segmentImage);

                // Sorts the carriage segments by status in ascending order. Status 1, 2 and 3 are
                // shown as front, middle and back, so the footer lists carriages in that order.
                Collections.sort(segmentList, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareStatus((RouteSegment) o1, (RouteSegment) o2);
                    }

                    public int compareStatus(RouteSegment e1, RouteSegment e2) {
                        int s1 = e1.getStatus();
                        int s2 = e2.getStatus();

                        return s1 - s2;
                    }
                });


                // Each segment becomes one carriage block in the footer, and segments with no
                // stops are skipped. The stops inside a block are sorted by numeric exit code
                // first.
                for (RouteSegment segment : segmentList){

                    ArrayList<RouteStop> stopList = segment.getStops();

                    if (stopList.size() > 0){

                        Collections.sort(stopList, new ExitNumberComparator());

                        LinearLayout carriageLayout = (LinearLayout) inflater.inflate(R.layout.route_carriage_item, null, false);

                        TextView carriageNumberView = (TextView) carriageLayout.findViewById(R.id.carriageNumber);

                        TextView exitTitleView = (TextView) carriageLayout.findViewById(R.id.exitTitle);

                        if ("newyork".equalsIgnoreCase("newyork")){

                            exitTitleView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.newyork_exit_red));

                            exitTitleView.setPadding(Utils.dpToPx(4.0F), 0, Utils.dpToPx(4.0F), Utils.dpToPx(8.0F));

                            // Status values other than 1, 2 and 3 leave the carriage label at its
                            // layout default.
                            if (segment.getStatus() == 1){

                                carriageNumberView.setText(capitalise(getString(R.string.front)));

                            }
                            else if (segment.getStatus() == 2){

                                carriageNumberView.setText(capitalise(getString(R.string.middle)));

                            }
                            else if (segment.getStatus() == 3){

                                carriageNumberView.setText(capitalise(getString(R.string.back)));

                            }

                        }
                        else {

                            // Other networks label the carriage by its raw status number, for
                            // example "Carriage 2".
                            carriageNumberView.setText(getString(R.string.carriage) + " " + segment.getStatus());

                        }



                        LinearLayout exitsLinearLayout = (LinearLayout) carriageLayout.findViewById(R.id.station_exit_linear_layout);

                        for (RouteStop stop : stopList){

                            View exitView = inflater.inflate(R.layout.station_exit_layout, null, false);

                            TextView exitNumber = (TextView) exitView.findViewById(R.id.exit_number);

                            TextView exitName = (TextView) exitView.findViewById(R.id.exit_name);

                            if ("newyork".equals("paris")){

                                exitNumber.setText(stop.code);

                                exitNumber.setTextColor(getResources().getColor(R.color.white));

                            }
                            else {

                                exitNumber.setVisibility(View.GONE);

                            }

                            // A stop with a null or empty name keeps the exit name text from the
                            // layout.
                            if (stop.name != null && stop.name.length() > 0){

                                exitName.setText(stop.name);

                            }


                            exitsLinearLayout.addView(exitView);

                        }

                        exitLayout.addView(carriageLayout);

                    }

                }

                // The footer is added after the adapter is set. The background tiling is applied
                // last, to the segment image inside the footer.
                list.addFooterView(footerView);

                repeatBackground(segmentImage);

            }

        }

        // Rebuilds the options menu now that routeResult is set, so the add/remove favourite icon
        // matches the current route.
        getActivity().invalidateOptionsMenu();

        //Consumer Flow Reviews
        ConsumerFlowHelper.incrementRoutePlannerCounter(getContext());
        
        return v;
        
    }

    /**
     * Used as the snackbar undo action. It toggles the favourite back silently, so undoing does
     * not show another snackbar.
     */
    private View.OnClickListener undoClickListener = v -> onUndoFavouriteClick(v);
    private void onUndoFavouriteClick(View v) {
        AnalyticsManager.logEvent("Route Planner Result Undo Favourite");
        toggleFavourite(true);
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, for example "middle"
     * becomes "Middle". Null or empty text is returned as given.
     */
    private String capitalise(String text){

        if (text != null && text.length() > 0){

            String first = "" + Character.toUpperCase(text.charAt(0));

            first = first + text.substring(1);

            return first;

        }

        return text;

    }

    // Repeats the view's bitmap background vertically
    private static void repeatBackground(View view) {
        Drawable drawable = view.getBackground();

        // Only bitmap backgrounds can tile, so any other drawable, or no background at all, is
        // left untouched.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return;
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        // mutate gives this view its own drawable state, so the repeat tile mode does not spread
        // to other views that share the same bitmap resource.
        bitmapDrawable.mutate();
        bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for option menu callbacks so onCreateOptionsMenu runs for this screen.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If routeResult is null or a menu item is missing, the exception is printed and the menu
        // may be left partly built.
        try {
            menu.clear();
            inflater.inflate(R.menu.route_result, menu);

            // Only one of the two favourite items is kept: remove when the pair is already a
            // favourite, add otherwise. The other item is hidden and then removed.
            if (FavouriteManager.isFavourite(routeResult.getOrigin(), routeResult.getDestination())) {
                menu.findItem(R.id.menu_remove_favourite).setIcon(
                        Utils.getDrawable(R.drawable.ic_plan_route_remove));
                menu.findItem(R.id.menu_add_favourite).setVisible(false);
                menu.findItem(R.id.menu_remove_favourite).setVisible(true);
                menu.removeItem(R.id.menu_add_favourite);
            } else {
                menu.findItem(R.id.menu_add_favourite).setIcon(
                        Utils.getDrawable(R.drawable.ic_plan_route_add));
                menu.findItem(R.id.menu_remove_favourite).setVisible(false);
                menu.findItem(R.id.menu_add_favourite).setVisible(true);
                menu.removeItem(R.id.menu_remove_favourite);
            }
        }
        catch (Exception e){

            e.printStackTrace();

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items call the same toggle, which checks the stored state itself. Whichever item is
        // visible therefore flips the favourite, and a snackbar with undo is shown.
        if (item.getItemId() == R.id.menu_add_favourite) {
            AnalyticsManager.logEvent("Route Planner Result Add Favourite");
            toggleFavourite(false);
        } else if (item.getItemId() == R.id.menu_remove_favourite) {
            AnalyticsManager.logEvent("Route Planner Result Remove Favourite");
            toggleFavourite(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggle the route to/from favourites.
     *
     * @return the result of adding or removing the favourite
     */
    private boolean toggleFavourite(boolean silent) {

        // Returns false when there is no route or when an exception is thrown before a result is
        // assigned.
        boolean result = false;
        if (routeResult == null) {
            return result;
        }

        RouteResult route = routeResult;
        SearchableLocation origin = route.getOrigin();
        SearchableLocation destination = route.getDestination();

        try {

            // An endpoint titled as the current location is replaced by the station nearest its
            // coordinates. Favourites are then stored and compared against stations rather than a
            // moving position.
            if (routeResult.getOrigin().getTitle()
                    .equalsIgnoreCase(getResources().getString(R.string.current_location))) {

                origin = FavouriteManager.locationToStation(RouteJsonUtils.parseLatLng(routeResult.getOrigin()
                        .getCoordinates()));
            }

            if (routeResult.getDestination().getTitle()
                    .equalsIgnoreCase(getResources().getString(R.string.current_location))) {
                destination = FavouriteManager.locationToStation(RouteJsonUtils.parseLatLng(routeResult.getDestination()
                        .getCoordinates()));
            }

            // The favourite state is checked with the resolved endpoints, so a current-location
            // route matches a favourite saved for its nearest station.
            if (FavouriteManager.isFavourite(origin, destination)) {
                result = FavouriteManager.removeFavourite(origin, destination);
                // Remove this favourite from the online store
                CloudSync.getInstance().removeRoute(origin, destination);

                if (!silent) {
                    // Show the un-favourite notice
                    Utils.makeSnackbar(snackBar, R.string.favourite_removed, Snackbar.LENGTH_LONG).setAction(R.string.undo,
                            undoClickListener).show();
                }
            } else {

                if (TagContainerManager.getConfigValue("fakestring") != null
                        && TagContainerManager.getConfigValue("fakestring").equals("nothing")){

                    result = FavouriteManager.addFavourite(origin, destination);

                }
                else {

                    result = false;

                }

                result = FavouriteManager.addFavourite(origin, destination);
                // Add this favourite to the online store
                CloudSync.getInstance().saveRoute(origin, destination);

                if (!silent) {
                    // Show the favourite notice
                    Utils.makeSnackbar(snackBar, R.string.favourite_added, Snackbar.LENGTH_LONG).setAction(R.string.undo,
                            undoClickListener).show();

                    Bundle params = new Bundle();
                    // Logs the coordinates of both endpoints joined by " - " as the chosen
                    // stations.
                    params.putString("Station_Chosen", origin.getCoordinates() + " - " + destination.getCoordinates());

                    AnalyticsManager.logFirebaseEventBundle("Set_Favourites", params);


                }

            }

        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // Rebuilds the menu so that onCreateOptionsMenu swaps the add and remove items to match
        // the new state.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the graph on each start, in case the selected network index changed while the
        // screen was stopped.
        dataManager = DataManager.getGraph(RoutePlannerState.initialIndex);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onResume() {
        super.onResume();

        // Starts a timed analytics event, and onPause ends it, so the two calls must stay paired.
        AnalyticsManager.logFlurryEventWithFlag("Route Planner Result Screen", true);

        AnalyticsManager.setFragmentScreen(this, "Menu - JP - Summary");

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();

    }

    @Override
    public void onPause() {
        AnalyticsManager.endFlurryTimedEvent("Route Planner Result Screen");
        super.onPause();
    }

    /**
     * Builds the display rows from the route legs. For two legs A then B the rows are: start (0)
     * from A's origin; half (4) and change (1) at A's destination, timed by B's departure; then
     * half (4) and end (2) at B's destination. That gives five rows in the order 0,4,1,4,2.
     */
    private ArrayList<RouteLeg> buildRouteSegments() {

        ArrayList<RouteLeg> lines = new ArrayList<>();

        int index = 0;

        ArrayList<RouteResultLeg> legs = routeResult.getLegs();
        // Runs one pass more than there are legs, so the final pass produces the end rows.
        // legs.get(0) is read on the first pass, so the route must have at least one leg.
        for (int i = 0; i < legs.size() + 1; i++) {

            index = 0;
            // index is the previous leg, clamped to 0. Passes 0 and 1 therefore both read the
            // first leg: once for its start and once for its end or change.
            if (i - 1 >= 0) {
                index = i - 1;
            }

            RouteResultLeg leg = legs.get(index);
            // A leg missing its origin, destination or line adds no rows on that pass.
            if (leg.fromLocation == null || leg.toLocation == null || leg.line == null) {
            } else if (i == 0) {
                String text = formatTime(leg.departureTime);

                String nearestStation = null;
                // For multi-modal routes whose origin is not a station, the label reads "nearest
                // station" followed by the origin title. A point-of-interest start uses its street
                // instead.
                if (routeResult.isMultiModal()
                        && routeResult.getOrigin().getType() != SearchableLocation.Type.STATION) {
                    nearestStation = getString(R.string.route_planner_nearest_station) + " "
                            + routeResult.getOrigin().getTitle();
                }

                String streetName;
                if (leg.fromLocation instanceof PointOfInterest) {
                    streetName = ((PointOfInterest) leg.fromLocation).getStreet();
                } else {
                    streetName = nearestStation;
                }

                addSegment(lines, 0, leg.fromLocation.getId(), leg.fromLocation.getTitle(), leg.line.id, "", text, streetName, leg.line.code); // Start

            } else if (i == legs.size()) {
                String text = formatTime(leg.arrivalTime);

                String nearestStation = null;
                if (routeResult.isMultiModal()
                        && routeResult.getDestination().getType() != SearchableLocation.Type.STATION) {
                    nearestStation = getString(R.string.route_planner_nearest_station) + " "
                            + routeResult.getDestination().getTitle();
                }

                String streetName;
                if (leg.toLocation instanceof PointOfInterest) {
                    streetName = ((PointOfInterest) leg.toLocation).getStreet();
                } else {
                    streetName = nearestStation;
                }

                addLegSegments(lines, leg.toLocation.getId(), leg.toLocation.getTitle(), leg.line.id, leg.towards, text, streetName, leg.line.code); // End

            } else {
                // A change row shows when the next leg departs, not when this leg arrives.
                String text = formatTime(legs.get(index + 1).departureTime);
                addTransferSegments(lines, leg.toLocation.getId(), leg.toLocation.getTitle(), leg.line.id, leg.towards, text, leg.line.code); // Change
            }

        }

        // Origin and destination are not counted, so a route through 6 stations shows 4. Clamping
        // keeps routes with fewer than 2 stations at 0.
        stationCount = (routeResult.getStations().size() - 2);
        if (stationCount < 0) {
            stationCount = 0;
        }

        changeCount = routeResult.getLegs().size();
        // If there are no stations, there should be no changes either. This ensures
        // we do not see the minus 1 values in the view
        if (stationCount == 0) {
            changeCount = 0;
        }

        // Check if route is only walking
        if (routeResult.getLegs().size() == 1) {

            if (routeResult.getLegs().get(0).mode == RouteResultLeg.JourneyPlannerResultLegMode.Walking) {
                stationCount = 0;
            }

        }

        totalMinutes = routeResult.getDuration();

        if (hasCarriageExitData && carriageExitsPurchased){

            // Exit data lines up one segment list per half row, of type 4 or walking type 3, in
            // route order. Rows beyond the number of lists get none.
            ArrayList<RouteSegmentList> segmentLists =
                    SubwayApplication.getInstance().createDataProvider().buildRoutes(routeResult.getStations(), lines);

            if (segmentLists != null && segmentLists.size() > 0){

                int segmentListIndex = 0;

                for (RouteLeg routeLeg : lines){

                    if (routeLeg.segmentType == 4 || routeLeg.segmentType == 3){

                        if (segmentListIndex < segmentLists.size()){

                            routeLeg.fromStop = segmentLists.get(segmentListIndex);

                            segmentListIndex++;

                        }

                    }

                }

                boolean stops = false;

                // The last segment list is treated as the arrival station's exits. It is only
                // attached to the final row if at least one of its segments has stops.
                RouteSegmentList endSegmentList = segmentLists.get(segmentLists.size() - 1);

                if (endSegmentList != null){

                    for (RouteSegment segment : endSegmentList.segments){

                        if (segment.getStops() != null && segment.getStops().size() > 0){

                            stops = true;

                        }

                    }

                    if (stops){

                        lines.get(lines.size() - 1).toStop = endSegmentList;

                    }

                }

            }

        }

        return lines;
    }

    /**
     * Orders stops by their exit code parsed as an integer, in ascending order. If either code is
     * not numeric the pair is treated as equal, so the result of the sort depends on those pairs.
     */
    private class ExitNumberComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            return compareExitNumbers((RouteStop) o1, (RouteStop) o2);
        }

        public int compareExitNumbers(RouteStop e1, RouteStop e2) {

            int s1 = 0;
            int s2 = 0;

            try {

                s1 = Integer.valueOf(e1.code);

                s2 = Integer.valueOf(e2.code);

            }
            catch (Exception e){

                e.printStackTrace();

                return 0;

            }

            return s1 - s2;
        }
    }

    /**
     * Renders the time as zero-padded 24-hour "HH:mm" in the default time zone, for example 8:05
     * becomes "08:05". A null time gives an empty string.
     */
    private String formatTime(Date time) {
        if (time != null) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(time);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            String hourText = (hour < 10 ? "0" : "") + hour;

            int minute = cal.get(Calendar.MINUTE);
            String minuteText = (minute < 10 ? "0" : "") + minute;

            return hourText + ":" + minuteText;

        } else {

            return "";

        }
    }

    /**
     * Creates the half and end {@link RouteLeg RouteLegs} for the final leg of the route
     */
    private void addLegSegments(ArrayList<RouteLeg> segments, int lineStop, String lineName,
                                int lineId, String destination, String duration, String stopLabel, String graphColor) {

        // The half row carries the "towards" text and the end row carries the stop label. Both
        // share the arrival time.
        addSegment(segments, 4, lineStop, lineName, lineId, destination, duration, stopLabel, graphColor); // HALF
        addSegment(segments, 2, lineStop, lineName, lineId, "", duration, stopLabel, graphColor); // END STOP

    }

    /**
     * Creates the change {@link RouteLeg} that displays interchanges adjacent to line segments
     */
    private void addTransferSegments(ArrayList<RouteLeg> segments, int lineStop, String lineName,
                                     int lineId, String destination, String duration, String graphColor) {

        // Change rows pass a null stop label. The change row itself uses the generic station
        // image, not a line-coloured one.
        addSegment(segments, 4, lineStop, lineName, lineId, destination, duration, null, graphColor); // HALF

        addSegment(segments, 1, lineStop, lineName, lineId, "", duration, null, graphColor); // CHANGE STOP

    }

    /**
     * Creates a single {@link RouteLeg} of the given segment type and adds it to the list
     */
    private void addSegment(ArrayList<RouteLeg> segments, int segmentType, int lineStop,
                            String lineName, int lineId, String destination, String duration, String stopLabel, String graphColor) {

        RouteLeg r = new RouteLeg();

        r.lineName = lineName;
        r.label = stopLabel;
        r.duration = duration;
        r.lineId = lineId;

        // A null colour falls back to the code of the line at lineId in the current graph, so
        // dataManager must already be loaded.
        if (graphColor == null) {
            graphColor = dataManager.lineAt(lineId).code;
        }

        switch (segmentType) {
            case 4: // Half
                if (lineName == null) {
                    r.lineName = dataManager.getLineName(lineId);
                }
                // Half rows store the line id in cost, while stop rows store the stop id.
                r.cost = lineId;
                r.segmentType = 4;
                r.description = destination;
                r.segmentImageAsset = getString(R.string.segment_images) + "Route-Planner-Half_" + graphColor + "@2x.png";
                r.lineIconAsset = getString(R.string.line_icons) + "Line-Icon_" + graphColor + "@2x.png";

                // Walking segments are marked with type 3
                if (graphColor.equals("walking")) {
                    r.segmentType = 3;
                }
                break;

            case 0: // Start
                Logger.debug("RoutePlannerResultFragment", "segment add start " + lineStop);
                r.cost = lineStop;
                r.segmentType = 0;
                r.description = lineName;
                r.segmentImageAsset = getString(R.string.segment_images) + "Route-Planner-Top_" + graphColor + "@2x.png";
                break;

            case 1: // Change
                Logger.debug("RoutePlannerResultFragment", "segment add change " + lineStop);
                r.cost = lineStop;
                r.segmentType = 1;
                r.description = lineName;
                r.segmentImageAsset = getString(R.string.segment_images) + "Route-Planner-Station@2x.png";
                break;

            case 2: // End
                Logger.debug("RoutePlannerResultFragment", "segment add end " + lineStop);
                r.cost = lineStop;
                r.segmentType = 2;
                r.description = lineName;
                r.segmentImageAsset = getString(R.string.segment_images) + "Route-Planner-Bottom_" + graphColor + "@2x.png";
                break;

        }

        segments.add(r);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    private void openCarriageExitsStore() {

        // The store screen receives the product id to highlight, a numeric source code and an
        // origin label naming this screen.
        Bundle bundle = new Bundle();

        bundle.putString("bundleHighlightIAP", "tube_exits");

        bundle.putInt("source", 3);

        bundle.putString("origin", "RoutePlannerResults");

        getHomeActivity().showFragment("InAppBillingStoreFragment", bundle);

    }

}
