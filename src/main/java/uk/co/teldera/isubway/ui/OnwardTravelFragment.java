/*
 * Shows a station's onward travel screen: a map centred on the station with a marker, above a list
 * of ways to continue the journey. onCreate fetches the route graph, and onCreateView then looks
 * up the station from the "station-id" argument, starts the MapView and fills the list through
 * loadOnwardOptions. onMapReady places the marker later, so the station must already be found when
 * the map callback fires. Tapping a row goes through onItemClicked to onOptionSelected, which
 * opens walking directions or another app and logs an analytics event. Rows that carry routes draw
 * them as wrapped rows of labels sorted by RouteNameComparator.
 */
package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

/**
 * Forwards its lifecycle calls to the MapView, as the Maps SDK needs for a MapView hosted in a
 * fragment, and rebuilds its list when the station master changes.
 */
public class OnwardTravelFragment extends BaseFragment implements OnMapReadyCallback, StationInfoFragment2.StationMasterObserver {

    /**
     * Set in onCreateView; onPause and onResume call it without a null check, so they rely on the
     * view having been created.
     */
    MapView mapView;
    private OnwardTravelAdapter travelAdapter;
    /**
     * Set when the map is delivered to onMapReady and cleared again in onPause.
     */
    private GoogleMap googleMap;
    /**
     * Read from the "station-id" argument; it stays 0 when no arguments were passed.
     */
    private int stationId;
    /**
     * Looked up from stationId in onCreateView; onMapReady, openWalkingDirections and
     * getStationLatLng read its latitude and longitude strings.
     */
    private StationData station;

