/*
 * Lets the user pick a station, either from a text search list or from a list of the stations
 * nearest to the current location. onCreate restores state retained across a configuration change,
 * or starts fresh from the intent extras, and then picks the list's adapter: the nearby adapter if
 * one was retained, otherwise the search adapter. Each location fix rebuilds the distance-sorted
 * nearby list, and the list switches to it once a fix is judged better than the stored one. If the
 * activity was launched with a station id, a tap returns the chosen id as its result; otherwise
 * the station is stored in the shared database and a configured screen is opened. Static getters
 * and setters expose the fields to code outside the instance.
 */
package uk.co.teldera.isubway.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.Theme;
import unnamed.SubwayDatabase;
import unnamed.MenuItem2;
import unnamed.NearbyStationAdapter;
import unnamed.NearbyStation;
import unnamed.Styles;
import unnamed.LocationButtonListener;
import unnamed.ClearButtonListener;
import unnamed.SearchTextWatcher;
import unnamed.EnableGpsListener;
import unnamed.CancelGpsListener;
import unnamed.RetainedState;

/**
 * The StationFinderActivity class provides a screen for finding a station, either by searching
 * its name or by listing the stations nearest to the current location.
 */
public class StationFinderActivity extends MXBaseActivity implements LocationListener, AdapterView.OnItemClickListener
{
    /**
     * Station source from the application; it supplies the names, coordinates and the station
     * count used when building the nearby list.
     */
    private SubwayDatabase stationData;
    private EditText searchBox;
    private Button clearButton;
    private ListView stationList;
	private View emptyView;
	private TextWatcher searchWatcher;
	
