package uk.co.teldera.isubway.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.DataRequest;
import unnamed.DepartureResultsAdapter;
import unnamed.LineInfo;
import unnamed.RefreshClickListener;
import unnamed.RequestCallback;
import unnamed.RequestState;
import unnamed.RetainedState;
import unnamed.Styles;
import unnamed.Theme;

/**
 * Shows departures for one station and line, fetched as a binary response. After a configuration
 * change, data is kept through the retained state instead of being fetched again.
 */
public class DepartureResultsActivity extends MXBaseActivity implements RequestCallback {
	
	// state of the request
	private RequestState state = RequestState.IDLE;
	
	// request object
	private DataRequest request;
	
	// data
	private ArrayList<HashMap<String, Object>> departures;
	
	// station id & line id
	private int stationId = -1;
	private LineInfo line;
	
	// size of the lists
	private int groupCount;
	/**
	 * Counts list rows: one per group header plus one per entry, e.g. 2 groups with 3 and 1
	 * entries give 6.
	 */
	private int departureCount;
	
	// whether or not this activity has been restored from memory
	private boolean restored;
	
	// GUI elements
	private TextView titleView;
	private ListView resultsList;
	private DepartureResultsAdapter adapter;
	private ProgressDialog progressDialog;
	private AdView adView;
	private Button refreshButton;
	
	public static void refresh(DepartureResultsActivity activity) {
		activity.requestDepartures();
	}
	
	public static RequestState getState(DepartureResultsActivity activity) {
		return activity.state;
	}
	
	public static ArrayList getDepartures(DepartureResultsActivity activity) {
		return activity.departures;
	}
	
