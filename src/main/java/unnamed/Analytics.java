/*
 * Static facade for older screens: session start and end go straight to FlurryAgent with the
 * caller's context, and event calls hand over to AnalyticsManager. Several names are aliases:
 * logEvent, trackEvent and recordResult log plain events, while startScreen, startTimedEvent and
 * startTracking open timed events (flag true) that endScreen, endTimedEvent or stopTracking close
 * by name.
 */
package unnamed;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import uk.co.teldera.analytics.AnalyticsManager;

/**
 * The old screens' Flurry calls; events go through AnalyticsManager.
 */
public class Analytics {

	public static void startSession(final Context context) {
		FlurryAgent.onStartSession(context);
	}

	public static void endSession(final Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent(final String eventName) {
		AnalyticsManager.logFlurryEvent(eventName);
	}

	public static void logEvent(final String eventName, final Map<String, String> params) {
		AnalyticsManager.logFlurryEventWithParams(eventName, params);
	}

	public static void trackEvent(final String eventName) {
		AnalyticsManager.logFlurryEvent(eventName);
	}

	/**
	 * A screen is logged as a timed event under its own name, so endScreen must get the identical
	 * name to close its timing.
	 */
	public static void startScreen(final String screenName) {
		AnalyticsManager.logFlurryEventWithFlag(screenName, true);
	}

	public static void endScreen(final String screenName) {
		AnalyticsManager.endFlurryTimedEvent(screenName);
	}

	public static void trackEvent(final String eventName, final Map<String, String> params) {
		AnalyticsManager.logFlurryEventWithParams(eventName, params);
	}

	public static void startScreen(final String screenName, final Map<String, String> params) {
		AnalyticsManager.logFlurryEventWithParamsFlag(screenName, params, true);
	}

	public static void startTimedEvent(final String eventName) {
		AnalyticsManager.logFlurryEventWithFlag(eventName, true);
	}

	public static void endTimedEvent(final String eventName) {
		AnalyticsManager.endFlurryTimedEvent(eventName);
	}

	public static void startTracking(final String eventName) {
		AnalyticsManager.logFlurryEventWithFlag(eventName, true);
	}

	public static void stopTracking(final String eventName) {
		AnalyticsManager.endFlurryTimedEvent(eventName);
	}

	public static void recordResult(final String eventName, final Map<String, String> params) {
		AnalyticsManager.logFlurryEventWithParams(eventName, params);
	}
}
