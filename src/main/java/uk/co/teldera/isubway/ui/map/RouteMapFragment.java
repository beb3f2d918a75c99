/*
 * Shows a planned journey on the map as a row of stage points with back and next buttons, or falls
 * back to the plain map layout when RoutePlannerState.currentPlanner is null. onCreateView picks
 * the map and inflates the route layout, then wires the two buttons and blocks touch on the tile
 * view. The refreshStationOverlay override either reuses the route overlay already held by
 * overlayView or builds one from the planner's legs by turning each station's map coordinates into
 * a TilePoint. showCurrentStage then syncs the bottom bar with the overlay's current stage.
 * restoreHandler is created in onCreateView, so a visibility hint that arrives earlier posts
 * nothing.
 */
package uk.co.teldera.isubway.ui.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;
import uk.co.teldera.isubway.ui.RoutePlannerResultFragment;
import uk.co.teldera.isubway.ui.map.overlay.RoutePoint;
import uk.co.teldera.isubway.ui.map.overlay.RouteStageOverlay;
import uk.co.teldera.isubway.utils.Utils;
import uk.co.teldera.newyorksub.R;

public class RouteMapFragment extends MapFragment
{
    private Handler restoreHandler;
    /**
     * Optional; selectMapScreen forwards to it only when it has been set.
     */
    private RoutePlannerResultFragment listener;
    
    public void setListener(RoutePlannerResultFragment listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setUserVisibleHint posts through this handler, so it only posts once a view has been
        // created.
        this.restoreHandler = new Handler();
        
        // Without a planned route only show the plain map layout
        if (RoutePlannerState.currentPlanner == null)
        {
            AnalyticsManager.setFragmentScreen(this, "MXMapFragment");
            rootView = inflater.inflate(R.layout.mxmap_activity_layout, container, false);
            // Early return skips the buttons and the touch lock, but restoreHandler has already
            // been set above.
            return rootView;
        }
        
        // Multi-modal plans open on the map index stored in RoutePlannerState.initialIndex, and
        // every other plan opens on map 0.
        if (RoutePlannerState.currentPlanner != null && RoutePlannerState.currentPlanner.isMultiModal())
        {
            selectMapSilently(RoutePlannerState.initialIndex);
        }
        else
        {
            selectMapSilently(0);
        }
        
        // Base inflate
        inflateMapView(inflater, container);
        
        // Wire up forward and backward buttons
        rootView.findViewById(R.id.route_layout_button_left).setOnClickListener(prevClickListener);
        rootView.findViewById(R.id.route_layout_button_right).setOnClickListener(nextClickListener);
        
        // Disable map drag
        tileView.setOnTouchListener(new View.OnTouchListener() {
            
            // Returning true consumes every touch, so no drag or pinch reaches the map. A View
            // holds only one touch listener, so this one replaces any listener set on tileView
            // earlier.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Trigger accessibility click to get rid of warnings
                view.performClick();

                // Prevent map dragging
                return true;
            }
        });
        
        // Clear padding and re-select
        clearPadding();

