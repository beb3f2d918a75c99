/*
 * Shows the statuses of all lines returned by one request, with the same optional now, later and
 * weekend periods as the single-line screen. onResume requests one URL with no line parameter;
 * onResponse reads one string per period, parseStatuses turns each into a map from zero-based line
 * index to status text, and displayedStatuses points at the map for the selected period. The list
 * adapter is notified after each change, and static getters expose timeState, requestState and
 * displayedStatuses of a given instance to other classes. The maps and states survive
 * configuration changes through LineStatusState, with the restored flag suppressing one fetch.
 */
package uk.co.teldera.isubway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.teldera.newyorksub.R;

import unnamed.AppController;
import unnamed.Analytics;
import unnamed.DataRequest;
import unnamed.LineItemClickListener;
import unnamed.LineStatusAdapter;
import unnamed.LineStatusState;
import unnamed.MenuItem2;
import unnamed.RequestCallback;
import unnamed.RequestState;
import unnamed.Styles;
import unnamed.Theme;
import unnamed.TimeState;

public class LineStatusActivity extends MXBaseActivity implements
		RequestCallback {
	private View nowLaterWeekendBtns;
	private ImageButton nowButton, laterButton, weekendButton;
	private ListView statusList;
	private LineStatusAdapter adapter;
	private DataRequest requester;
	private RequestState requestState = RequestState.IDLE;
	private TimeState timeState;
	/**
	 * Each map is replaced wholesale by a successful parse of its period string, keyed by
	 * zero-based line index.
	 */
	private HashMap<Integer, String> nowStatuses = new HashMap<Integer, String>();
	private HashMap<Integer, String> laterStatuses = new HashMap<Integer, String>();
	private HashMap<Integer, String> weekendStatuses = new HashMap<Integer, String>();
	/**
	 * Points at one of the three maps rather than a copy; it is null until a response arrives or
	 * state is restored, so getDisplayedStatuses can return null.
	 */
	private HashMap<Integer, String> displayedStatuses;
	private AdView adView;
	private boolean restored = false;

	public static TimeState getTimeState(final LineStatusActivity activity) {
		return activity.timeState;
	}

	public static RequestState getRequestState(final LineStatusActivity activity) {
		return activity.requestState;
	}

	public static HashMap<Integer, String> getDisplayedStatuses(
			final LineStatusActivity activity) {
		return activity.displayedStatuses;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_status_activity_layout);

		findViewById(R.id.line_status_view).setBackgroundColor(
				Theme.current.getBackgroundColor());

		final TextView title = (TextView) findViewById(R.id.line_status_title);
		title.setBackgroundDrawable(Styles.getTitleBackground());
		title.setText(getString(R.string.line_status_title));

		adapter = new LineStatusAdapter(this);
		statusList = (ListView) findViewById(R.id.line_status_table);
		statusList.setAdapter(adapter);
		statusList.setOnItemClickListener(new LineItemClickListener(this));

		// Banner
		final RelativeLayout containerView = (RelativeLayout) this
				.findViewById(R.id.lineStatusBannerHolder);
		if (AppController.getInstance().isAdsEnabled()) {
			adView = new AdView(this, AdSize.BANNER, AppController.getInstance()
					.getAdUnitId());
			adView.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.banner_background));
			containerView.addView(adView);
			final AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);

		} else {
			containerView.setVisibility(View.GONE);
		}

		requester = new DataRequest(this);

		// Check if it is a nowlaterweekend config
		try {
			// A missing key or any other exception selects the disabled mode, which hides the
			// buttons and reads one status string.
			if (!appConfig.getBoolean("nowLaterWeekendEnabled")) {
				timeState = TimeState.NOW_LATER_DISABLED;
			} else {
				timeState = TimeState.NOW_STATE;
			}
		} catch (final Exception ex) {
			timeState = TimeState.NOW_LATER_DISABLED;
		}

		// Restore state
		final LineStatusState state = (LineStatusState) this
				.getLastNonConfigurationInstance();
		// A restored state overrides the config-based period; the buttons are set up afterwards so
		// the restored period is the one highlighted.
		if (state != null) {
			requestState = state.requestState;
			timeState = state.timeState;
			nowStatuses = state.nowStatuses;
			laterStatuses = state.laterStatuses;
			weekendStatuses = state.weekendStatuses;
			displayedStatuses = state.displayedStatuses;
			// Refreshes the list with the retained maps straight away; restored then stops the
			// next onResume from fetching.
			adapter.notifyDataSetChanged();
			restored = true;
		}

		// Setup now, later and weekend button
		nowLaterWeekendBtns = this.findViewById(R.id.now_later_weekend_btns);
		if (timeState != TimeState.NOW_LATER_DISABLED) {
			nowButton = (ImageButton) this.findViewById(R.id.now_btn);
			laterButton = (ImageButton) this.findViewById(R.id.later_btn);
			weekendButton = (ImageButton) this.findViewById(R.id.weekend_btn);
			updateTimeButtons();
		} else {
			nowLaterWeekendBtns.setVisibility(View.GONE);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The retained maps are the same objects, so the new instance shows them without parsing
		// again; a request in flight or failed yields null and forces a new fetch.
		if (requestState == RequestState.REQUEST_COMPLETE
				|| requestState == RequestState.IDLE) {
			final LineStatusState state = new LineStatusState();
			state.requestState = requestState;
			state.timeState = timeState;
			state.nowStatuses = nowStatuses;
			state.laterStatuses = laterStatuses;
			state.weekendStatuses = weekendStatuses;
			state.displayedStatuses = displayedStatuses;
			return state;
		} else {
			return null;
		}
	}

	/**
	 * Hides the base version that returns null; it reads currentActivity, which
	 * MXBaseActivity.onStart sets, so a screen must have started to supply the string and
	 * drawable.
	 */
	public static MenuItem2 getMenuItems() {
		final MenuItem2 menuItems = new MenuItem2();
		menuItems.title = AppController.getInstance().currentActivity
				.getString(R.string.line_status_title);
		menuItems.icon = AppController.getInstance().currentActivity.getResources().getDrawable(
				R.drawable.linestatus);
		return menuItems;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!restored) {
			String url;
			try {
				requestState = RequestState.REQUESTING;
				// Build the request url
				url = AppController.getInstance().config.getString("baseUrl")
						+ appConfig.getString("endPoint");
				// With periods enabled the URL is baseUrl + endPoint + "?period=all"; otherwise it
				// is baseUrl + endPoint alone.
				if (timeState != TimeState.NOW_LATER_DISABLED) {
					// Request all periods
					url += "?period=all";
				}
				requester.request(url, false);
			} catch (final Exception e) {
				onError(e);
			}
		}
		restored = false;
		Analytics.startTimedEvent(getScreenName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		requester.cancel();
		Analytics.endTimedEvent(getScreenName());
		super.onPause();
	}

	public void nowBtnPressed(final View v) {
		timeState = TimeState.NOW_STATE;
		updateTimeButtons();
		// Before a response arrives only the highlight changes; onResponse later picks the map
		// from whichever button is selected.
		if (requestState == RequestState.REQUEST_COMPLETE) {
			displayedStatuses = nowStatuses;
			adapter.notifyDataSetChanged();
		}
	}

	public void laterBtnPressed(final View v) {
		timeState = TimeState.LATER_STATE;
		updateTimeButtons();
		if (requestState == RequestState.REQUEST_COMPLETE) {
			displayedStatuses = laterStatuses;
			adapter.notifyDataSetChanged();
		}
	}

	public void weekendBtnPressed(final View v) {
		timeState = TimeState.WEEKEND_STATE;
		updateTimeButtons();
		if (requestState == RequestState.REQUEST_COMPLETE) {
			displayedStatuses = weekendStatuses;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * This method ensures that only one of the time buttons is selected at a
	 * time.
	 */
	private void updateTimeButtons() {
		// No case for NOW_LATER_DISABLED: the button fields are null in that mode and onCreate
		// only calls this when periods are enabled.
		switch (timeState) {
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
		}
	}

	@Override
	public final void onComplete(final String url) {
		// This marks the request failed until onResponse, which follows on success, marks it
		// complete. Unlike onError, it does not refresh the list.
		requestState = RequestState.REQUEST_FAILED;
	}

	@Override
	public final void onResponse(final ByteArrayBuffer buffer) {
		requestState = RequestState.REQUEST_COMPLETE;
		// Read network response as input stream
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(new ByteArrayInputStream(
					buffer.buffer()));
			// Under protocol version 6 four extra bytes are read and discarded, so the first
			// string starts after 17 bytes instead of 13; a missing protocolVersion key makes
			// getInt throw, which reports a failure.
			if (appConfig.getInt("protocolVersion") == 6)
				dataStream.readInt();
			// Skip the 13-byte header
			dataStream.skip(13);
			String statusString = dataStream.readUTF();
			nowStatuses = parseStatuses(statusString);
			// When disabled only one string is read, and the later and weekend maps keep whatever
			// they held.
			if (timeState != TimeState.NOW_LATER_DISABLED) {
				statusString = dataStream.readUTF();
				laterStatuses = parseStatuses(statusString);
				statusString = dataStream.readUTF();
				weekendStatuses = parseStatuses(statusString);
			}
		} catch (final Exception e) {
			onError(e);
		} finally {
			try {
				if (dataStream != null) {
					dataStream.close();
				}
			} catch (final Exception e) {
			}
		}
		// Runs even after a parse failure, pointing displayedStatuses at whatever maps were left;
		// the first condition short-circuits so the null buttons of the disabled mode are never
		// touched.
		try {
			if (timeState == TimeState.NOW_LATER_DISABLED
					|| nowButton.isSelected()) {
				displayedStatuses = nowStatuses;
			} else if (laterButton.isSelected()) {
				displayedStatuses = laterStatuses;
			} else {
				displayedStatuses = weekendStatuses;
			}
			adapter.notifyDataSetChanged();
		} catch (final Exception ex) {

		}
	}

	@Override
	public final void onError(final Exception ex) {
		requestState = RequestState.REQUEST_FAILED;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * For example "1,Good Service;4,Delays, signal problems" maps 0 to "Good Service" and 3 to
	 * "Delays, signal problems", since only the first comma splits an entry.
	 */
	private static HashMap<Integer, String> parseStatuses(final String data) {
		// Entries are separated by ';', each as "<line number>,<status>"
		final String[] statusArray = data.split(";");
		// A repeated line number keeps its last entry, as put overwrites; split drops trailing
		// empty strings, so a final ';' adds nothing, while an entry without a comma throws from
		// substring(0, -1).
		final HashMap<Integer, String> statusMap = new HashMap<Integer, String>();
		// Line numbers are stored zero-based
		for (final String bit : statusArray) {
			// The key is the text before the first comma. An empty entry throws here, and
			// onResponse then reports a failure.
			statusMap.put(
					Integer.parseInt(bit.substring(0, bit.indexOf(","))) - 1,
					bit.substring(bit.indexOf(",") + 1, bit.length()));
		}
		return statusMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroy the banner
		if (adView != null) {
			adView.destroy();
		}
		if (requester != null) {
			requester.cancel();
		}
		statusList = null;
		nowLaterWeekendBtns = null;
		// After destruction the static getters return null for both states and the displayed map.
		requestState = null;
		timeState = null;
		nowStatuses = laterStatuses = weekendStatuses = displayedStatuses = null;
	}

	@Override
	protected final String getScreenName() {
		return "Lines Status Screen";
	}
}
