package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.SubwayDatabase;
import unnamed.RouteResult;
import unnamed.RouteResponse;
import unnamed.RouteStepType;
import unnamed.RouteListAdapter;
import unnamed.RouteItem;
import unnamed.RouteItemClickListener;

/**
 * This class displays the results of a call for a specific route.
 * It uses an on-screen ListView to create a 'ticket' style description of the
 * route with changes and directions and then offers the chance to map the route.
 * 
 * It may be being used to display results from a local or internet route calculation.
 * 
 */
public class RoutePlannerResultActivity extends MXBaseActivity {

	/**
	 * Holds the offline station list. It is null when the route came from the live server, in
	 * which case liveResult holds the route instead.
	 */
	private ArrayList<RouteResult> routes;
	private ArrayList<RouteItem> resultItems;
	private RouteListAdapter adapter;
	private int journeyTime = 0;
	private SubwayDatabase subwayData;
	private ListView routeList;
	private TextView summaryView;
	private int stopCount;
	private int lineCount;
	private AdView adView;
	private RouteResponse liveResult;

    /**
     * These return the live fields, so after onDestroy they return null.
     */
    public static ArrayList getResultItems(RoutePlannerResultActivity activity) {
        return activity.resultItems;
    }

    public static SubwayDatabase getSubwayData(RoutePlannerResultActivity activity) {
        return activity.subwayData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_planner_result_activity_layout);
        
        // Initialise views from layout xml.
    	// Get container.
    	View container = findViewById(R.id.route_planner_result_view);
    	container.setBackgroundColor(unnamed.Theme.current.getBackgroundColor());

    	// Set and format title
    	TextView titleTextView = (TextView) findViewById(R.id.route_planner_result_title);
        titleTextView.setBackgroundDrawable(unnamed.Styles.getTitleBackground());
        String titleText = getString(R.string.route_planner_result_title);
        titleTextView.setText(titleText);
    	
        // Get references.
        subwayData = SubwayApplication.getInstance().getDatabase();
		routeList = (ListView) findViewById(R.id.routeList);
		summaryView = (TextView) findViewById(R.id.summary);
        
    	// Get journey routes.
		routes = getIntent().getParcelableArrayListExtra("extras");
		
		String journeySummaryString = getString(R.string.route_planner_journey_time);
		
		// Check for live route result.
		// Don't use results as offline planner type data result set.
		if (routes == null) {
			
			// Live route path. The "live_extras" parcel must be present, or the loop below throws
			// a NullPointerException.
			liveResult = getIntent().getParcelableExtra("live_extras");

			// -1 means no line has been seen yet. Only Line steps change currentLine, so any other
			// step is counted under the last line seen.
			int currentLine = -1;
			int previousLine = -1;
			ArrayList<RouteItem> items = new ArrayList<RouteItem>();
			
			HashMap<String, String> stops = new HashMap<String, String>();
			HashMap<String, String> lines = new HashMap<String, String>();
			
			// Build ListView data using the live server result.
			for (int i = 0; i < liveResult.steps.size(); i++) {
				if (liveResult.steps.get(i).type.contentEquals(RouteStepType.Line.name())) {
					currentLine = Integer.parseInt(liveResult.steps.get(i).lineId);
					
					// previousLine only moves when the preceding step carries a line code;
					// otherwise it keeps its earlier value.
					if (i != 0 && liveResult.steps.get(i - 1).lineId != null) {
						previousLine = Integer.parseInt(liveResult.steps.get(i - 1).lineId);
					}
				}
				
				// Station codes arrive as numeric strings. A null or non-numeric code throws
				// NumberFormatException and aborts onCreate.
				int stationCode = Integer.parseInt(liveResult.steps.get(i).fromId);
				int endStationCode = Integer.parseInt(liveResult.steps.get(i).toId);
				
				// The maps act as sets, so a station or line seen twice counts once. Only step
				// start stations are counted, so the final end station adds a stop only if it also
				// starts a step.
				stops.put(Integer.toString(stationCode), Integer.toString(stationCode));
				lines.put(Integer.toString(currentLine), Integer.toString(currentLine));
				
				// The first step always gives a start row followed by a line header row, in that
				// order.
				if (i == 0) {
					// Start station.
					addResultItem(items, 0, stationCode, currentLine, "");
					
					// Add line title header.
					addResultItem(items, 4, stationCode, currentLine, "");
				} else {
					// Check if this is a change station.
					if (liveResult.steps.get(i).type.contentEquals(RouteStepType.Change.name())) {
						// The change row is labelled with previousLine, the line being left.
						addResultItem(items, 1, stationCode, previousLine, "");
						
					} else if (currentLine != previousLine) {
						// Change line.
						
						// Add line title header.
						addResultItem(items, 4, stationCode, currentLine, "");
					} 
				}
				
				// Check for end station.
				if (i == liveResult.steps.size() - 1) {
					// End station.
					addResultItem(items, 2, endStationCode, currentLine, "");
				}		
			}
			
			// Calculate stop and line counts.
			stopCount = stops.size();
			lineCount = lines.size();

			resultItems = items;
			// The live result carries its own journey time, whereas the offline path adds up
			// segment times.
			journeyTime = liveResult.journeyTime;
			
			// Inform user that smart route has successfully found route.
			TextView smartMessage = (TextView) findViewById(R.id.smartMessage);
			smartMessage.setVisibility(View.VISIBLE);
			smartMessage.setText(R.string.smart_route_message);
		} else {
			
			// Offline path. buildResultItems also sets journeyTime, stopCount and lineCount.
			resultItems = buildResultItems(routes);
			
			// Reaching here with user_smart set means a smart route was asked for but an offline
			// list arrived instead.
			boolean smartRoute = getIntent().getExtras().getBoolean("user_smart");
			
			if (smartRoute) {
				// Smart route has failed to connect or resolve cached results.
				Toast.makeText(this, "Smart Route Failed - No Connection", Toast.LENGTH_LONG).show();
			}
		}
		
		
		// Build and set summary text.
        String summaryString = String.format(journeySummaryString, 
				journeyTime, 
				stopCount, 
				lineCount, 
				(lineCount == 1) ? getString(R.string.line_string_singular) : getString(R.string.line_string_plural));
		
		
		// Configure views.
    	AppController app = AppController.getInstance();
        // Runs only after both paths above have finished reading station and line data.
        subwayData.reset();
        
