/*
 * Decides when to open ConsumerFlowActivity with an upsell or notification nudge, and records the
 * user actions that feed that decision in the private "ConsumerFlowPreferences" store. Callers
 * report events through showConsumerFlow, which applies the enabled, session and pause gates, or
 * through triggerEvent, which skips them; both reach runEventAction. For event -1 it waits for the
 * remote config, then shows either an update prompt or at most one nudge chosen by showNudgeIfDue.
 * Each launch pauses the flow for three app uses and disables it for the rest of the process. The
 * public mark and increment methods write the counters and flags that the should-show checks later
 * compare against comma-separated display patterns from the remote config.
 */
package uk.co.teldera.isubway.consumerflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.util.Log;

import uk.co.teldera.isubway.iap.IabManager;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.products.ProductResources;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.LateNightChecker;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.RatingPrompts;

/**
 * Holds only static state and static methods, so the session and nudge flags are shared by every
 * caller in the process.
 */
public class ConsumerFlowHelper {
	
	/**
	 * Both comparisons use constant strings, and the second compares "newyork" with itself, so the
	 * flag is true and every check of it passes.
	 */
	private static final boolean consumerFlowEnabled = ("newyork".equalsIgnoreCase("tubemap") || ("newyork".equalsIgnoreCase("newyork")));
	/**
	 * Static, so it lasts until the process ends; it is set by disableForSession and by every
	 * launch, and nothing in this class clears it.
	 */
	private static boolean sessionDisabled = false;
	/**
	 * Forwarded to ConsumerFlowActivity as "nudgeShownLastTime"; only shouldShowLineStatusNudge
	 * sets it, and nothing in this class sets it back to false.
	 */
	private static boolean lastNudgeShown = false;
	
	// disable for this session
	public static void disableForSession() {
		sessionDisabled = true;
	}
	
	// main function
	public static void showConsumerFlow(Activity mainActivity, int eventCode) {

		// if consumer flow isn't enabled on the config then simply return
		if (!consumerFlowEnabled) {
			return;
		}
		
		// After any launch in this process this returns early, so at most one flow is launched per
		// session through this entry point.
		if (sessionDisabled) {
			return;
		}
		
		// Only the pause counter gates the event here; the nudge conditions themselves are checked
		// later inside runEventAction.
		if (isNotPaused(mainActivity)) {
			runEventAction(mainActivity, eventCode);
		}
		Logger.debug("ConsumerFlowHelper", "User has not met any requirements for Consumer Flow");
		
	}
	