        return rootView;
    }
    
    @Override
    public void onResume()
    {
        // Toolbar elevation is zeroed and the centre is restored on every resume, not only on
        // first show.
        super.onResume();
        
        // Disable the tool bar z-index
        setToolbarElevation(0);
        
        // Restore previous state
        restoreCentre();
    }
    
    @Override
    public void selectMapScreen()
    {
        if (this.listener != null) this.listener.selectMapScreen();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The step index is saved only when both the overlay view and a route overlay exist, and
        // otherwise the bundle gets no key.
        if (this.overlayView != null)
        {
            RouteStageOverlay overlay = overlayView.getRouteOverlay();
            if (overlay != null) outState.putInt("current_route_step", overlay.getIndex());
        }
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected String getMapTitle()
    {
        // Return route planner title
        return getString(R.string.route_planner_result_title);
    }
    
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        
        // Before onCreateView the handler is null, so the hint is ignored. After it, restoreCentre
        // runs 1500 ms later, and any exception it throws is printed rather than passed on.
        if (isVisibleToUser && this.restoreHandler != null)
            this.restoreHandler.postDelayed(new Runnable() {
                
                @Override
                public void run()
                {
                    try
                    {
                        restoreCentre();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 1500);
    }
    
    @Override
    protected boolean isMapDisabled()
    {
        // Always true for this fragment, whatever route is shown.
        return true;
    }
    
    @Override
    protected TilePoint refreshStationOverlay()
    {
        // Returns null rather than a position when either view is not ready yet.
        if (this.overlayView == null || this.tileView == null)
            return null;
        
        // Run default setup
        return showRouteOverlay();
    }
    
    /**
     * The cached overlay is reused when it already has points, so the legs are converted only
     * once. That path skips applyRouteOverlay, so it neither resets the scale nor refreshes the
     * bottom bar. The other path builds a new overlay, installs it and reattaches.
     */
    private TilePoint showRouteOverlay()
    {
        // Detach overlays from the view
        overlayView.detachOverlays();
        
        // Check if route overlay already exists (if not this is the first attempt at displaying a route)
        if (this.overlayView != null)
        {
            RouteStageOverlay routeOverlay = overlayView.getRouteOverlay();
            if (routeOverlay != null)
            {
                if (routeOverlay.getRoutePoints() != null && routeOverlay.getRoutePoints().size() > 0)
                {
                    overlayView.attachOverlays();
                    return overlayView.getRouteOverlay().getPosition();
                }
            }
        }
        
        // Setup route points
        RouteStageOverlay overlay = buildRouteOverlay();
        
        // Inject route overlay
        TilePoint point = applyRouteOverlay(overlay);
        overlayView.attachOverlays();
        
        return point;
    }
    
    /**
     * Produces legs.size() + 1 points. Pass x = -1 gives the journey origin, and each pass x ≥ 0
     * gives the end of leg x. With 3 legs that makes stage 1 at x = -1, stage 2 at x = 0 and 1,
     * and stage 3 at x = 2. With 1 leg, x = 0 is already the end, so only stages 1 and 3 appear.
     */
    private RouteStageOverlay buildRouteOverlay()
    {
        RouteGraph mapData = DataManager.getGraph(getActiveMap());
        RouteResult result = RoutePlannerState.currentPlanner;
        RouteStageOverlay routeOverlay = new RouteStageOverlay();
        routeOverlay.attach(this.overlayView);
        
        // Get initial planner journey legs
        ArrayList<RouteResultLeg> legs = result.getLegs();
        
        // Loop through each leg
        try
        {
            RouteResultLeg leg;
            // With an empty leg list, legs.get(0) throws. The catch below prints the error and the
            // overlay keeps no points, but labels are still built.
            for (int x = -1; x < legs.size(); x++)
            {
                leg = legs.get((x >= 0 ? x : 0));
                
                // Get station ID based on current position and inbound or outbound stations
                int stationId;
                
                // Each end prefers the side of the leg that is a station, so a leg from a street
                // address still maps to its station end.
                if (x < 0) {
                    // Get origin
                    stationId = (leg.fromLocation.getType() == SearchableLocation.Type.STATION ? leg.fromLocation.getId() : leg.toLocation.getId());
                } else {
                    // Get destination
                    stationId = (leg.toLocation.getType() == SearchableLocation.Type.STATION ? leg.toLocation.getId() : leg.fromLocation.getId());
                }

                // Get station coordinates
                int mapStationX = mapData.getStationX(stationId);
                int mapStationY = mapData.getStationY(stationId);
                
                // Some stations are walking stages so don't actually have coordinates on the map
                if (stationId < 0 || (mapStationX == 0 && mapStationY == 0))
                {
                    /* Use inbound or outbound legs if possible
                     */
                    if (x < 0 && x < legs.size() - 1)
                    {
                        // Use next leg instead
                        stationId = legs.get(x + 1).fromLocation.getId();
                    }
                    else if (x > 0)
                    {
                        // Use previous leg instead
                        stationId = legs.get(x - 1).toLocation.getId();
                    }

                    // Now we have the correct station ID get its coordinates
                    mapStationX = mapData.getStationX(stationId);
                    mapStationY = mapData.getStationY(stationId);
                }

                // A point still without a station is drawn at (0, 0) with stage 1 wherever it
                // falls in the journey. The codes are 1 for start, 2 for intermediate and 3 for
                // end.
                if (stationId < 0)
                {
                    // No station so place the point at the map origin
                    routeOverlay.addPoint(createRouteTile(0, 0, stationId, 1));
                }
                else if (x < 0)
                {
                    // Start
                    routeOverlay.addPoint(createRouteTile(mapStationX, mapStationY, stationId, 1));
                }
                else if (x == legs.size() - 1)
                {
                    // End
                    routeOverlay.addPoint(createRouteTile(mapStationX, mapStationY, stationId, 3));
                }
                else
                {
                    // Intermediate
                    routeOverlay.addPoint(createRouteTile(mapStationX, mapStationY, stationId, 2));
                }
            }
        }
        catch(Exception e)
        {
            // An exception here leaves only the points added before it, and the labels are still
            // generated below.
            e.printStackTrace();
        }
        
        // Generate labels
        routeOverlay.buildStageLabels(getActivity(), result);
        
        return routeOverlay;
    }
    
    /**
     * scaleForResolution maps the graph's coordinates onto the tile grid. The point takes the tile
     * view's current zoom, so a later zoom change does not update it.
     */
    private RoutePoint createRouteTile(int stationX, int stationY, int stationId, int type)
    {
        // Turn map based coordinates into screen coordinates
        stationX = scaleForResolution(stationX);
        stationY = scaleForResolution(stationY);
        
        // Generate tileView tile
        TilePoint tileCoords = new TilePoint(stationX, stationY, tileView.getZoomLevel());
        
        // Create point
        RoutePoint routePoint = new RoutePoint();
        routePoint.stage = type;
        routePoint.location = tileCoords;
        routePoint.stationId = stationId;
        
        // The tile coordinates are copied into the point's own xPos and yPos as well as kept in
        // location.
        routePoint.xPos = tileCoords.xPos;
        routePoint.yPos = tileCoords.yPos;
        
        return routePoint;
    }
    
    /**
     * Clearing first makes the route overlay the only overlay shown. The value passed to
     * setPinchZoom becomes TileView's drawing scale directly: 1.05 on the highest tile resolution
     * and 2.15 on every other resolution.
     */
    private TilePoint applyRouteOverlay(RouteStageOverlay routeStageOverlay)
    {
        // Clear all existing markers
        this.overlayView.clearOverlays();
        
        // Add route overlay
        this.overlayView.addOverlay(routeStageOverlay);

        // Adjust default path width based on resolution
        if (Utils.getTileResolution(getResources(), null) == Utils.TileResolution.XXHIGH_RES)
        {
            tileView.setPinchZoom(1.05f);
        }
        else
        {
            tileView.setPinchZoom(2.15f);
        }
        
        showCurrentStage();
        
        return routeStageOverlay.getPosition();
    }

    
    /**
     * Called after every build and every button press, so the label, icons and map centre always
     * follow the overlay's current stage.
     */
    private void showCurrentStage()
    {
        // Get the current map overlay
        RouteStageOverlay overlay = overlayView.getRouteOverlay();
        // With no route overlay the whole bottom bar is hidden, and the buttons cannot be reached.
        if (overlay == null)
        {
            // Hide buttons
            rootView.findViewById(R.id.map_route_bottom_layout).setVisibility(View.GONE);
            return;
        }
            
        // Update bottom label
        try
        {
            ((RelativeLayout) rootView.findViewById(R.id.map_route_bottom_layout)).setVisibility(View.VISIBLE);
            // The map is animated to the current stage's position before the label changes.
            animateCentreTo(overlay.getPosition());
            
            ((TextView) rootView.findViewById(R.id.route_layout_text)).setText(overlay.getStageLabel());
            
            // Set image for right hand image button
            ImageButton rightButton = ((ImageButton) rootView.findViewById(R.id.route_layout_button_right));
    
            // Use refresh if route is complete
            if (overlay.isLast())
            {
                // On the last stage the right button shows a restart icon and label instead of
                // next.
                rightButton.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_route_guide_refresh, R.color.inverse_base_colour));
                ((TextView) rootView.findViewById(R.id.route_layout_label_right)).setText(R.string.route_stage_restart);
            }
            else
            {
                rightButton.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_route_guide_next, R.color.inverse_base_colour));
                ((TextView) rootView.findViewById(R.id.route_layout_label_right)).setText(R.string.route_stage_next);
            }
    
            // Set image for left hand button
            ImageButton leftButton = ((ImageButton) rootView.findViewById(R.id.route_layout_button_left));
            
            // Hide if this is the first item
            if (overlay.isFirst())
            {
                // INVISIBLE keeps the left button's space, so the centre label does not shift on
                // the first stage.
                leftButton.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.route_layout_label_left).setVisibility(View.INVISIBLE);
            }
            else
            {
                leftButton.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.route_layout_label_left).setVisibility(View.VISIBLE);
                leftButton.setImageDrawable(Utils.getTintedDrawable(R.drawable.ic_route_guide_prev, R.color.inverse_base_colour));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The overlay view's stopRouteAnimation call is made first. The bar is then redrawn from
     * whatever stage the overlay holds afterwards.
     */
    private View.OnClickListener prevClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // Step back and refresh
            if (overlayView != null) overlayView.stopRouteAnimation();
            
            showCurrentStage();
        }
    };
    
    /**
     * The overlay view's startRouteAnimation call is made first, and the bar then reflects the
     * resulting stage, including the switch to the restart icon on the last one.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // Step forward and refresh
            if (overlayView != null) overlayView.startRouteAnimation();
            showCurrentStage();
        }
    };

}