    /**
     * Route graph for StationInfoFragment.activeMap, fetched in onCreate so onCreateView can look
     * up the station, and released in onDestroy.
     */
    private RouteGraph dataManager;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the graph reference, then passes destruction on to the MapView, which is null if
        // no view was ever created.
        dataManager = null;
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the pause on to the MapView and forgets the map instance it delivered.
        mapView.onPause();
        googleMap = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the drawer toggle and shows the navigation bar while this screen is open.
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().showNavigationBar();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        // Get the route graph for the active map
        dataManager = DataManager.getGraph(StationInfoFragment.activeMap);
    }

    /**
     * Rebuilds the whole list on every call, with the walking entry always first. travelAdapter
     * must already exist, so this only works once onCreateView has run, including when reached
     * through onStationMasterChanged.
     */
    private void loadOnwardOptions() {
        ArrayList<OnwardTravelItem> items = new ArrayList<>();
        OnwardTravelItem item;

        // The walking row has no package name, so onOptionSelected routes it by isWalking;
        // tintIcon makes the adapter tint its icon with the inverse base colour.
        item = new OnwardTravelItem();
        item.title = getString(R.string.walking);
        item.subtitle = getString(R.string.maps);
        item.iconResId = R.drawable.walk_route_logo;
        item.tintIcon = true;
        item.isWalking = true;
        items.add(item);
        if ("newyork".equals("tubemap"))
        {
            // Bus app promotion
            item = new OnwardTravelItem();
            item.iconResId = R.drawable.bus_times_london_logo;
            if (StationInfoFragment2.getStationMaster() != null)
                item.routes = StationInfoFragment2.getStationMaster().getBuses();
            item.subtitle = "Bus London";
            item.packageName = "com.teldera.buslondon";
            item.launchAction = "com.teldera.buslondon.LAUNCH_NEARBY";
            item.title = String.format(Locale.getDefault(), "%s %s", getString(R.string.by), "Bus");
            items.add(item);

            // myTrains
            item = new OnwardTravelItem();
            item.iconResId = R.drawable.my_trains_logo;
            item.subtitle = "myTrains";
            item.packageName = "com.teldera.railplanner";
            item.launchAction = "com.teldera.railplanner.LAUNCH_NEARBY";
            item.title = String.format(Locale.getDefault(), "%s %s", getString(R.string.by), "Train");
            items.add(item);
        }

        // setItems copies the rows into the adapter's own list, then notifyDataSetChanged redraws
        // the ListView.
        travelAdapter.setItems(items);
        travelAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onward_travel_fragment_layout, parent, false);
        // Pads the top by the toolbar's current height so the content starts below the toolbar.
        root.setPadding(root.getPaddingStart(), getHomeActivity().getToolbar().getHeight(), root.getPaddingEnd(), root.getPaddingBottom());
        ListView lv = root.findViewById(R.id.onwardTravelListView);
        this.mapView = root.findViewById(R.id.onwardTravelMap);
        // MapView needs onCreate passed on before use; getMapAsync later calls onMapReady on this
        // fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        if (this.getArguments() != null) {
            stationId = getArguments().getInt("station-id");
            // The graph was fetched in onCreate, which runs before this method.
            station = dataManager.findStationById(stationId);
        }
        if (getActivity() != null) {
            // Titles the screen with the station's display name from the active map's graph.
            getActivity().setTitle(DataManager.getGraph(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        }

        travelAdapter = new OnwardTravelAdapter();
        lv.setAdapter(travelAdapter);
        lv.setOnItemClickListener((adapterView, view, i, l) -> OnwardTravelFragment.this.onItemClicked(adapterView, view, i, l));

        loadOnwardOptions();

        return root;
    }

    private void onItemClicked(AdapterView adapterView, View view, int position, long id) {
        // Any exception from opening a target or logging is printed and swallowed, so a failed tap
        // leaves the screen as it was.
        try {
            onOptionSelected(adapterView.getAdapter(), position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Plain road map with the indoor level picker, my-location button and zoom controls turned
        // off.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Latitude and longitude are stored as strings and parsed here; a value that is not a
        // number throws NumberFormatException.
        LatLng pos = new LatLng(Double.parseDouble(station.latitude), Double.parseDouble(station.longitude));

        googleMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(DataManager.getGraph(StationInfoFragment.activeMap).getStationDisplayName(stationId)));

        // Centres on the station at zoom level 18 with no animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 18));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clears any items already in the menu before the base class runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void selectMapScreen() {
        // Goes to the fragment registered as "StationInfoHoldFragment".
        getHomeActivity().showFragment("StationInfoHoldFragment");
    }

    @Override
    public boolean isIndexable() {
        // Navigates away first, then reports the screen as indexable.
        this.selectMapScreen();
        return true;
    }

    private void onOptionSelected(Adapter adapter, int position) {

        Map<String, String> params = new HashMap<>();
        // Every event carries the station name, looked up in the graph at
        // DataManager.currentIndex.
        params.put("station-name", DataManager.getGraph(DataManager.currentIndex).getStationDisplayName(stationId));

        OnwardTravelItem item = (OnwardTravelItem) adapter.getItem(position);

        // Checks run in order: walking first, then any row with a package name; any other row only
        // logs the cycle event.
        if (item.isWalking) {
            openWalkingDirections();
            AnalyticsManager.logFlurryEventWithParams("Onward Travel Walking Selected", params);
        } else if (item.packageName != null) {
            openAppOrStore(item.packageName, item.launchAction);
            // The launch has already been attempted when canOpenPackage runs; if it throws, the
            // event is still logged but may lack "Installed".
            try {
                params.put("Destination App", item.packageName);
                params.put("Installed", Utils.canOpenPackage(item.packageName) + "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AnalyticsManager.logFlurryEventWithParams("Onward Travel Promotion Selected", params);
        } else {
            AnalyticsManager.logFlurryEventWithParams("Onward Travel Cycle Selected", params);
        }
    }

    private void openWalkingDirections() {
        // Builds a Google Maps walking-directions URL from the current location to the station,
        // inserting the stored coordinate strings as they are; ACTION_VIEW lets the system pick
        // the app that handles it.
        String uri = String.format(Locale.getDefault(), "http://maps.google.com/maps?saddr=Current+Location&daddr=%s,%s&directionsmode=walking&dirflg=w", station.latitude, station.longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    private LatLng getStationLatLng() {
        // Same parsing as onMapReady, so the same strings must hold numbers.
        return new LatLng(Double.parseDouble(station.latitude), Double.parseDouble(station.longitude));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the resume on to the MapView and names the analytics screen.
        mapView.onResume();
        AnalyticsManager.setFragmentScreen(this, "Station - Onward Travel");
    }

    private void openAppOrStore(String packageName, String launchNearbyIntent) {
        LatLng loc = getStationLatLng();
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", loc.latitude, loc.longitude);

        // Only the bus app has a store fallback, shown when it cannot be opened; otherwise
        // launchApp is called with the package.
        if (packageName.equals("com.teldera.buslondon") && !Utils.canOpenPackage("com.teldera.buslondon")) {
            Utils.openBusAppInStore(getActivity());
        } else {
            Utils.launchApp(getActivity(), packageName);
        }
    }

    @Override
    public void onStationMasterChanged() {
        loadOnwardOptions();
    }

    private void addRouteLabels(String[] routes, LinearLayout layout) {
        // Add each of the bus routes
        ArrayList<String> routeNames = new ArrayList<>();
        for (String s : routes)
            if (!routeNames.contains(s))
                routeNames.add(s);

        layout.removeAllViews();

        // The check uses the raw array length: a single route hides the layout, while two copies
        // of one name still show it with one label.
        if (routes.length > 1) {
            layout.setVisibility(View.VISIBLE);

            Collections.sort(routeNames, new RouteNameComparator());

            // Works out how many labels fit in a row: each takes wp pixels plus 8 for its margins,
            // and integer division rounds down. With a 1080 px display and wp of 126 px, 1080 /
            // 134 gives 8 labels per row.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int dw = p.x;
            int wp = Utils.dpToPx(42);
            int wpc = (int) Math.floor(dw / (wp + 8));

            LinearLayout layoutToUse = createRowLayout();
            int counterTotal = 0;

            for (String routeName : routeNames) {
                // Start a new row once the current one is full
                if (counterTotal == wpc) {
                    layout.addView(layoutToUse);
                    layoutToUse = createRowLayout();
                    counterTotal = 0;
                }

                TextView tv = createRouteLabel(routeName, wp);

                layoutToUse.addView(tv);

                counterTotal++;
            }

            // Adds the last, possibly partial row; ten routes at eight per row give a full row of
            // eight and then this row of two.
            layout.addView(layoutToUse);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Each row is a full-width horizontal LinearLayout that starts from the leading edge.
     */
    private LinearLayout createRowLayout() {
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setGravity(Gravity.START);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(10, 4, 10, 4);
        return container;
    }

    /**
     * Labels have a fixed width so the per-row count in addRouteLabels holds; the 4 px side
     * margins make up the 8 px it allows per label.
     */
    private TextView createRouteLabel(String routeName, int width) {
        TextView tv = new TextView(getActivity());

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        tv.setPadding(10, 5, 10, 5);

        p.setMargins(4, 0, 4, 0);
        tv.setLayoutParams(p);
        tv.setText(routeName);
        // The view id comes from the name's hash; names are de-duplicated first, so labels in one
        // layout never share a name.
        tv.setId(routeName.hashCode());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // Names starting with "N" get the night background; routeName must not be empty, since its
        // first character is read.
        char nightChar = "N".charAt(0);
        if (routeName.charAt(0) == nightChar) {
            tv.setBackgroundResource(R.drawable.bus_route_night_background);
        } else {
            tv.setBackgroundResource(R.drawable.bus_route_background);
        }

        return tv;
    }

    @Override
    protected String getIndexName() {
        return "Onward Travel Screen";
    }

    @Override
    protected String getScreenPath() {
        return "OnwardTravelFragment";
    }

    /**
     * One list row: a set packageName marks a row that opens another app, iconResId 0 means no
     * icon, and routes, when set, are drawn as labels under the row.
     */
    public class OnwardTravelItem {
        String title;
        String subtitle;
        String[] routes;
        int iconResId = 0;
        boolean tintIcon = false, isWalking = false;
        public String packageName;
        public String launchAction;
    }

    private class OnwardTravelAdapter extends BaseAdapter {

        /**
         * Owned by the adapter; setItems replaces its contents, not the list object.
         */
        ArrayList<OnwardTravelItem> items = new ArrayList<>();

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        void setItems(ArrayList<OnwardTravelItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public OnwardTravelItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;
            // Inflates a row only when none is recycled, and keeps its child views in a
            // RowViewHolder tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                convertView = ((Activity) OnwardTravelFragment.this.getContext()).getLayoutInflater().inflate(R.layout.onward_travel_row_layout, parent, false);

                viewHolder = new RowViewHolder();
                viewHolder.titleView = convertView.findViewById(R.id.onwardTravelRowLabel);
                viewHolder.appNameView = convertView.findViewById(R.id.onwardTravelAppName);
                viewHolder.iconView = convertView.findViewById(R.id.onwardTravelRowImage);
                viewHolder.routeLayout = convertView.findViewById(R.id.onwardTravelRouteLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder) convertView.getTag();
            }

            OnwardTravelItem item = this.getItemAt(position);

            viewHolder.titleView.setText(item.title);

            viewHolder.appNameView.setText(item.subtitle);

            // Icon and route views are set on every bind, because a recycled row may still show
            // the previous item's icon or routes.
            if (item.iconResId != 0) {
                if (item.tintIcon) {
                    viewHolder.iconView.setImageDrawable(Utils.getTintedDrawable(item.iconResId, R.color.inverse_base_colour));
                } else {
                    viewHolder.iconView.setImageResource(item.iconResId);
                }
            } else {
                viewHolder.iconView.setImageBitmap(null);
            }

            if (item.routes != null) {
                viewHolder.routeLayout.setVisibility(View.VISIBLE);
                // Rebuilds the labels on each bind; addRouteLabels clears the layout first.
                addRouteLabels(item.routes, viewHolder.routeLayout);
            } else {
                viewHolder.routeLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        private class RowViewHolder {
            TextView titleView;
            TextView appNameView;
            ImageView iconView;
            LinearLayout routeLayout;
        }
    }

    /**
     * Sorts route names by value when both are numeric, otherwise with String.compareTo: "2" comes
     * before "10" because 2 - 10 is negative, while "10" comes before "M5" because '1' sorts
     * before 'M'.
     */
    private class RouteNameComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            return compareNaturally((String) a, (String) b);
        }

        public int compareNaturally(String strA, String strB) {
            int result;

            if (Utils.isNumeric(strA) && Utils.isNumeric(strB)) {
                int i = Integer.valueOf(strA), j = Integer.valueOf(strB);
                result = i - j;
            } else {
                result = strA.compareTo(strB);
            }

            return result;
        }
    }
}