	/**
	 * Tries the nudges in a fixed priority and launches at most one per call: the exits upsell,
	 * then the location-based line nudge, then the general line status nudge, then the two
	 * fallbacks that need ten app uses.
	 */
	private static void showNudgeIfDue (final Activity mainActivity) {

		// specific preferences for hiding the screens
		final SharedPreferences sharedPrefs = mainActivity.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		
		// condition 1 - route planner viewed 10 or more times
		boolean seenRoutePlanner = false;
		boolean canPlanner_exit = false;

		// The counter is raised by incrementRoutePlannerCounter; ten or more views qualify, for
		// example 10 or 14 but not 9.
		if (sharedPrefs.getInt("HasUserViewedRoutePlannerCounter", 0) >= 10) {
			seenRoutePlanner = true;
		}

		// The exits upsell is offered only when that product exists in the product list and is not
		// already unlocked through IabManager.
		if (ProductResources.getProductList().contains("tube_exits")) {
			canPlanner_exit = true;
		}
		
		if (seenRoutePlanner && !isSeen(sharedPrefs, "ConsumerFlowRoutePlanSeen") && // don't show it again once it's been seen
			(canPlanner_exit) && !IabManager.getInstance().isUnlocked("tube_exits")) {
			// Passing -1 marks the key seen permanently, so this upsell appears at most once.
			launchConsumerFlow(sharedPrefs, mainActivity, "ConsumerFlowRoutePlanSeen",-1);
			// for debug
			Logger.debug("ConsumerFlowHelper", "route planner 10 times");
		// condition 2 - location based line status nudge
		} else {
			if (shouldShowLocationBasedNudge(sharedPrefs)) {
				Logger.debug("ConsumerFlowHelper", "show the add line nudge");
				// Passing 3 leaves the key unmarked, so this nudge can return when the pattern
				// matches again; the displayed count is then raised.
				launchConsumerFlow(sharedPrefs, mainActivity, "ConsumerFlowLineStatusLocationBasedNudgeSeen", 3);
				incrementLocationBasedNudge(mainActivity);
			// condition 3 - general line status nudge based on the remote config launch pattern
			} else if (shouldShowLineStatusNudge(mainActivity, sharedPrefs)) {
				launchConsumerFlow(sharedPrefs, mainActivity, "ConsumerFlowLineStatusNudgeSeen", 3);
				Logger.debug("ConsumerFlowHelper", "show the line status nudge");
				incrementGeneralLineStatusNudge(mainActivity);
			// condition 4 - two cases for each of the alternatives offered
			} else {
				// Both fallbacks need at least ten app uses; below that this branch launches
				// nothing.
				if (RatingPrompts.getNumberAppUses(mainActivity) >= 10) {
					// for debug
					Logger.debug("ConsumerFlowHelper", "10 times, route planner not tapped");
					// not tapped route planner
					if (!sharedPrefs.getBoolean("HasUserViewedRoutePlanner", false) && !sharedPrefs.getBoolean("ConsumerFlowRoutePlanNotSeen", false)) {
						launchConsumerFlow(sharedPrefs, mainActivity, "ConsumerFlowRoutePlanNotSeen",-1);
						// for debug
						Logger.debug("ConsumerFlowHelper", "10 times, route planner not tapped nor planned a route");
					} else if (!hasViewedStationInfo(sharedPrefs) && !isSeen(sharedPrefs, "ConsumerFlowMapClickSeen")) {
						// Reached only when the route planner has been opened or its nudge already
						// shown, and the user has never opened station info.
						launchConsumerFlow(sharedPrefs, mainActivity, "ConsumerFlowMapClickSeen",-1);
						// for debug
						Logger.debug("ConsumerFlowHelper", "10 times, haven't tapped on a station");
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns true once the app-use count has caught up with the stored counter; it defaults to 0,
	 * so the flow is never paused before the first launch.
	 */
	public static boolean isNotPaused(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		
		boolean nextStagePossible = (RatingPrompts.getNumberAppUses(context) >= sharedPrefs.getLong("ConsumerFlowPauseCounter", 0));
		Logger.debug("ConsumerFlowHelper", "consumerFlowIsNotPaused uses[" + RatingPrompts.getNumberAppUses(context) + "] [" + nextStagePossible + "]");
		return nextStagePossible;
	}
	
	/**
	 * For example, at 12 app uses it stores 15, so isNotPaused is false at 13 and 14 and true
	 * again from 15.
	 */
	public static void pauseConsumerFlow(Context context) {
		// pause for the next three sessions
		long pauseCounter = RatingPrompts.getNumberAppUses(context) + 3;
		
		// save the updated paused counter
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		// SharedPreferences apply updates the in-memory values at once and writes to disk in the
		// background, so reads that follow see the new counter.
		final Editor editor = sharedPrefs.edit();
		editor.putLong("ConsumerFlowPauseCounter", pauseCounter);
		editor.apply();
	}
	
	// launch consumer flow activity 
	private static void launchConsumerFlow(SharedPreferences sharedPrefs, Context context, String eventLocation, int pauseUntil) {
		// Only -1 records the key as permanently seen; any other value is not used further, so
		// those nudges stay eligible.
		if (pauseUntil == -1) {
			markSeen(sharedPrefs, eventLocation);
		}
		// These steps run before the activity starts: pause for three uses, block further launches
		// this session, and clear ads, rating prompts and the late-night notice.
		pauseConsumerFlow(context);
		disableForSession();
		AdvertManager.destroyAds();
		RatingPrompts.disablePrompts();
		LateNightChecker.dismiss();
		// Any failure to start the activity is only printed; the pause and session disable above
		// stay in effect.
		try {
			Intent i = new Intent();
			i.setClass(context, ConsumerFlowActivity.class);
			// The caller may pass a non-Activity Context, for example from markUpdatePromptSeen,
			// so a new task flag is added.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("eventLocation", eventLocation);
			i.putExtra("nudgeShownLastTime", lastNudgeShown);
			context.startActivity(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike showConsumerFlow, this skips the enabled, session and pause checks and runs the event
	 * action directly.
	 */
	public static void triggerEvent(Activity mainActivity, int eventCode) {
		runEventAction(mainActivity, eventCode);
	}
	
	// event code 0 is the app open event, -1 a generic event
	private static void runEventAction(final Activity activity, final int eventCode) {
		// Event 0 is the app open event; only event -1 can reach the update prompt or a nudge, and
		// other codes do nothing.
		if (eventCode == 0) {
			LateNightChecker.showLateNightIfNeeded(activity);
			RatingPrompts.showPromptIfNeeded(activity, activity.getClass().getSimpleName());
		} else if (eventCode == -1) {
			Logger.debug("ConsumerFlowHelper", "Generic event");
			
			// check remote config, if the current version is less
			// than it, show it the newer version prompt
			TagContainerManager.runWhenReady(new Runnable() {
				public void run() {
					try {
						// A missing config value gives 0, which no real version code is below, so
						// the update prompt is skipped and the nudges are checked.
						int minimumRecommendedBuild = TagContainerManager.getConfigInt("minimumRecommendedBuildNumber", 0);
						PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						int versionCode = packageInfo.versionCode;
						// For example, installed version 40 and a recommended build of 42 show the
						// prompt once; after 40 is stored, later events fall through to the
						// nudges.
						if (versionCode < minimumRecommendedBuild && !hasSeenUpdatePrompt(versionCode, activity)) {
							// The prompt is launched on the UI thread because this callback may
							// run on whatever thread the config manager uses.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									markUpdatePromptSeen(activity, versionCode);
								}
							});
						} else {
							showNudgeIfDue(activity);
						}
					} catch(Exception e) {
						e.printStackTrace();
						// If the version lookup or config read throws, the nudges are still tried,
						// and a second failure is only printed.
						try {
							showNudgeIfDue(activity);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	}
	

	/**
	 * Compares only with the last version stored, so an app update to a version still below the
	 * recommended build prompts again.
	 */
	private static boolean hasSeenUpdatePrompt(int version, Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int currentSeenVersion = sharedPrefs.getInt("ConsumerFlowUpdateAppSeen", 0);
		return currentSeenVersion == version;
	}
	
	private static void markUpdatePromptSeen(Context context, int currentVersion) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putInt("ConsumerFlowUpdateAppSeen", currentVersion);
		editor.apply();
		
		// Passing 1 leaves no boolean marker; the stored version number above is what stops the
		// prompt repeating.
		launchConsumerFlow(sharedPrefs, context, "ConsumerFlowUpdateAppSeen", 1);
	}
	
	/**
	 * Flags written here are read by isSeen and never cleared in this class, so a marked nudge
	 * stays hidden.
	 */
	private static void markSeen(SharedPreferences sharedPrefs, String eventLabel) {
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean(eventLabel, true);
		editor.apply();
	}
	
	private static boolean isSeen(SharedPreferences sharedPrefs, String eventLabel) {
		return sharedPrefs.getBoolean(eventLabel, false);
	}
	
	// marks that the route planner has been opened
	public static void markRoutePlannerViewed(Context c) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean("HasUserViewedRoutePlanner", true);
		editor.apply();
	}
	
	/**
	 * Feeds condition 1 of showNudgeIfDue, which needs this count to reach ten.
	 */
	public static void incrementRoutePlannerCounter(Context c) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int counter = sharedPrefs.getInt("HasUserViewedRoutePlannerCounter", 0);
		counter = counter + 1;
		
		final Editor editor = sharedPrefs.edit();
		editor.putInt("HasUserViewedRoutePlannerCounter", counter);
		editor.apply();
	}
	
	public static void markStationInfoViewed(Context c) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean("HasUserViewedStationInfo", true);
		editor.apply();
	}
	
	/**
	 * Defaults to false, so a user who never opened station info stays eligible for the map click
	 * nudge.
	 */
	private static boolean hasViewedStationInfo(SharedPreferences sharedPrefs) {
		return sharedPrefs.getBoolean("HasUserViewedStationInfo", false);
	}
	
	// function to determine if the user has already been asked with 
	// regards to whether they would like line status notifications
	public static boolean isLineStatusFirstTimeSet(Context c) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean("HasUserSetLineStatusNotificationFirstTime", false);
	}
	
	/**
	 * Once true, shouldShowLineStatusNudge, shouldShowLocationBasedNudge and
	 * shouldShowLineStatusEditTooltip all return false.
	 */
	public static void setLineStatusNotifications(Context c, boolean set) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean("HasUserSetLineStatusNotifications", set);
		editor.apply();
	}
	
	// marks that the user has been asked about line status notifications
	public static void markLineStatusFirstTimeSet(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean("HasUserSetLineStatusNotificationFirstTime", true);
		editor.apply();
	}
	
	// Set a counter that marks the total number of times that a user has set notifications
	public static void incrementUserSetNotifications(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int counter = sharedPrefs.getInt("UserSetNotifications", 0);
		counter = counter + 1;
		
		final Editor editor = sharedPrefs.edit();
		editor.putInt("UserSetNotifications", counter);
		editor.apply();
	}
	
	// Set a counter to mark the total number of times that the user has
	// not set notifications
	public static void incrementUserNotSetNotifications(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int counter = sharedPrefs.getInt("UserHasNotSetNotifications", 0);
		counter = counter + 1;
		
		final Editor editor = sharedPrefs.edit();
		editor.putInt("UserHasNotSetNotifications", counter);
		editor.apply();
	}
	
	/**
	 * Reads the same counter that shouldShowLineStatusEditTooltip matches against its display
	 * pattern.
	 */
	public static int getUserNotSetNotifications(Context context) {
		return context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE).getInt("UserHasNotSetNotifications", 0);
	}
	
	// Increment the line status visit counter
	public static void incrementLineStatusVisits(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		
		int counter = sharedPrefs.getInt("UserVisitedLineStatus", 0);
		counter = counter + 1;
		editor.putInt("UserVisitedLineStatus", counter);
		editor.apply();
	}
	
	// Track when the notifications settings has been viewed
	public static void markNotificationSettingsViewed(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putBoolean("HasUserViewedNotificationSettings", true);
		editor.apply();
	}
	
	// increments the general line status nudge counter
	private static void incrementGeneralLineStatusNudge(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int counter = sharedPrefs.getInt("GeneralLineStatusNudgeDisplayed", 0);
		counter = counter + 1;
		final Editor editor = sharedPrefs.edit();
		editor.putInt("GeneralLineStatusNudgeDisplayed", counter);
		editor.apply();
	}
	
	public static int getGeneralLineStatusNudgeCount(Context context) {
		return context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE).getInt("GeneralLineStatusNudgeDisplayed", 0);
	}
	
	// function: shouldShowLineStatusNudge
	// based on the user preferences return true to show 
	// the line status nudge
	private static boolean shouldShowLineStatusNudge(Context context, SharedPreferences sharedPrefs) {
		boolean shouldShow = false;
		
		// The launch count must equal a pattern entry exactly, so passing a listed value without a
		// matching check misses that nudge.
		long appLaunchCounter = RatingPrompts.getNumberAppUses(context);
		String uL = "UserNudges_LineStatus_DisplayPattern";
		String display = TagContainerManager.getConfigValue(uL);
		boolean hasSetNotifications = sharedPrefs.getBoolean("HasUserSetLineStatusNotifications", false);
		
		Logger.debug("ConsumerFlowHelper","appcount: " + String.valueOf(appLaunchCounter));
		
		// Returns false when the user already enabled notifications or the config has no pattern.
		if (!hasSetNotifications && (display != null && display.length() > 0)) {
			String[] dL = display.split(",");
			int arrSize = dL.length;

			if (consumerFlowEnabled) {
				for(String val : dL) {
					// Each entry is parsed with Integer.parseInt, so an entry with spaces or
					// non-digits throws NumberFormatException to the caller.
					if(appLaunchCounter == Integer.parseInt(val)) {
						shouldShow = true;
						Logger.debug("ConsumerFlowHelper", "shouldShowLineStatus appLaunchCounter = " + appLaunchCounter + ", " + shouldShow);
						return shouldShow;
					} else if (appLaunchCounter == Integer.parseInt(dL[arrSize - 1])) {
						// With pattern "3,6,9" and count 9, entries 3 and 6 set this flag, then
						// entry 9 matches and true is returned.
						lastNudgeShown = true;
					}
				}
			}
		}
		Log.d("ConsumerFlowHelper","shouldShowLineStatus return false");
		return shouldShow;
	}
	
	// increment the location based nudge counter
	private static void incrementLocationBasedNudge(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		int counter = sharedPrefs.getInt("LocationBasedLineStatusNudgeDisplayed", 0);
		counter = counter + 1;
		final Editor editor = sharedPrefs.edit();
		editor.putInt("LocationBasedLineStatusNudgeDisplayed", counter);
		editor.apply();
	}
	
	public static int getLocationBasedNudgeCount(Context context) {
		return context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE).getInt("LocationBasedLineStatusNudgeDisplayed", 0);
	}
	
	// function to determine if the "add line" nudge
	// should be shown to the user
	public static boolean shouldShowLocationBasedNudge(SharedPreferences sharedPrefs) {
		// Unlike the general nudge, this matches on a per-line view count rather than app
		// launches.
		boolean shouldShow = false;

		boolean hasSetNotifications = sharedPrefs.getBoolean("HasUserSetLineStatusNotifications", false);
		String lastFragment = sharedPrefs.getString("LastAddedFragment", "");
		String lastViewedLine = sharedPrefs.getString("LastLineVisited","");
		// Looks up the count stored under the key named by the last visited line; a line with no
		// stored count gives 0.
		int viewVal = sharedPrefs.getInt(lastViewedLine, 0);

		// Only applies while the departure results screen is the last fragment recorded and
		// notifications are not set.
		if (lastFragment.equals("DepartureResultsFragment") && !hasSetNotifications) { // meets conditions
			// using the same logic as above, check if this load point is contained within the configurable pattern
			String uL = "UserNudges_LineStatus_LocationBased_DisplayPattern";
			String display = TagContainerManager.getConfigValue(uL);
			if (display != null && display.length() > 0) {
				String[] dL = display.split(",");

				if (consumerFlowEnabled) {
					for(String val : dL) {
						// The loop does not stop at a match; any matching entry is enough, so with
						// pattern "2,5" a count of 5 returns true.
						if(viewVal == Integer.parseInt(val)) {
							shouldShow = true;
						}
					}
				}
			}		
		}
		return shouldShow;
	}

	// function to determine if the settings tooltip should be shown
	public static boolean shouldShowNotificationSettingsTooltip(Context context) {
		// Matches the number of times notifications were set against the pattern, and only while
		// notification settings have not been viewed.
		boolean shouldShow = false;

		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		boolean hasViewedSettings = sharedPrefs.getBoolean("HasUserViewedNotificationSettings", false);
		int userSetNotifications = sharedPrefs.getInt("UserSetNotifications", 0);
		// This reads the same config key as shouldShowLineStatusEditTooltip, so both tooltips
		// follow one pattern against different counters.
		String uT = "UserTooltips_LineStatusEdit_DisplayPattern";
		String display = TagContainerManager.getConfigValue(uT);

		if (!hasViewedSettings && (display != null && display.length() > 0)) {
			String[] dT = display.split(",");

			for(String val : dT) {
				if(userSetNotifications == Integer.parseInt(val)) {
					shouldShow = true;
				}
			}
		}
		return shouldShow;
	}
	
	/**
	 * Matches the number of times notifications were not set, and only while line status
	 * notifications remain off.
	 */
	public static boolean shouldShowLineStatusEditTooltip(Context context) {
		boolean shouldShow = false;

		final SharedPreferences sharedPrefs = context.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		boolean hasSetNotifications = sharedPrefs.getBoolean("HasUserSetLineStatusNotifications", false);
		int userNotSetNotifications = sharedPrefs.getInt("UserHasNotSetNotifications", 0);
		String uT = "UserTooltips_LineStatusEdit_DisplayPattern";
		String display = TagContainerManager.getConfigValue(uT);

		if (!hasSetNotifications && (display != null && display.length() > 0)) {
			String[] dT = display.split(",");

			for(String val : dT) {
				if(userNotSetNotifications == Integer.parseInt(val)) {
					shouldShow = true;
				}
			}
		}
		return shouldShow;
	}
	
	/**
	 * Zeroes both notification counters and clears the settings-viewed flag, so both tooltip
	 * checks can match again from low pattern entries.
	 */
	public static void resetNotificationSettings(Context c) {
		final SharedPreferences sharedPrefs = c.getSharedPreferences("ConsumerFlowPreferences", Context.MODE_PRIVATE);
		final Editor editor = sharedPrefs.edit();
		editor.putInt("UserHasNotSetNotifications", 0);
		editor.putInt("UserSetNotifications", 0);
		editor.putBoolean("HasUserViewedNotificationSettings", false);
		editor.apply();
	}
}
