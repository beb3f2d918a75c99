package uk.co.teldera.isubway.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;

import unnamed.Analytics;
import unnamed.AppController;
import unnamed.DelayedStart;
import unnamed.MenuItem2;

/**
 * Abstract base activity which takes care of dialogs and menus
 * 
 */
public abstract class MXBaseActivity extends Activity {
	private Runnable pendingStart;
	private Dialog progressDialog;
	public Map<String, String> analyticsParams;
	public JSONObject appConfig;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, which subclasses call after super.onCreate; calling
		// it later throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// appConfig holds this screen's config. Subclasses read it from their onCreate on, and it
		// is null after onDestroy.
		appConfig = AppController.getInstance().getScreenConfig(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appConfig = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// currentActivity tracks the most recently started screen. The static getMenuItems helpers
		// read resources through it.
		AppController.getInstance().currentActivity = this;
		Analytics.startSession(this);
		// A fresh map replaces any map a subclass filled in onCreate.
		this.analyticsParams = new HashMap<String, String>();
		this.analyticsParams.put("Screen", this.getScreenName());
		this.analyticsParams.put("Orientation Change",
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT"
						: "LANDSCAPE");
		Analytics.logEvent("Orientation Change", this.analyticsParams);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}

	/**
	 * Gets the menu commands bit
	 * 
	 * @return the menu item, or null if the screen has none
	 */
	public static MenuItem2 getMenuItems() {
		// Static methods are not overridden. A subclass's version runs only when called through
		// that subclass's name.
		return null;
	}

	@Override
	public boolean onSearchRequested() {
		return AppController.getInstance().handleSearchRequest(this);
	}

	public final void startDelayed(final int action) {
		// Only one delayed start is pending at a time: a new call first cancels the previous one
		// and its dialog, then waits 300 ms.
		cancelPending();
		pendingStart = new DelayedStart(this, action);
		SubwayApplication.getInstance().postDelayed(pendingStart, 300);
	}

	/**
	 * Cancels the pending delayed start and dismisses the progress dialog.
	 */
	protected final void cancelPending() {
		if (pendingStart != null) {
			SubwayApplication.getInstance().removeCallbacks(
					pendingStart);
			pendingStart = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Returns the screen name used for analytics tracking.
	 */
	protected abstract String getScreenName();

	/**
	 * Gets the progressDialog value.
	 * 
	 * @param activity
	 *            activity to use
	 */
	public static Dialog getProgressDialog(final MXBaseActivity activity) {
		return activity.progressDialog;
	}

	/**
	 * Sets the progressDialog value.
	 * 
	 * @param activity
	 *            activity to use
	 * @param progressDialog
	 *            Dialog to use
	 */
	public static Dialog setProgressDialog(final MXBaseActivity activity,
			final Dialog progressDialog) {
		activity.progressDialog = progressDialog;
		return progressDialog;
	}
}