	public static int getDepartureCount(DepartureResultsActivity activity) {
		return activity.departureCount;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// store this into departures
		departures = new ArrayList<HashMap<String, Object>>();
		
		setContentView(R.layout.departure_results_screen_layout);
		
		final View v = findViewById(R.id.departures_results_vew);
		v.setBackgroundColor(Theme.current.getBackgroundColor());
		
		titleView = (TextView) findViewById(R.id.departures_result_title);
		resultsList = (ListView) findViewById(R.id.departure_results_table);
		
		// grab buttons and set them up
		refreshButton = (Button) findViewById(R.id.refreshBtn);
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		
		// setup adapters
		adapter = new DepartureResultsAdapter(this);
		resultsList.setAdapter(adapter);
		
		// Hidden until the first response or error makes it visible.
		resultsList.setVisibility(View.GONE);
		
		// create progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.departures_progress_title);
		progressDialog.setMessage(getString(R.string.please_wait));
		
		// initialise networking element
		request = new DataRequest(this);
		
		// Look up the AdView as a resource and load a request.
		final RelativeLayout adViewContainer = (RelativeLayout) findViewById(R.id.departureResultBannerHolder);
		if (AppController.getInstance().isAdsEnabled()) {
			adView = new AdView(this, AdSize.BANNER, AppController.getInstance().getAdUnitId());
			adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_background));
			adViewContainer.addView(adView);
			
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		} else {
			// set the ad container to invisible
			adViewContainer.setVisibility(View.GONE);
		}
		
		// get the station id and line id from the app
		Object[] extras = (Object[]) getIntent().getSerializableExtra("extras");
		// "extras" must be exactly [Integer stationId, LineInfo line]. Anything else finishes the
		// activity.
		if (extras != null && extras.length == 2) {
			stationId = (Integer) extras[0];
			line = (LineInfo) extras[1];
			
			titleView.setText(line.name);
			titleView.setBackgroundDrawable(Styles.getLineBackground(line));
			// normalText chooses between normal and inverse font so the title contrasts with the
			// line's background.
			if (line.normalText == true)
				titleView.setTextColor(getResources().getColor(R.color.font_normal));
			else
				titleView.setTextColor(getResources().getColor(R.color.font_inverse));
			
			// see if we have non config instance state
			RetainedState retained = (RetainedState) getLastNonConfigurationInstance();
			// Present after a configuration change. Reusing it avoids a new network fetch.
			if (retained != null) {
				// restore the state
				state = retained.requestState;
				groupCount = retained.groupCount;
				departures = retained.departures;
				departureCount = retained.departureCount;
				
				// display the list
				resultsList.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				
				restored = true;
			}
		} else {
			finish();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// we only retain instance state if we are not in the middle of a request
		if (state == RequestState.REQUEST_COMPLETE || state == RequestState.IDLE) {
			// retain our departure data
			RetainedState retained = new RetainedState();
			retained.requestState = state;
			retained.groupCount = groupCount;
			// The list is handed over by reference, not copied.
			retained.departures = departures;
			retained.departureCount = departureCount;
			return retained;
		}
		
		return null;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// request data
		if (!restored) {
			requestDepartures();
			Log.i("MXDEPARTURE", "Refreshing data on resume.");
		}
		
		// reset the restored state
		restored = false;
		
		// start up analytics
		analyticsParams = new HashMap<String, String>();
		// getDatabase() blocks until the database has loaded.
		analyticsParams.put("station", SubwayApplication.getInstance().getDatabase().getStationName(stationId));
		analyticsParams.put("line", titleView.getText().toString());
		
		Analytics.startScreen("Departure Board Screen", analyticsParams);
	}
	
	@Override
	public void onPause() {
		// if we have an in progress request, kill it
		if (request != null)
			request.cancel();
		
		Analytics.endScreen("Departure Board Screen");
		
		// Dismiss so the dialog is not left showing over a paused activity.
		dismissProgress();
		
		super.onPause();
	}
	
	@Override
	protected final String getScreenName() {
		return "Departure Board Screen";
	}
	
	private void requestDepartures() {
		try {
			// Set first, so if anything below throws, onError moves it to REQUEST_FAILED.
			state = RequestState.REQUESTING;
			
			// create request string
			String reqUrl = AppController.getInstance().config.getString("baseUrl") + appConfig.getString("endPoint");
			reqUrl += "station=" + stationId + "&line=" + line.lineId;
			Log.i("MXREQUESTURL", reqUrl);
			// send request url
			request.request(reqUrl, false);
			
			// show progress dialog
			progressDialog.show();
		} catch (Exception e) {
			onError(e);
		}
	}
	
	@Override
	public final void onComplete(String url) {
		// The list keeps whatever it showed before, and the list is not made visible here.
		state = RequestState.REQUEST_FAILED;
		
		dismissProgress();
	}
	
	@Override
	public final void onResponse(ByteArrayBuffer data) {
		state = RequestState.REQUEST_COMPLETE;
		
		DataInputStream dataStream = null;
		
		try {
			// Reset before parsing. If reading throws midway, the groups read so far stay in
			// departures and are still shown.
			departureCount = 0;
			departures.clear();
			dataStream = new DataInputStream(new ByteArrayInputStream(data.buffer()));
			dataStream.skip(13); // skip the 13 byte header
			// readByte is signed, so only 1..127 groups are accepted. 0 or a count above 127, read
			// as negative, goes to onError.
			groupCount = dataStream.readByte();
			
			// check group count
			if (groupCount > 0) {
				// parse through each group
				for (int i = 0; i < groupCount; i++) {
					// this hashmap stores the group info
					HashMap<String, Object> group = new HashMap<String, Object>();
					
					// extract group name
					String name = dataStream.readUTF();
					group.put("name", name);
					
					departureCount++;
					
					// parse through departures
					byte entryCount = dataStream.readByte();
					ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();
					// A zero or negative entry count gives an empty entry list for that group.
					for (int j = 0; j < entryCount; j++) {
						// this hashmap stores the entry
						HashMap<String, Object> entry = new HashMap<String, Object>();
						
						// extract departure info
						name = dataStream.readUTF();
						entry.put("name", name);
						// Stored as a boxed Byte (-128..127), so readers must cast to Byte.
						entry.put("time", dataStream.readByte());
						
						// put this entry into the entries
						entries.add(entry);
						
						departureCount++;
					}
					
					group.put("departures", entries);
					
					// put this group into the departures
					departures.add(group);
				}
			} else {
				// error condition, display error and abort
				onError(new Exception());
			}
		} catch (Exception e) {
			// exception reading data
			onError(e);
		} finally {
			// close data input stream
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e) {
				}
			}
		}
		
		// dismiss progress dialog
		dismissProgress();
		
		// finish up
		if (resultsList != null) {
			resultsList.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void dismissProgress() {
		// progressDialog is null after onDestroy.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	public final void onError(Exception e) {
		// print stack trace
		e.printStackTrace();
		
		state = RequestState.REQUEST_FAILED;
		
		dismissProgress();
		
		if (resultsList != null) {
			resultsList.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancel so no request callback reaches this destroyed activity.
		if (request != null) {
			request.cancel();
			request = null;
		}
		
		if (adView != null) {
			adView.destroy();
		}
		
		state = null;
		line = null;
		titleView = null;
		resultsList = null;
		adapter = null;
		progressDialog = null;
		departures = null;
	}
	
}
