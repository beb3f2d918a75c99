/*
 * Sends the user to StationFinderActivity in departures mode and waits for a station to be picked.
 * A station served by one line opens the configured result activity for that line directly. A
 * station with several lines opens the configured line selector instead. Backing out of the finder
 * closes this activity too.
 */
package uk.co.teldera.isubway.ui;

import android.content.Intent;
import android.os.Bundle;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.AppController;
import unnamed.LineInfo;
import unnamed.MenuEntry;

public class DepartureBoardActivity extends MXBaseActivity {
	
	/**
	 * -1 marks that no station has been chosen yet; it is also passed to the finder on first
	 * launch.
	 */
	private int stationId = -1;
	
	public static MenuEntry getMenuItems() {
		MenuEntry item = new MenuEntry();
		item.title = AppController.getInstance().context.getString(R.string.departures_title);
		item.icon = AppController.getInstance().context.getResources().getDrawable(R.drawable.departures);
		
		return item;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// show station finder screen
		Intent i = new Intent(this, StationFinderActivity.class);
		i.putExtra("station_id", stationId);
		i.putExtra("departures", true);
		// The request code is not checked in onActivityResult; only the result code decides the
		// path.
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// user pressed back button on station finder activity
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
		else {
			// get the selected station ID
			stationId = data.getIntExtra("station_id", -1);
			
			// check the station for multiple lines
			short[] lines = SubwayApplication.getInstance().getDatabase().getLineIds(stationId);
			
			try {
				if (lines.length == 1) {
					LineInfo selectedLine = SubwayApplication.getInstance().getDatabase().getLineInfo(lines[0]);
					AppController.getInstance().openActivity(this, appConfig.getString("resultActivity"), stationId, selectedLine);
				}
				else {
					AppController.getInstance().openActivity(this, appConfig.getString("lineSelectorActivity"), stationId);
				}
			} catch (Exception e) {
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected final String getScreenName() {
		return "Departure Board Screen";
	}
	
}
