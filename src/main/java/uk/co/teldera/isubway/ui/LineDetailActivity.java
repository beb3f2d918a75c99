/*
 * Shows the service status of one line, passed in the launching intent, with optional now, later
 * and weekend periods chosen by three buttons. onResume builds a URL from the app and screen
 * config and starts a DataRequest, which calls back into onResponse or onError; both set
 * requestState and then refresh the text. The three period strings and the current period survive
 * a configuration change through RetainedState, and the restored flag makes the next onResume skip
 * one fetch. updateStatusText is the only method that writes the status text, combining
 * requestState and timeState.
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

import uk.co.teldera.newyorksub.R;

import unnamed.AppController;
import unnamed.Analytics;
import unnamed.DataRequest;
import unnamed.LineInfo;
import unnamed.RequestCallback;
import unnamed.RequestState;
import unnamed.RetainedState;
import unnamed.Styles;
import unnamed.Theme;
import unnamed.TimeState;

public class LineDetailActivity extends MXBaseActivity implements
		RequestCallback {
	private View nowLaterWeekendBtns;
	private TextView lineNameView;
	private ImageButton nowButton, laterButton, weekendButton;
	private TextView statusView;
	/**
	 * Taken from extras[0]; onResume sends index + 1 as the line parameter, so index 0 requests
	 * line=1.
	 */
	private LineInfo lineInfo;
	private TimeState timeState;
	private DataRequest requester;
	private RequestState requestState = RequestState.IDLE;
	/**
	 * One status per period, written by onResponse and retained across configuration changes;
	 * laterStatus and weekendStatus stay untouched when periods are disabled.
	 */
	private String nowStatus = "", laterStatus = "", weekendStatus = "";
	/**
	 * True only between a restore in onCreate and the next onResume, so that one resume reuses the
	 * retained statuses instead of fetching again.
	 */
	private boolean restored = false;
	private AdView adView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_detail_activity_layout);

		// Uses extras passed in to figure out which line we are looking at
		Object[] extras = (Object[]) getIntent().getSerializableExtra("extras");
		// extras[0] must be a LineInfo, and an optional extras[1] is a TimeState giving the
		// starting period; a null or empty array ends the activity without showing anything.
		if (extras != null && extras.length != 0) {
			// Display line name
			lineNameView = (TextView) findViewById(R.id.linedetail_line_name);

			// Banner
			RelativeLayout containerView = (RelativeLayout) this
					.findViewById(R.id.lineDetailBannerHolder);
			if (AppController.getInstance().isAdsEnabled()) {
				adView = new AdView(this, AdSize.BANNER, AppController.getInstance()
						.getAdUnitId());
				adView.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.banner_background));
				containerView.addView(adView);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			} else {
				containerView.setVisibility(View.GONE);
			}

			// Check if it is a nowlaterweekend config
			try {
				// A missing key, a null config or any other exception falls back to the disabled
				// mode, which hides the buttons and requests only one status string.
				if (!appConfig.getBoolean("nowLaterWeekendEnabled")) {
					timeState = TimeState.NOW_LATER_DISABLED;
				} else {
					timeState = TimeState.NOW_STATE;
				}
			} catch (Exception ex) {
				timeState = TimeState.NOW_LATER_DISABLED;
			}

			// Identify and setup now, later and weekend buttons
			nowLaterWeekendBtns = this
					.findViewById(R.id.now_later_weekend_btns_line_detail);
			// The button fields stay null when periods are disabled, so updateTimeButtons is only
			// called under this same check.
			if (timeState != TimeState.NOW_LATER_DISABLED) {
				nowButton = (ImageButton) this.findViewById(R.id.now_btn);
				laterButton = (ImageButton) this.findViewById(R.id.later_btn);
				weekendButton = (ImageButton) this
						.findViewById(R.id.weekend_btn);
				nowButton.setSelected(true);
			} else {
				nowLaterWeekendBtns.setVisibility(View.GONE);
			}

			requester = new DataRequest(this);

			// Apply the theme background colour
			findViewById(R.id.line_detail_view).setBackgroundColor(
					Theme.current.getBackgroundColor());

			// Setup statusTextView
			statusView = (TextView) findViewById(R.id.line_detail_status);

			// Banner
			RelativeLayout containerView2 = (RelativeLayout) this
					.findViewById(R.id.lineDetailBannerHolder);
			if (adView == null && AppController.getInstance().isAdsEnabled()) {
				AdView adView2 = new AdView(this, AdSize.BANNER, AppController
						.getInstance().getAdUnitId());
				adView2.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.banner_background));
				containerView2.addView(adView2);
				AdRequest adRequest2 = new AdRequest();
				adView2.loadAd(adRequest2);
			} else if (adView == null) {
				containerView2.setVisibility(View.GONE);
			}

			// Figure out which line we are looking at
			lineInfo = (LineInfo) extras[0];
			lineNameView.setText(lineInfo.name);

			lineNameView.setBackgroundDrawable(Styles.getLineBackground(lineInfo));
			if (lineInfo.normalText) {
				lineNameView.setTextColor(getResources().getColor(
						R.color.font_normal));
			} else {
				lineNameView.setTextColor(getResources().getColor(
						R.color.font_inverse));
			}

			// Update start screen params for analytics
			analyticsParams = new HashMap<String, String>();
			// The base onStart runs after onCreate and replaces analyticsParams with a new map of
			// screen and orientation entries, so the line entry is only used for this event.
			analyticsParams.put("line", lineInfo.name);
			Analytics.logEvent(getScreenName(), analyticsParams);

			// State exists only if the previous instance had finished or not started a request; it
			// brings back the period and statuses and shows them at once, before onResume.
			final RetainedState state = (RetainedState) getLastNonConfigurationInstance();
			if (state != null) {
				requestState = state.requestState;
				timeState = state.timeMode;
				nowStatus = state.nowStatus;
				laterStatus = state.laterStatus;
				weekendStatus = state.weekendStatus;
				restored = true;
				updateStatusText();
			} else if (extras.length == 2 && timeState != TimeState.NOW_LATER_DISABLED) {
				timeState = (TimeState) extras[1];
			}
			if (timeState != TimeState.NOW_LATER_DISABLED)
				updateTimeButtons();

		} else {
			// No line was passed in, so we finish immediately
			finish();
		}
	}

	/**
	 * Returns null while a request is in flight or after a failure, so the new instance finds no
	 * state, leaves restored false and fetches again in onResume.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (requestState == RequestState.REQUEST_COMPLETE
				|| requestState == RequestState.IDLE) {
			RetainedState state = new RetainedState();
			state.requestState = requestState;
			state.timeMode = timeState;
			state.nowStatus = nowStatus;
			state.laterStatus = laterStatus;
			state.weekendStatus = weekendStatus;
			return state;
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!restored) {
			String url;
			try {
				requestState = RequestState.REQUESTING;
				url = AppController.getInstance().config.getString("baseUrl")
						+ appConfig.getString("endPoint");
				// Inject the line number into the url
				String appender = "?line=" + (lineInfo.index + 1);
				if (timeState != TimeState.NOW_LATER_DISABLED) {
					appender += "&period=all";
					url += appender;
				} else {
					url += appender;
				}
				requester.request(url, false);
			} catch (Exception e) {
				onError(e);
			}
		}
		// Cleared after every resume, so a later return to this screen fetches fresh data.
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
		// The request is cancelled on every pause; restored is false by then, so the next onResume
		// issues a new one.
		requester.cancel();
		Analytics.endTimedEvent(getScreenName());
		super.onPause();
	}

	public void nowBtnPressed(View v) {
		timeState = TimeState.NOW_STATE;
		updateTimeButtons();
	}

	public void laterBtnPressed(View v) {
		timeState = TimeState.LATER_STATE;
		updateTimeButtons();
	}

	public void weekendBtnPressed(View v) {
		timeState = TimeState.WEEKEND_STATE;
		updateTimeButtons();
	}

	/**
	 * This method ensures that only one of the time buttons is selected at a
	 * time.
	 */
	private void updateTimeButtons() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Line", lineInfo.name);
		// There is no case for NOW_LATER_DISABLED, because the button fields are null in that mode
		// and onCreate only calls this when periods are enabled.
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

		updateStatusText();
	}

	private void updateStatusText() {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.line_detail_status);
		}
		// IDLE, or any state without a case, shows an empty string; in REQUEST_COMPLETE the
		// disabled mode falls to the default branch and shows nowStatus.
		switch (requestState) {
		case REQUESTING:
			statusView.setText(R.string.request_updating);
			break;
		case REQUEST_COMPLETE:
			switch (timeState) {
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
		default:
			statusView.setText("");
			break;
		}
	}

	/**
	 * Left empty, so in this activity requestState is set only by onResume, onResponse and
	 * onError.
	 */
	@Override
	public final void onComplete(final String url) {
	}

	/**
	 * Body layout: a 13-byte header, then one readUTF string (two-byte length prefix) per period:
	 * now, then later and weekend when enabled. The state is marked complete first; a parse error
	 * switches it to failed through onError.
	 */
	@Override
	public final void onResponse(final ByteArrayBuffer buffer) {
		requestState = RequestState.REQUEST_COMPLETE;
		// Read network response as input stream
		DataInputStream dataStream = null;
		try {
			dataStream = new DataInputStream(new ByteArrayInputStream(
					buffer.buffer()));
			// Skip the 13-byte header
			dataStream.skip(13);
			// readUTF throws EOFException if the body ends early; strings already read keep their
			// new values and onError marks the request failed.
			nowStatus = dataStream.readUTF();
			// In disabled mode the URL had no period=all, so only one string is read.
			if (timeState != TimeState.NOW_LATER_DISABLED) {
				laterStatus = dataStream.readUTF();
				weekendStatus = dataStream.readUTF();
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
		// Also runs after a parse failure, when it shows the failed text that onError has just
		// set.
		updateStatusText();
	}

	@Override
	public final void onError(final Exception e) {
		requestState = RequestState.REQUEST_FAILED;
		updateStatusText();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroy the banner
		if (adView != null) {
			adView.destroy();
		}
		nowLaterWeekendBtns = null;
		lineNameView = null;
		nowButton = null;
		laterButton = null;
		weekendButton = null;
		statusView = null;
		lineInfo = null;
		timeState = null;
		if (requester != null) {
			requester.cancel();
			requester = null;
		}
		requestState = null;
		nowStatus = laterStatus = weekendStatus = null;
	}

	@Override
	protected final String getScreenName() {
		return "Line Status Screen";
	}
}