		// The summary resource is formatted with time, stop count, line count and the singular or
		// plural word, in that order, so its placeholders must take those types in that order.
		summaryView.setText(summaryString);
		adapter = new RouteListAdapter(this, R.layout.mx_route_item, resultItems);
		routeList.setAdapter(adapter);
		routeList.setOnItemClickListener(new RouteItemClickListener(this));
	
		// Set up banner ad.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.routeResultBannerHolder);

		// Create new ad view.
		if (app.isAdsEnabled()) {
			// Create the adView.
			// Create an ad.
			adView = new AdView(this, AdSize.BANNER, app.getAdUnitId());
			adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_background));
			layout.addView(adView);

			AdRequest req = new AdRequest();			
			adView.loadAd(req);
		} else {
			// With ads off, the holder is hidden so it takes no space.
			layout.setVisibility(View.GONE);
		}
		
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	subwayData = SubwayApplication.getInstance().getDatabase();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Analytics.startScreen("Route Planner Result Screen");
    	
    }
    
    @Override
    protected void onPause() {
    	Analytics.endScreen("Route Planner Result Screen");
    	super.onPause();
    }
    
    @Override
    protected final String getScreenName() {
		return "Route Planner Result Screen";
	}
	
    /**
     * Handle map button presses.
     */
    public void mapBtnPressed(View view) {
    	
    	// Any exception, such as a missing onMapSelectedActivity key, is reported to the user in a
    	// toast, and the screen stays as it is.
    	try {
	    	// Set up the database stored results to be retrieved by showOnMap activity.
	    	subwayData.routeResults = routes;
	    	// Both fields are always handed over. One of routes and liveResult is null, depending
	    	// on which path built this screen.
	    	subwayData.selectedIndex = -1;
	    	
	    	// Set up result data for controller.
	    	subwayData.liveRoute = liveResult;
	    	subwayData.selectedIndex = -1;
	    	
	        AppController.getInstance().openActivity(this, appConfig.getString("onMapSelectedActivity"));
	        
	        Analytics.logEvent("Route Planner Result Show On Map Screen Action");
	        
    	} catch (Exception e) {
    		Toast.makeText(this, "Unable to open map", Toast.LENGTH_LONG).show();
    	}
    }
    
    
    
    /*
     * Build ArrayList of RouteItems from route result to show in the ListView.
     * 
     */
    private ArrayList<RouteItem> buildResultItems(ArrayList<RouteResult> routeResults) {
    	
    	// Walks the offline route station by station, adding a start row, a header and change row
    	// at each line change, and a header and stop row at the end. An empty route gives no items
    	// and a stopCount of -1.
    	ArrayList<RouteItem> resultItems = new ArrayList<RouteItem>();
    	
    	short currentLine = -1;
    	short previousLine = -1;
    	// Index into routeResults of the station where the current line began.
    	short lineStartIndex = -1;
    	
    	short segmentOffset = 0;
    	// Offsets are compared between consecutive stations; a differing pair marks a line change.
    	short previousLineOffset = -1;
    	short currentLineOffset = -1;
    	String finalDirection = "";
    	
    	HashMap<String, String> stops = new HashMap<String, String>();
    	HashMap<String, String> lines = new HashMap<String, String>();
    	
 
		// Iterate through each station in the route and process data.
    	for (int i = 0; i <  routeResults.size(); i++) {

    		// Get current line code.
    		currentLine = subwayData.getLineCode(routeResults.get(i).stationIndex);
    		// stationIndex indexes the parallel arrays in subwayData.
    		int currentStationCode = subwayData.stationCodes[routeResults.get(i).stationIndex];
    		
    		// Get position offsets of stations.
    		if (i != 0) {
	    		currentLineOffset = subwayData.stationLineOffsets[routeResults.get(i).stationIndex];
	    		previousLineOffset = subwayData.stationLineOffsets[routeResults.get(i - 1).stationIndex];
    		}
    		
    		stops.put(Integer.toString(currentStationCode), Integer.toString(currentStationCode));
    		lines.put(Integer.toString(currentLine), Integer.toString(currentLine));
    		
    		
    		// Check if this is the departure station.
    		if (i == 0) {
    			// DEPATURE STATION.
    			addResultItem(resultItems, 0, currentStationCode, currentLine, "");
    			
    			lineStartIndex = (short) i;
    			previousLine = currentLine;
    			
    		} else {
    			
    			// A differing line offset confirms a change.
    			if (previousLineOffset != currentLineOffset) {
		
    				// Line change confirmed.
    				int changeStationCode = subwayData.stationCodes[routeResults.get(lineStartIndex).stationIndex];
    				
    				// Calculate next step offset of line change.
    				int secondStationCode = subwayData.stationCodes[routeResults.get(lineStartIndex + 1).stationIndex];
    				// lineStartIndex + 1 is always in range here, because i is greater than
    				// lineStartIndex. That next station's segment fixes the direction of
    				// travel on the line.
    				short segmentIndex = routeResults.get(lineStartIndex + 1).segmentIndex;
    				segmentOffset = getSegmentOffset(changeStationCode, secondStationCode, segmentIndex);
    	
    				// Add change station to ListView data.
    				addResultItem(resultItems, 4, currentStationCode, previousLine, subwayData.getDirectionName(segmentOffset));
    				// The header must precede the change row, and both use the line being left.
    				addResultItem(resultItems, 1, currentStationCode, previousLine, "");
    				
    				// Update journey time.
    				journeyTime += subwayData.segmentTimes[routeResults.get(i).segmentIndex];
    				
    				
    				// A new line run begins at this station.
    				lineStartIndex = (short) i;
    				previousLine = currentLine;
    			    				
    			} else if (i == routeResults.size() - 1) {
    				// Check for end station.
    				
    				int changeStationCode = subwayData.stationCodes[routeResults.get(lineStartIndex).stationIndex];
    				
    				int secondStationCode = subwayData.stationCodes[routeResults.get(lineStartIndex + 1).stationIndex];
    				short segmentIndex = routeResults.get(lineStartIndex + 1).segmentIndex;
    				segmentOffset = getSegmentOffset(changeStationCode, secondStationCode, segmentIndex);
    				
    				finalDirection = subwayData.getDirectionName(segmentOffset);
    				
    				// Update journey time.
    				journeyTime += subwayData.segmentTimes[routeResults.get(i).segmentIndex];
    				
    				// The final line gets its own header with direction before the stop row.
    				addResultItem(resultItems, 4, currentStationCode, currentLine, finalDirection);
    				
    				// Add stop station.
    				addResultItem(resultItems, 2, currentStationCode, currentLine, "");
	    		} else {
	    			// Update journey time.
    				journeyTime += subwayData.segmentTimes[routeResults.get(i).segmentIndex];
	    		}
    		}	
    	}
    	// Correct final calculations.
    	stopCount = stops.size() - 1;
        // stopCount, set just above, leaves out the departure station, so a route A, B, C gives 2
        // stops. lineCount counts distinct line codes, including the first.
        lineCount = lines.size();
		
    	return resultItems;	
    }
    
    /*
     * Get the signed direction value of the segment travelled from 'from' to 'to'.
     * 
     * @param from departure station code.
     * @param to destination station code.
     * @param segment the segment index.
     */
    private short getSegmentOffset(int from, int to, short segment) {
		
		// The result is the segment's direction when travelled start to end, its negation when
		// travelled end to start, and 0 otherwise. Example: a segment from A to B with direction 3
		// gives 3 for A to B, -3 for B to A, and 0 for A to C.
		short lineDirection = 0;
		short lineOffset = 0;
		
		// A -1 code on either side gives 0.
		if (from != -1 && to != -1) {
			
			if (from == subwayData.stationCodes[subwayData.segmentStarts[segment]]) {
				if (to == subwayData.stationCodes[subwayData.segmentEnds[segment]]) {
					lineDirection = subwayData.segmentDirections[segment];
					lineOffset = lineDirection;
					
				}
			} else if (to == subwayData.stationCodes[subwayData.segmentStarts[segment]]) {
				if (from == subwayData.stationCodes[subwayData.segmentEnds[segment]]) {
					lineDirection = subwayData.segmentDirections[segment];
					lineOffset = (short) -lineDirection;
				}
			}
		}
		
		return lineOffset;
	}
    
    
    /*
     * This method builds an entry
     * 
     * @param items the existing array to add the resulting item entry to.
     * @param action the action type of the item entry being added. eg - 0 Start, 1 Change, 2 Stop etc.
     * @param stationCode the station code of station being added.
     * @param lineCode the line code of station being added.
     * @param direction the direction of the segment from one station to the next.
     * 
     */
    private void addResultItem(ArrayList<RouteItem> items, int action, int stationCode, int lineCode, String direction) {
    	
    	// Action codes: 0 start, 1 change, 2 stop, 3 walking, 4 line header. An unknown code still
    	// adds an empty item.
    	String segment = "";
    	String segmentImages = "";
    	String icon = "";
    	String detail = "";
    	
    	RouteItem routeItem = new RouteItem();
    	
    	// Get line code tile for line code header images.
    	if (action == 4) {
    		
        	// getLine must resolve lineCode; only header rows need this.
        	String lineCodeString = subwayData.getLine(lineCode).code;
        	icon = getString(R.string.line_icons) + lineCodeString + ".png";
        	routeItem.icon = icon;
    	}
    	
    	switch (action) {
			case 0: // Start Segment.
		        
		        // Get station name.
		        segment = subwayData.getStationName(stationCode);
		        
		        // Set and configure resulting item.
		        routeItem.code = stationCode;
		        routeItem.type = 0;
		        detail = getString(R.string.start_segment_string) + " " + segment + " " + direction;
		        routeItem.detail = detail;
		        routeItem.image = getString(R.string.segment_images) + "start.png";
		        break;
			case 1: // Change Segment.
				
		        // Get station name.
		        segment = subwayData.getStationName(stationCode);
		        
		        // Set and configure resulting item.
		        routeItem.code = stationCode;
		        routeItem.type = 1;
		        detail = getString(R.string.change_segment_string) + " " + segment + " " + direction;
		        routeItem.detail = detail;
		        routeItem.image = getString(R.string.segment_images) + "change.png";
		        break;
			case 2: // Stop Segment.
				
		        // Get station name.
		        segment = subwayData.getStationName(stationCode);
		        
		        // Set and configure resulting item.
		        routeItem.code = stationCode;
		        routeItem.type = 2;
		        // Stop rows ignore direction.
		        detail = getString(R.string.stop_segment_string) + " " + segment; 
		        routeItem.detail = detail;
		        routeItem.image = getString(R.string.segment_images) + "end.png";
		        break;
			case 3: // Walking Segment.
				
		        // Get line code segment name.
		        segment = subwayData.getLineName(lineCode);
		        
		        // Set and configure resulting item.
		        routeItem.code = lineCode;
		        routeItem.type = 3;
		        detail = getString(R.string.start_segment_string) + " " + segment;
		        routeItem.detail = detail;
		        routeItem.image = getString(R.string.segment_images) + "walking.png";
		        
		        break;
			case 4: // Line Code Header Segment.
				
		        // Get line code segment name.
		        segment = subwayData.getLineName(lineCode);
		        
		        // Set and configure resulting item.
		        routeItem.code = lineCode;
		        routeItem.type = 4;
		        detail = segment + " " + direction;
		        routeItem.detail = detail;
		        
		        // Get line code tile for line code header images.
		        segmentImages = getString(R.string.segment_images);
		        String lineCodeTile = "PlanRouteSection_" + subwayData.getLine(lineCode).code + ".png";
		        routeItem.image = segmentImages + lineCodeTile;
		        
		        break;
			default:
				// Do nothing!
				break;
		}
    	
    	items.add(routeItem);
    }
    
    
    /*
     * Ensure all unnecessary object references are destroyed appropriately.
     * 
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();		
		
        if (adView != null) {
			// Releases the ad view created in onCreate. The fields below are cleared, so the
			// static accessors return null afterwards.
			adView.destroy();
		}
		routes = null;
		resultItems = null;
		adapter = null;
		subwayData = null;
		routeList = null;
		summaryView = null;
		
		
	}
}
