/*
 * Shows the current route plan on a street map, drawing one coloured line per leg with ring
 * markers, and lets the user step through the legs with next and previous buttons. onCreateView
 * reads the plan from RoutePlannerState and wires the controls. The map only arrives in
 * onMapReady, which sets up the camera and calls drawRoute to fill polylines and legBounds, both
 * indexed by leg. focusOnCurrentLeg and updateControls then follow stepIndex, which both buttons
 * change. With no plan or a multi-modal plan, the route controls are hidden, a fade overlay covers
 * the map and gestures are off.
 */
package uk.co.teldera.isubway.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.ui.map.overlay.RouteStageOverlay;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class StreetMapFragment extends BaseFragment implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    private RouteResult routePlan;
    private ArrayList<LatLngBounds> legBounds;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView routeTextView;
    private TextView nextLabel;
    private TextView previousLabel;
    private View snackBarLayout;
    /**
     * One slot per leg, null where drawRoute skipped a leg; focusOnCurrentLeg raises the slot that
     * matches stepIndex.
     */
    private Polyline[] polylines;

    private View fadeOverlay;

    /**
     * Runs from 0 to the number of legs; the value equal to the leg count is the arrival step,
     * which focuses on the end of the route.
     */
    private int stepIndex = 0;
    private ArrayList<Circle> circles = new ArrayList<Circle>();
    /**
     * Each marker is up to three stacked circles. A circle's z-index doubles as a tag that tells
     * the camera listener which of these radii it takes.
     */
    private static final float TOTAL_RADIUS = 1000.0f;
    private static final float INTERMEDIATE_RADIUS = 998f;
    private static final float CENTRE_RADIUS = 996f;
    private static final float TOTAL_INDEX = 997.0f;
    private static final float INTERMEDIATE_INDEX = 998.0f;
    private static final float CENTRE_INDEX = 999.0f;
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            float currentZoom = cameraPosition.zoom;
            // Example: at zoom 14 the factor is 196 / 8 = 24.5, so the outer ring is about 40.8
            // metres; at zoom 18 it is 324 / 4 = 81, about 12.3 metres, which keeps markers a
            // similar size on screen.
            float zoomFactor = (currentZoom * currentZoom) / (22.0f - currentZoom); //Factor to scale the circle with the zoom level
            float totalRadius = TOTAL_RADIUS / zoomFactor;
            float intermediateRadius = INTERMEDIATE_RADIUS / zoomFactor;
            float centreRadius = CENTRE_RADIUS / zoomFactor;
            // Circles are matched by z-index alone, so a circle in this list with any other
            // z-index keeps its radius.
            for(Circle marker : circles) {
                if(marker.getZIndex() == TOTAL_INDEX) {
                    marker.setRadius(totalRadius);
                }
                else if(marker.getZIndex() == INTERMEDIATE_INDEX) {
                    marker.setRadius(intermediateRadius);
                }
                else if(marker.getZIndex() == CENTRE_INDEX) {
                    marker.setRadius(centreRadius);
                }
            }
        }
    };

    @SuppressLint("MissingSuperCall")
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The map arrives asynchronously in onMapReady, on every resume because onPause drops it,
        // and all drawing waits until then.
        mapView.getMapAsync(this);
        // Starts a timed analytics event for this screen, which onPause ends.
        AnalyticsManager.logFlurryEventWithFlag(getScreenPath(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The map is dropped here, and onMapReady supplies it again after the next resume.
        googleMap = null;
        AnalyticsManager.endFlurryTimedEvent(getScreenPath());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mapView is null if the view was never created.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the tab becomes visible with a multi-modal plan, the user is told the street map is
        // unavailable: by a Toast when the layout has no fade overlay, otherwise by a Snackbar on
        // snackBarLayout. A failure while showing it is printed and ignored.
        if(isVisibleToUser) {
            if(routePlan != null && routePlan.isMultiModal()) {
                try {
                    if(fadeOverlay == null) {
                        Toast.makeText(getActivity(), R.string.street_map_not_available, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Utils.makeSnackbar(snackBarLayout, R.string.street_map_not_available, Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String getIndexName() {
        return "StreetMapFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_street_map, container, false);

        // The plan is read once per view creation, so a later change to the plan appears only when
        // the view is created again.
        routePlan = RoutePlannerState.currentPlanner;

        mapView = (MapView) rootView.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);

        snackBarLayout = rootView.findViewById(R.id.snack_bar_layout);
        fadeOverlay = rootView.findViewById(R.id.street_map_fade_overlay);
        // With no plan, the route controls are hidden and the map is faded. A multi-modal plan
        // gets the same, plus a Snackbar saying why. Otherwise the controls are wired and show the
        // first leg.
        if(routePlan == null) {
            ((RelativeLayout) rootView.findViewById(R.id.street_map_route_layout)).setVisibility(View.GONE);

            fadeOverlay.setVisibility(View.VISIBLE);

        }
        else if(routePlan.isMultiModal()) {
            ((RelativeLayout) rootView.findViewById(R.id.street_map_route_layout)).setVisibility(View.GONE);

            fadeOverlay.setVisibility(View.VISIBLE);

            Utils.makeSnackbar(snackBarLayout, R.string.street_map_not_available, Snackbar.LENGTH_LONG).show();
        }
        else {
            fadeOverlay.setVisibility(View.GONE);

            ((RelativeLayout) rootView.findViewById(R.id.street_map_route_layout)).setVisibility(View.VISIBLE);

            routeTextView = (TextView) rootView.findViewById(R.id.street_map_route_layout_text);
            nextButton = (ImageButton) rootView.findViewById(R.id.street_map_route_layout_button_right);
            previousButton = (ImageButton) rootView.findViewById(R.id.street_map_route_layout_button_left);
            nextLabel = (TextView) rootView.findViewById(R.id.street_map_route_layout_label_right);
            previousLabel = (TextView) rootView.findViewById(R.id.street_map_route_layout_label_left);

            nextButton.setOnClickListener(nextClickListener);
            previousButton.setOnClickListener(previousClickListener);

            // Each new view starts at the first leg.
            stepIndex = 0;

            updateControls();
        }

        return rootView;
    }

    private LatLng getDefaultCenter() {
        if("newyork".equals("tubemap")) {
            return new LatLng(51.5, -0.13);
        }
        else if("newyork".equals("washington")) {
            return new LatLng(38.8946, -77.0366);
        }
        else {
            return new LatLng(0, 0);
        }
    }

    private int getDefaultZoom() {
        if("newyork".equals("washington")) {
            return 14;
        }
        else {
            return 10;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        // A map delivered again after a resume still holds old shapes, and circles would keep
        // stale entries, so both are cleared before drawRoute adds everything back.
        this.googleMap.clear();
        circles.clear();
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The camera starts from a fixed centre and zoom; drawRoute then moves it to the current
        // leg.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getDefaultCenter(), getDefaultZoom()));

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Keeps marker radii in step with the zoom.
        this.googleMap.setOnCameraChangeListener(cameraChangeListener);

        if(routePlan == null || routePlan.isMultiModal()) {
            this.googleMap.getUiSettings().setAllGesturesEnabled(false);
        }

        // A failure while drawing is logged, and whatever was drawn so far stays on the map.
        if(routePlan != null && !routePlan.isMultiModal() && this.googleMap != null) {
            try {
                drawRoute(routePlan.getLegs());
            } catch (Exception e) {
                Logger.log("StreetMapFragment", "Exception drawing route");
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws each leg and records its bounds. A green marker goes at the start of the first leg, a
     * red one at the end of the last leg, and a plain ring at the start of every other leg. A leg
     * with no encoded path or no points is skipped but still advances i, leaving an empty slot in
     * polylines and a null in legBounds, so the slots stay aligned with the legs.
     */
    private void drawRoute(ArrayList<RouteResultLeg> legs) {
        // Rebuilt on every draw so the indexes match the current leg list.
        legBounds = new ArrayList<LatLngBounds>();
        polylines = new Polyline[legs.size()];

        int i = 0;

        for(RouteResultLeg leg : legs) {
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            if(leg.geometry == null) {
                legBounds.add(null);
                i++;
                continue;
            }
            int colour = leg.line.colour;
            List<LatLng> coords = PolyUtil.decode(leg.geometry);
            if(coords.isEmpty()) {
                legBounds.add(null);
                i++;
                continue;
            }

            PolylineOptions legLine = new PolylineOptions();
            // Every leg is drawn 15 pixels wide in the colour of its line.
            legLine.width(15.0f);
            legLine.color(colour);

            int k = 0;
            for(LatLng point : coords) {
                legLine.add(point);
                latLngBounds.include(point);
                // On a single-leg route whose leg has only one point, the first point takes the
                // green branch, so no red marker is drawn.
                if(i == 0 && k == 0) {
                    drawMarker(point, Color.GREEN);
                }
                else if(i == legs.size() - 1 && k == coords.size() - 1) {
                    drawMarker(point, Color.RED);
                }
                else if(k == 0) {
                    drawMarker(point, 0);
                }

                // Each leg's line is extended to the first point of the next leg so consecutive
                // legs meet without a gap. If that next leg has no points, no link is added.
                if(i != legs.size() - 1 && k == coords.size() - 1) {
                    String nextGeometry = legs.get(i + 1).geometry;
                    List<LatLng> nextCoords = nextGeometry == null ? new ArrayList<LatLng>() : PolyUtil.decode(nextGeometry);
                    if(!nextCoords.isEmpty()) {
                        LatLng nextPoint = nextCoords.get(0);
                        legLine.add(nextPoint);
                    }
                }

                k++;
            }

            Polyline poly = googleMap.addPolyline(legLine);
            // The base z-index is 100; focusOnCurrentLeg lifts the current leg to 101.
            poly.setZIndex(100.0f);

            polylines[i] = poly;

            // Building the bounds needs at least one included point, which the empty check above
            // guarantees.
            LatLngBounds bounds = latLngBounds.build();
            legBounds.add(bounds);
            i++;
        }

        //Now focus on the current leg
        focusOnCurrentLeg();
    }

    /**
     * Adds a white outer circle, a slightly smaller white circle and, when col is not 0, a centre
     * in col with a white stroke; col 0 gives a plain ring. Radii come from the current zoom by
     * the same formula as cameraChangeListener, so new markers match the resized ones, and every
     * circle goes into circles so the listener can resize it.
     */
    private void drawMarker(LatLng point, int col) {
        if(point == null) {
            return;
        }

        // Needs a live map; drawRoute calls this only from within onMapReady.
        float currentZoom = googleMap.getCameraPosition().zoom;
        float zoomFactor = (currentZoom * currentZoom) / (22.0f - currentZoom); //Factor to scale the circle with the zoom level

        float totalRadius = TOTAL_RADIUS / zoomFactor;
        float intermediateRadius = INTERMEDIATE_RADIUS / zoomFactor;
        float centreRadius = CENTRE_RADIUS / zoomFactor;

        Circle marker = googleMap.addCircle(new CircleOptions()
                .center(point)
                .fillColor(Color.WHITE)
                .radius(totalRadius)
                .zIndex(TOTAL_INDEX));
        circles.add(marker);

        marker = googleMap.addCircle(new CircleOptions()
                .center(point)
                .fillColor(Color.WHITE)
                .radius(intermediateRadius)
                .zIndex(INTERMEDIATE_INDEX));
        circles.add(marker);

        if(col != 0) {
            marker = googleMap.addCircle(new CircleOptions()
                    .center(point)
                    .fillColor(col)
                    .radius(centreRadius)
                    .strokeColor(Color.WHITE)
                    .strokeWidth(5f)
                    .zIndex(CENTRE_INDEX));
            circles.add(marker);
        }
    }

    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(legBounds != null && legBounds.size() > 0) {
                // Going back stops at the first leg instead of wrapping.
                stepIndex--;
                if(stepIndex < 0) {
                    stepIndex = 0;
                }

                focusOnCurrentLeg();
                updateControls();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(legBounds != null && legBounds.size() > 0 && routePlan != null && routePlan.getLegs() != null) {
                stepIndex++;

                // Stepping past the arrival step wraps to the start: with 3 legs the steps go 0,
                // 1, 2, 3 (arrival), then 0.
                if(stepIndex > routePlan.getLegs().size()) {
                    stepIndex = 0;
                }

                focusOnCurrentLeg();
                updateControls();
            }
        }
    };

    private void updateControls() {
        // A single-mode plan with no legs leaves the controls as they were inflated.
        if(routePlan.isMultiModal() || routePlan.getLegs().size() > 0) {
            routeTextView.setText(RouteStageOverlay.stageText(getActivity(), stepIndex, routePlan));
            // At the arrival step the next button becomes a restart, which matches the wrap in
            // nextClickListener.
            if(stepIndex == routePlan.getLegs().size()) {
                nextButton.setImageResource(R.drawable.ic_route_guide_refresh);
                nextLabel.setText(R.string.route_stage_restart);
            }
            else {
                nextButton.setImageResource(R.drawable.ic_route_guide_next);
                nextLabel.setText(R.string.route_stage_next);
            }

            // On the first step the previous control is made INVISIBLE, which keeps its space in
            // the layout.
            if(stepIndex == 0) {
                previousButton.setVisibility(View.INVISIBLE);
                previousLabel.setVisibility(View.INVISIBLE);
            }
            else {
                previousButton.setVisibility(View.VISIBLE);
                previousLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void focusOnCurrentLeg() {
        try {
            // At the arrival step the camera zooms to level 18 on the last point of the last leg.
            // If that leg has no points, it fits the leg's bounds instead.
            if (stepIndex == routePlan.getLegs().size() && googleMap != null) {
                List<LatLng> coords = PolyUtil.decode(routePlan.getLegs().get(routePlan.getLegs().size() - 1).geometry);

                if(coords.size() > 0) {
                    LatLng currentFocus = coords.get(coords.size() - 1);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentFocus, 18));
                }
                else {
                    //Move to the final leg
                    LatLngBounds legBound = legBounds.get(stepIndex - 1);
                    // 88 pixels of padding around the bounds.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(legBound, 88));
                }
            } else {

                //Focus on the current leg and bring its line to the front
                LatLngBounds legBound = legBounds.get(stepIndex);
                if (legBound != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(legBound, 88));
                }

                // Only the current leg sits at 101; the others go back to 100 so an earlier focus
                // does not stay on top.
                for (int i = 0; i < polylines.length; i++) {
                    Polyline polyline = polylines[i];
                    if (polyline == null) {
                        continue;
                    }
                    if (i == stepIndex) {
                        polyline.setZIndex(101.0f);
                    } else {
                        polyline.setZIndex(100.0f);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure here is printed and ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void selectMapScreen() {
    }

    @Override
    protected String getScreenPath() {
        return "Route Planner Street Map Fragment";
    }

    public void refresh() {

    }

}
