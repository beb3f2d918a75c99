/*
 * Shows status text for one station, fetched from a server endpoint built from config plus the
 * station id, with optional Now/Later/Weekend buttons controlled by the "nowLaterWeekendEnabled"
 * config flag. onCreate reads the station id and starting mode from an Object[] intent extra and
 * restores any state retained across a configuration change. onResume then starts the request
 * unless state was just restored. DataRequest reports back through onResponse or onError, which
 * set requestState. updateStatusText renders from requestState and timeMode together, so both must
 * be set before it runs.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

import unnamed.Analytics;
import unnamed.DataRequest;
import unnamed.RequestCallback;
import unnamed.TimeState;
import unnamed.RequestState;
import unnamed.AppController;
import unnamed.RetainedState;
import unnamed.SubwayDatabase;

/**
 * This activity is used to show info about a selected station from mapped subway map.
 * There are three options - Now, Later and Weekend to show info at -
 * 
 *  Now - The current status.
 *  Later - The later status.
 *  Weekend - The weekend status.
 *  
 *  The specific info being shown is requested from the server.
 *  
 *  The user can also switch between info modes on the fly.
 *  
 */
public class StationDetailActivity extends MXBaseActivity implements RequestCallback {

	/**
	 * Starts IDLE, so the status view is blank until onResume moves it to REQUESTING.
	 */
	private RequestState requestState = RequestState.IDLE;

	/**
	 * NOW_LATER_DISABLED means the three button fields stay null, so updateTimeSelection must not
	 * run in that mode.
	 */
	private TimeState timeMode;
	private TextView stationNameView;
	private TextView statusView;
	private DataRequest statusLoader;
	private int stationId;
	/**
	 * Empty rather than null, so a view for a mode the server did not fill still shows an empty
	 * string.
	 */
	private String nowStatus = "";
	private String laterStatus = "";
	private String weekendStatus = "";

