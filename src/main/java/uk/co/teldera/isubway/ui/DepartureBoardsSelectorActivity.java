/*
 * Lists the lines serving one station so the user can choose a departure board. The station id
 * arrives as the single element of an Object[] extra. The line ids are then loaded from the
 * SubwayDatabase and shown through a LineSelectorAdapter. Clicks go to StationItemClickListener,
 * which together with the adapter reads lineIds and stationId through the static accessors. The
 * adapter is refreshed on every onStart.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.LineSelectorAdapter;
import unnamed.StationItemClickListener;
import unnamed.Styles;
import unnamed.SubwayDatabase;
import unnamed.Theme;

public class DepartureBoardsSelectorActivity extends MXBaseActivity {
	
	private ListView lineList;
	private int stationId = -1;
	private short[] lineIds;
	private LineSelectorAdapter adapter;
	
	/**
	 * Static accessors expose the private line list and station id to classes outside this
	 * activity.
	 */
	public static short[] getLineIds(DepartureBoardsSelectorActivity activity) {
		return activity.lineIds;
	}
	
	public static int getStationId(DepartureBoardsSelectorActivity activity) {
		return activity.stationId;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.departure_selector_activity_layout);
		
		final View v = findViewById(R.id.departure_selector_view);
		v.setBackgroundColor(Theme.current.getBackgroundColor());
		
		final TextView stationNameView = (TextView) findViewById(R.id.departure_selector_station_info_name);
		stationNameView.setBackgroundDrawable(Styles.getTitleBackground());
		
		lineList = (ListView) findViewById(R.id.departure_selector_table);
		
		// get the station name and lines from the app
		Object[] params = (Object[]) getIntent().getSerializableExtra("extras");
		if (params != null && params.length == 1) {
			stationId = (Integer) params[0];
			
			SubwayDatabase database = SubwayApplication.getInstance().getDatabase();
			// With no database the lineIds stay null.
			if (database != null) {
				lineIds = database.getLineIds(stationId);
			}
			
			stationNameView.setText(SubwayApplication.getInstance().getDatabase().getStationName(stationId));
			
			// The adapter draws its rows from this activity's lineIds.
			adapter = new LineSelectorAdapter(this, (byte) 0);
			
			lineList.setAdapter(adapter);
			lineList.setOnItemClickListener(new StationItemClickListener(this));
		} else {
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Refreshing on each start redraws the rows whenever the screen comes back into view.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected final String getScreenName() {
		return null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the adapter, list and ids once the activity is destroyed.
		adapter = null;
		lineList = null;
		lineIds = null;
	}
	
}