    /**
     * On a fresh start these hold 40 slots; a tap on the search list reads its position straight
     * out of stationIds, so search row i must match stationIds[i].
     */
    private String[] stationNames;
    private short[] stationIds;
	/**
	 * Stations ordered by ascending distance; a tap on the nearby list uses its position as an
	 * index into this list.
	 */
	private ArrayList<NearbyStation> nearbyStations;
    private ArrayList<String> searchResults;
	private ArrayAdapter<String> searchAdapter;
	private NearbyStationAdapter gpsAdapter;
    /**
     * Stays -1 until it is set from the launch arguments or from a tap.
     */
    private int selectedStationId = -1;
	/**
	 * Set only by the first fix or by retained state; every later fix is compared against it.
	 */
	private Location lastLocation;
	/**
	 * Assigned only through the static setter, so it can still be null in onPause.
	 */
	private LocationManager locationManager;
	private ImageButton locationButton;
    /**
     * Intent extras, or the retained copy; null when the activity was launched without extras.
     */
    private Bundle arguments;

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing the
     * activity's previous state, if that state was captured.
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.station_picker_activity_layout);
        this.findViewById(R.id.station_picker_view).setBackgroundColor(Theme.current.getBackgroundColor());
        TextView titleView = (TextView)this.findViewById(R.id.station_picker_title);
        titleView.setBackgroundDrawable(Styles.getTitleBackground());
        titleView.setText(this.getString(R.string.station_picker_title));
            
		// Holds what onRetainNonConfigurationInstance returned before a configuration change, and
		// is null on a first launch.
		final RetainedState savedState = (RetainedState)getLastNonConfigurationInstance();

        if(savedState != null)
        {
            this.selectedStationId = savedState.selectedStationId;
            this.stationNames = savedState.stationNames;
            this.stationIds = savedState.stationIds;
            this.nearbyStations = savedState.nearbyStations;
            this.searchResults = savedState.searchResults;
            // The retained adapters were built with the previous activity as their context, so
            // they are only used as flags for which list was showing and are rebuilt here over the
            // retained data.
            this.searchAdapter = savedState.searchAdapter != null ? new ArrayAdapter<String>(this, R.layout.mx_station_search_list_item, this.searchResults) : null;
            this.gpsAdapter = savedState.gpsAdapter != null ? new NearbyStationAdapter(this, R.layout.location_item, this.nearbyStations) : null;
            this.lastLocation = savedState.lastLocation;
            this.arguments = savedState.arguments;
        }
        else
        {
        	//No state, so initialize the objects
            this.stationNames = new String[40];
            this.stationIds = new short[40];
            this.arguments = this.getIntent().getExtras();
	        this.searchResults = new ArrayList<String>();
        }
        // Presets a RESULT_CANCELED result carrying the incoming id, so leaving without a tap
        // returns the original station. Bundle.getInt gives 0 if the key is missing.
        if(this.arguments != null)
        {
            this.selectedStationId = this.arguments.getInt("station_id");
            Intent intent = new Intent();
            intent.putExtra("station_id", selectedStationId);
            this.setResult(RESULT_CANCELED, intent);
            // The flags are checked in this order and the first true one sets the title.
            if(this.arguments.getBoolean("departures"))
                titleView.setText(this.getString(R.string.station_picker_departure_title));
            else if(this.arguments.getBoolean("start_station"))
                titleView.setText(this.getString(R.string.station_picker_start_title));
            else if(this.arguments.getBoolean("end_station"))
                titleView.setText(this.getString(R.string.station_picker_end_title));
        }
        this.stationData = SubwayApplication.getInstance().getDatabase();
        this.searchBox = (EditText)this.findViewById(R.id.searchBox);
        this.clearButton = (Button)this.findViewById(R.id.clearButton);
        this.stationList = (ListView)this.findViewById(R.id.stationList);
		this.emptyView = this.findViewById(R.id.stationListEmpty);
		this.locationButton = (ImageButton)findViewById(R.id.locationButton);
		this.locationButton.setOnClickListener(new LocationButtonListener(this));
		// A retained nearby list is shown again with the keyboard hidden; otherwise a search
		// adapter is made if none exists yet.
		if(this.gpsAdapter != null)
		{
			this.stationList.setAdapter(this.gpsAdapter);
            this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		else if(this.searchAdapter == null)
            this.searchAdapter = new ArrayAdapter<String>(this, R.layout.mx_station_search_list_item, this.searchResults);
		// The empty view is attached only in search mode, so an empty nearby list shows nothing in
		// its place.
		if(this.gpsAdapter == null)
		{
			this.stationList.setAdapter(this.searchAdapter);
			this.stationList.setEmptyView(this.emptyView);
		}
		this.stationList.setOnItemClickListener(this);
        this.clearButton.setOnClickListener(new ClearButtonListener(this));
		this.searchWatcher = new SearchTextWatcher(this);
        this.searchBox.addTextChangedListener(this.searchWatcher);
        // Search mode opens with the keyboard showing so the user can type at once.
        if(this.gpsAdapter == null)
            this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Keeps the search results, the nearby stations and the caller's arguments
	 * across a configuration change.
	 */
	@Override
    public Object onRetainNonConfigurationInstance()
	{
        RetainedState state = new RetainedState();
        state.selectedStationId = this.selectedStationId;
        state.stationNames = this.stationNames;
        state.stationIds = this.stationIds;
        state.nearbyStations = this.nearbyStations;
        state.searchResults = this.searchResults;
        // Stored so that onCreate can tell which list was showing; onCreate builds fresh adapters
        // rather than reusing these.
        state.searchAdapter = this.searchAdapter;
        state.gpsAdapter = this.gpsAdapter;
        state.lastLocation = this.lastLocation;
        state.arguments = this.arguments;
        return state;
    }

	/**
	 * Static so a menu can build the entry without an instance; title and icon come from the
	 * application's resources.
	 */
	public static MenuItem2 getMenuItems()
	{
		MenuItem2 item = new MenuItem2();
		item.title = SubwayApplication.getInstance().getString(R.string.station_finder_title);
       	item.icon = SubwayApplication.getInstance().getResources().getDrawable(R.drawable.findstation);
       	return item;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A new map for each tap, so no values from an earlier tap carry over.
		analyticsParams = new HashMap<String, String>();
		// The list in use is found by comparing adapter references, not by a mode flag.
		if(this.stationList.getAdapter() == this.searchAdapter)
		{
			// Rows beyond the array's length are ignored, for example any position of 40 or more
			// on a fresh start.
			if(position < this.stationIds.length)
			{
				int stationFoundId = this.stationIds[position];
				analyticsParams.put("method", "TEXT");
				analyticsParams.put("station", this.stationData.getStationName(stationFoundId));
				Analytics.logEvent("Station Finder Screen", analyticsParams);
                // With no arguments the station is opened directly. With arguments carrying
                // station_id, RESULT_OK replaces the preset cancel. Arguments without station_id
                // leave the tap logged but otherwise unhandled.
                if(this.arguments == null)
		            this.selectStation(stationFoundId);
                else if(this.arguments.get("station_id") != null)
                {
                    this.selectedStationId = stationFoundId;
                    Intent intent = new Intent();
                    intent.putExtra("station_id", selectedStationId);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                }
            }
		}
		else if(this.stationList.getAdapter() == this.gpsAdapter)
		{
			if(position < this.nearbyStations.size())
			{
				int stationFoundId = this.nearbyStations.get(position).stationId;
				analyticsParams.put("method", "GPS");
				analyticsParams.put("station", this.stationData.getStationName(stationFoundId));
				Analytics.logEvent("Station Finder Screen", analyticsParams);
                if(this.arguments == null)
		            this.selectStation(stationFoundId);
                else if(this.arguments.get("station_id") != null)
                {
                    this.selectedStationId = this.gpsAdapter.getItem(position).stationId;
                    Intent intent = new Intent();
                    intent.putExtra("station_id", selectedStationId);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                }

            }
		}
	}
    
    /**
     * Called when the current Activity is being displayed to the user. 
     * This may happen due to the Activity being started from scratch, 
     * coming in to the foreground, or simply waking from sleep.
     */
	@Override
    protected void onResume()
    {
        super.onResume();
        Analytics.startScreen("Station Finder Screen");
    }
    
    /**
     * Called when the current Activity is being hidden or killed and 
     * another one is taking over focus.
     * 
     * Stops the location updates (to save battery).
     */
	@Override
    protected void onPause()
    {
        super.onPause();
        Analytics.endScreen("Station Finder Screen");
    	// Stops location callbacks while the screen is not visible; skipped when no manager was
    	// ever set.
    	if(this.locationManager != null)
    		this.locationManager.removeUpdates(this);
    }

    private void selectStation(int id)
    {
        try
        {
            ArrayList<Integer> params = new ArrayList<Integer>();
            // The database is reset before currentStation is set, so the next screen starts from a
            // state holding only this station.
            SubwayApplication.getInstance().getDatabase().reset();
            SubwayApplication.getInstance().getDatabase().currentStation = id;
            params.add(id);
            AppController.getInstance();
            // The next screen's name is read from the app configuration key
            // onStationSelectedActivity.
            AppController.openActivity(this, appConfig.getString("onStationSelectedActivity"));
        }
        catch(Exception ex)
        {
            
        }
        // Outside the try, so the finder closes even when opening the next screen throws.
        this.finish();
    }
    
    //Methods for LocationListener
	@Override
	public void onLocationChanged(Location location)
	{
		if(location != null)
		{
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			ArrayList<NearbyStation> stationList = new ArrayList<NearbyStation>();
			// Station ids are the row indices 0 to count-1, and every station is measured for each
			// fix.
			for(int i = 0; i < this.stationData.getStationCount(); i++)
			{
				// Coordinates are stored as strings; a value that does not parse throws
				// NumberFormatException out of this callback.
				double stationLat = Double.parseDouble(this.stationData.getStationLatitude(i));
				double stationLng = Double.parseDouble(this.stationData.getStationLongitude(i));
				NearbyStation station = new NearbyStation();
				station.stationId = i;
				station.name = this.stationData.getStationName(i);
	    		// distanceBetween writes metres into distance[0]; dividing by 1000 gives
	    		// kilometres, so 1500 m is stored as 1.5.
	    		float[] distance = new float[3];
	    		Location.distanceBetween(lat, lng, stationLat, stationLng, distance);
	    		station.distance = (distance[0] / 1000);
		    	insertSorted(stationList, station);
			}
        	// Replaced on every fix, even when the fix below is rejected and the nearby list is
        	// not shown.
        	this.nearbyStations = stationList;
        	
        	// The first fix is only stored and does not switch the list; a later fix has to pass
        	// the checks below to do that.
        	if(this.lastLocation == null)
        		this.lastLocation = location;
        	else if(lastLocation != null)
        	{
	    		// Check whether the new location fix is newer or older
	    		long timeDelta = location.getTime() - lastLocation.getTime();
	    		// 120000 ms is two minutes: a fix more than that newer is accepted outright, and
	    		// one more than that older is rejected.
	    		boolean isSignificantlyNewer = (timeDelta > 120000);
	    		boolean isSignificantlyOlder = (timeDelta < -120000);
	    		boolean isNewer = (timeDelta > 0);
	    		
	    		// If it's been more than two minutes since the current location, use the new location
	    		// because the user has likely moved
	    		boolean isMoreAccurate = true;
	    		if(isSignificantlyOlder)
	    			isMoreAccurate = false;
	    		else if(!isSignificantlyNewer)
	    		{
	    	        // Check whether the new location fix is more or less accurate
	    			int accuracyDelta = (int)(location.getAccuracy() - lastLocation.getAccuracy());
	    	        boolean isLessAccurate = (accuracyDelta > 0);
	    	        boolean isMoreAccurateInner = (accuracyDelta < 0);
	    	        // Example: a fix 30 s newer with accuracy 50 m against 20 m has delta 30, so
	    	        // it is less accurate but not by more than 200, and it is accepted if it comes
	    	        // from the same provider.
	    	        boolean isSignificantlyLessAccurate = (accuracyDelta > 200);
	    	
	    	        // Determine location quality using a combination of timeliness and accuracy
	    			String providerMatched = location.getProvider();
	    			String lastProviderMatched = lastLocation.getProvider();
	    			// Null-safe comparison: two null providers count as the same.
	    			boolean isFromSameProvider = (providerMatched == null) ? (lastProviderMatched == null) : providerMatched.equals(lastProviderMatched);
	    
	    	        if (isMoreAccurateInner) isMoreAccurate = true;
	    	        else if (isNewer && !isLessAccurate) isMoreAccurate = true;
	    	        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) isMoreAccurate = true;
	    			else isMoreAccurate = false;
	    		}
	    		// An accepted fix stops further updates, then shows the freshly built nearby list
	    		// with the keyboard hidden.
	    		if(isMoreAccurate)
	    		{
	    			this.locationManager.removeUpdates(this);
	    			this.gpsAdapter = new NearbyStationAdapter(this, R.layout.location_item, this.nearbyStations);
		            this.stationList.setAdapter(this.gpsAdapter);
		            this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		            this.cancelPending();
	    		}
        	}
		}
	}

    // Inserts the station into the list ordered by distance; stations beyond the
    // farthest one are only appended while the list holds fewer than 10
    private static void insertSorted(ArrayList<NearbyStation> stationList, NearbyStation station)
    {
    	int size = stationList.size();
    	if(size == 0)
    		stationList.add(station);
    	else if(size == 1)
    	{
    		NearbyStation firstStation = stationList.get(0);
    		// On a tie the new station goes after the existing one.
    		stationList.add(station.distance < firstStation.distance ? 0 : 1, station);
    	}
    	else
    	{
	    	int maxIdx = size - 1;
    		int minIdx = 0;
    		NearbyStation minStation = stationList.get(0);
    		NearbyStation maxStation = stationList.get(maxIdx);
    		
	    	// The cap of 10 limits only appends at the end; inserts at the front or in the middle
	    	// remove nothing, so the list can grow past 10.
	    	if(station.distance < minStation.distance)
	    		stationList.add(0, station);
	    	else if(station.distance > maxStation.distance)
	    	{
	    		if(size < 10)
	    			stationList.add(size, station);
	    	}
	    	else
	    	{
		    	// Binary search keeping distance[minIdx] <= station <= distance[maxIdx] until the
		    	// two indices are adjacent. Example: [1,3,5] with 4 gives middle 1 (3 < 4), so
		    	// minIdx becomes 1 and 4 is inserted at 2.
		    	while(maxIdx - minIdx != 1)
		    	{
		    		// The division is on ints, so the middle is already the floor of the average.
		    		int middleIdx = Math.round((maxIdx + minIdx) / 2);
		    		NearbyStation middleStation = stationList.get(middleIdx);
			    	if(station.distance == middleStation.distance)
			    	{
			    		stationList.add(middleIdx, station);
			    		return;
			    	}
			    	else if(station.distance > middleStation.distance)
			    		minIdx = middleIdx;
			    	else
			    		maxIdx = middleIdx;
		    	}
		    	stationList.add(maxIdx, station);
	    	}
    	}
    }

    /**
     * Method implementation required as this class implements the interface LocationListener.
     * Called when a provider is disabled by the user. If it is the GPS provider, the user is
     * asked whether to enable it.
     */
	@Override
    public void onProviderDisabled(String provider)
	{
		// Pending work is cancelled for any disabled provider, before the GPS check.
		this.cancelPending();
    	// Providers other than GPS_PROVIDER are dropped without a prompt.
    	if(provider.contentEquals(LocationManager.GPS_PROVIDER))
    	{
            // The dialog cannot be dismissed with back, so one of its two buttons must be chosen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.gps_disabled_message))
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.gps_enable_button), new EnableGpsListener(this));
            builder.setNegativeButton(this.getString(R.string.gps_cancel_button), new CancelGpsListener(this));
            AlertDialog alert = builder.create();
            alert.show();
    	}
    }
	
	/** 
     * Called when the provider is enabled by the user. 
     * Method implementation required as this class implements the interface LocationListener.
     */
	@Override
    public void onProviderEnabled(String provider)
    {
		// Shown for any provider that is enabled, not only GPS.
		Toast.makeText(this, "GPS enabled", Toast.LENGTH_LONG).show();
    }
    
    /** 
     * Called when the provider status changes. 
     * Method implementation required as this class implements the interface LocationListener.
     */
	@Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
		// The provider, status and extras are ignored; the same message is shown for every change.
		Toast.makeText(this, "GPS status changed", Toast.LENGTH_LONG).show();
    }
	
    //Setters
	public static LocationManager setLocationManager(StationFinderActivity activity, LocationManager value)
	{
    	// Returns the assigned value, so the call can be used inside an expression.
    	activity.locationManager = value;
    	return value;
    }

	/**
	 * Replaces the adapter that onItemClick compares against, so a different adapter is no longer
	 * treated as the search list.
	 */
	public static ArrayAdapter setSearchAdapter(StationFinderActivity activity, ArrayAdapter value)
    {
    	activity.searchAdapter = value;
        return value;
    }
	
	//Getters
	public static String[] getStationNames(StationFinderActivity activity)
    {
        return activity.stationNames;
    }
	
    public static short[] getStationIds(StationFinderActivity activity)
    {
        return activity.stationIds;
    }
    
	public static ArrayList getSearchResults(StationFinderActivity activity)
    {
        return activity.searchResults;
    }
	
	public static ArrayAdapter getSearchAdapter(StationFinderActivity activity)
    {
        return activity.searchAdapter;
    }
	
	public static EditText getSearchBox(StationFinderActivity activity)
    {
        return activity.searchBox;
    }
	
	public static LocationManager getLocationManager(StationFinderActivity activity)
	{
       	return activity.locationManager;
    }
	
	public static ListView getStationList(StationFinderActivity activity)
    {
        return activity.stationList;
    }
	
	public static View getEmptyView(StationFinderActivity activity)
    {
        return activity.emptyView;
    }

    public static SubwayDatabase getStationData(StationFinderActivity activity)
    {
        return activity.stationData;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    	stationData = null;
        // The watcher is removed before its reference is cleared, because it cannot be removed
        // once the field is null.
        searchBox.removeTextChangedListener(this.searchWatcher);
    	searchBox = null;
    	searchWatcher = null;
        clearButton = null;
        stationList = null;
    	emptyView = null;
        stationNames = null;
        stationIds = null;
    	nearbyStations = null;
        searchResults = null;
    	searchAdapter = null;
        gpsAdapter = null;
    	lastLocation = null;
    	locationManager = null;
    	locationButton = null;
        arguments = null;
    }

	/**
	 * Same name as used by the analytics calls in onResume, onPause and onItemClick.
	 */
	@Override
	protected final String getScreenName()
	{
		return "Station Finder Screen";
	}
}