	private ImageButton nowButton;
	private ImageButton laterButton;
	private ImageButton weekendButton;
	private View nowLaterButtons;
	private AdView adView;
	/**
	 * True only between a restore in onCreate and the next onResume, which skips one network
	 * request and then clears it.
	 */
	private boolean restored = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_detail_activity_layout);

		stationNameView = (TextView) findViewById(R.id.stationdetail_station_name);
		stationNameView.setBackgroundDrawable(unnamed.Styles.getTitleBackground());

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.stationDetailBannerHolder);

		// Determine whether to show banner ad or not.
		AppController app = AppController.getInstance();

		if (app.isAdsEnabled()) {
			// Create an ad.
			// Create the adView.
			// Create an ad.
			adView = new AdView(this, AdSize.BANNER, app.getAdUnitId());
			adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_background));
			layout.addView(adView);

			AdRequest req = new AdRequest();			
			adView.loadAd(req);
		} else {
			layout.setVisibility(View.GONE);

		}

		try {
			// A missing or non-boolean key throws and lands in the catch below, so the buttons are
			// hidden.
			if (!appConfig.getBoolean("nowLaterWeekendEnabled")) {
				timeMode = TimeState.NOW_LATER_DISABLED;
			} else {
				timeMode = TimeState.NOW_STATE;
			}

		} catch (Exception e) {
			timeMode = TimeState.NOW_LATER_DISABLED;
		}

		nowLaterButtons = findViewById(R.id.now_later_weekend_btns_station_detail);

		if(timeMode != TimeState.NOW_LATER_DISABLED) {
			nowButton = (ImageButton) findViewById(R.id.now_btn);	
			laterButton = (ImageButton) findViewById(R.id.later_btn);
			weekendButton = (ImageButton) findViewById(R.id.weekend_btn);
			// Pre-selecting Now matches the NOW_STATE default set above.
			nowButton.setSelected(true);

		} else {
			nowLaterButtons.setVisibility(View.GONE);
		}

		statusLoader = new DataRequest(this);

		// Get container.
		View container = findViewById(R.id.station_detail_view);
		container.setBackgroundColor(unnamed.Theme.current.getBackgroundColor());

		statusView = (TextView) findViewById(R.id.station_detail_status);


		Object[] extras = (Object[]) getIntent().getSerializableExtra("extras");

		// The extra must hold exactly two elements, a station id (Integer) then a TimeState; any
		// other shape finishes the activity.
		if (extras != null && extras.length == 2) {
			this.stationId = (Integer) extras[0];

			SubwayApplication subwayApp = SubwayApplication.getInstance();
			SubwayDatabase subwayData = subwayApp.getDatabase();

			stationNameView.setText(subwayData.getStationName(stationId));

			// The caller's mode is applied only when the feature is enabled, so an intent cannot
			// turn the buttons on against config.
			if(timeMode != TimeState.NOW_LATER_DISABLED) {
				this.timeMode = (TimeState) extras[1];
			}

			// Check for retained non configuration instance data.
			RetainedState retainedState = (RetainedState) getLastNonConfigurationInstance();

			// Check for retained data model.
			if (retainedState != null) {
				// Retained values override the intent's mode as well, so after rotation the last
				// selected tab and fetched text return without a new request.
				requestState = retainedState.requestState;
				timeMode = retainedState.timeMode;
				nowStatus = retainedState.nowStatus;
				laterStatus = retainedState.laterStatus;
				weekendStatus = retainedState.weekendStatus;
				restored = true;

			}

			// The enabled path updates the button selection and then renders; the disabled path
			// renders directly because the buttons are null.
			if(timeMode != TimeState.NOW_LATER_DISABLED) {
				updateTimeSelection();
			} else {
				updateStatusText();
			}
		} else {
			this.finish();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainedState retainedState = null;

		// During REQUESTING or after REQUEST_FAILED this returns null, so the recreated activity
		// finds no retained state and requests again.
		if (requestState == RequestState.REQUEST_COMPLETE || requestState == RequestState.IDLE) {
			// Request is complete or is idle so retain values.
			retainedState = new RetainedState();

			retainedState.requestState = requestState;
			retainedState.timeMode = this.timeMode;
			retainedState.nowStatus = nowStatus;
			retainedState.laterStatus = laterStatus;
			retainedState.weekendStatus = weekendStatus;
		}
		return retainedState;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (restored == false) {
			try {

				AppController app = AppController.getInstance();
				// Set before the config lookups, so if either key is missing onError moves the
				// state to REQUEST_FAILED. The URL is baseUrl (app-wide config) plus endPoint
				// (this screen's config) plus the decimal station id, for example id 42 appends
				// "42".
				this.requestState = RequestState.REQUESTING;
				String url = app.config.getString("baseUrl");
				url += appConfig.getString("endPoint");
				String fullUrl = url + this.stationId;

				statusLoader.request(fullUrl, false);
			} catch (Exception e) {
				this.onError(e);
			}			
		}	

		// Cleared so that any later resume, such as returning from another screen, fetches fresh
		// status.
		restored = false;

		analyticsParams = new HashMap<String, String>();
		analyticsParams.put("station", stationNameView.getText().toString());

		Analytics.startScreen("Station Status Screen", analyticsParams);  
	}	

	@Override
	public void onPause() {
		// Cancelling here means no callback arrives while the screen is hidden; the next onResume
		// issues a new request because restored is false by then.
		statusLoader.cancel();
		Analytics.endScreen("Station Status Screen"); 	
		super.onPause();

	}

	//Handle button click.
	public void nowBtnPressed(View view) {
		// Switching modes only re-renders strings already fetched; it never triggers a new
		// request.
		timeMode = TimeState.NOW_STATE;
		updateTimeSelection();	
	}

	//Handle button click.
	public void laterBtnPressed(View view) {
		timeMode = TimeState.LATER_STATE;
		updateTimeSelection();
	}

	//Handle button click.
	public void weekendBtnPressed(View view) {
		timeMode = TimeState.WEEKEND_STATE;
		updateTimeSelection();
	}

	private void updateTimeSelection() {
		// Exactly one button ends up selected for each of the three modes.
		switch (timeMode) {
		case NOW_STATE:
			nowButton.setSelected(true);
			laterButton.setSelected(false);
			weekendButton.setSelected(false);
			break;
		case LATER_STATE:
			nowButton.setSelected(false);
			laterButton.setSelected(true);
			weekendButton.setSelected(false);

			break;
		case WEEKEND_STATE:
			nowButton.setSelected(false);
			laterButton.setSelected(false);
			weekendButton.setSelected(true);
			break;

		default:
			break;

		}

		updateStatusText();
	}

	private void updateStatusText() {
		// For example, REQUEST_COMPLETE with LATER_STATE shows laterStatus; in disabled mode the
		// inner default shows nowStatus.
		switch (requestState) {
		case REQUESTING:
			// Waiting for result.
			statusView.setText(R.string.request_updating);
			break;
		case REQUEST_COMPLETE:
			// Update status info string.
			// Display info based on 'now', 'later' or 'weekend' status from server.

			switch (timeMode) {
			case NOW_STATE:
				statusView.setText(nowStatus);
				break;
			case LATER_STATE:
				statusView.setText(laterStatus);
				break;
			case WEEKEND_STATE:
				statusView.setText(weekendStatus);
				break;
			default:
				statusView.setText(nowStatus);
				break;
			}
			break;
		case REQUEST_FAILED:
			statusView.setText(R.string.request_failed);
			break;
		case IDLE:
		default:
			statusView.setText("");
			break;
		}
	}

	@Override
	public final void onComplete(String url) {

	}

	@Override
	public final void onResponse(ByteArrayBuffer data) {
		// Set before parsing. If parsing throws, onError replaces it with REQUEST_FAILED and
		// renders, and the call below renders the failed state again.
		this.requestState = RequestState.REQUEST_COMPLETE;

		DataInputStream dis = null;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(data.buffer()));
			// The stream is positional: one byte, two shorts, an int, two length-prefixed UTF
			// strings, and only then the status text. Each read must match the server's order and
			// width.
			short infoLevel = dis.readByte();
			short stationCode = dis.readShort();
			short lineCode = dis.readShort();
			int version = dis.readInt();
			String lineConfig = dis.readUTF();
			String directionConfig = dis.readUTF();

			// Always get the 'now' status.
			nowStatus = dis.readUTF();

			// In disabled mode only one status string is read, so the payload is consumed
			// according to the mode at the time the response arrives.
			if(timeMode != TimeState.NOW_LATER_DISABLED) {
				// Get other status if in use.
				laterStatus = dis.readUTF();
				weekendStatus = dis.readUTF();
			}
		} catch (Exception e) {
			onError(e);
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {}
		}
		updateStatusText();
	}

	@Override
	public final void onError(Exception e) {
		// Reached from DataRequest and also directly from onResume and onResponse on local
		// failures.
		this.requestState = RequestState.REQUEST_FAILED;
		updateStatusText();
	}

	@Override
	protected final String getScreenName() {
		return "Station Status Screen";
	}

	/*
	 * Ensure all unnecessary object references are destroyed appropriately.
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        if (adView != null) {
			adView.destroy();
		}

		// Cancelled again here so no callback reaches the views after they are nulled below.
		if (statusLoader != null) {
			statusLoader.cancel();
			statusLoader = null;
		}

		nowLaterButtons = null;
		stationNameView = null;
		nowButton = null;
		laterButton = null;
		weekendButton = null;
		statusView = null;
		timeMode = null;
		requestState = null;
		nowStatus = null;
		laterStatus = null;
		weekendStatus = null;
	}
}
