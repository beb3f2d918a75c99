/*
 * Decides when to show an app-rating screen, using counters and flags kept in the
 * "AppRatingPreferences" shared preferences plus an in-memory disable switch. Session hooks such
 * as incrementSessionCounts and recordSessionDateIfUnset feed the counters, and showPromptIfNeeded
 * is called with a screen name. In stage one it shows the prompt on HomeActivity after five
 * sessions and at least an hour past the first recorded session. In stage two, once two
 * intermediate sessions have passed, it shows the prompt on the in-app store, route planner or
 * favourites screens. Each showing bumps a counter capped at 3 and launches RateAppActivity, and
 * onRatingActioned and onRatingDismissed store the user's response, which suppresses or reroutes
 * later prompts.
 */
package uk.co.teldera.isubway.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.model.FavouriteManager;
import uk.co.teldera.isubway.ui.RateAppActivity;

public class RatingPrompts {

    /**
     * Held only in memory, so a new process starts with prompts enabled again whatever was stored.
     */
    private static boolean disabled = false;

    /** Stops rating prompts from showing for the rest of this process. */
    public static void disablePrompts() {
        disabled = true;
    }

    /** Shows the rating prompt if the stored counters allow it for the given screen. */
    public static void showPromptIfNeeded(Context context, String localClassName) {
        if(disabled || !ConsumerFlowHelper.isNotPaused(context)) return;

        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        int ratingPromptSessionCount = prefs.getInt("ratingPromptSessionCount", 0);
        int numberIntermediateSessions = prefs.getInt("numberIntermediateSessions", 0);
        int ratingPromptNumberShows = prefs.getInt("numberOverallRatingShows", 0);
        // With no stored value this defaults to the current time, so the expiry check in
        // resetActionedRatingIfExpired does not treat an unset date as long past.
        long hasActionedRatingDate = prefs.getLong("dateActionedPlusOneYear", System.currentTimeMillis());
        long ratingPromptSessionDate = prefs.getLong("ratingPromptSessionDate", 0L);
        boolean hasActionedRating = prefs.getBoolean("hasActionedRating", false);
        boolean hasSeenFullRatingFlow = prefs.getBoolean("hasSeenFullRatingFlow", false);
        boolean hasSeenInitialRating = prefs.getBoolean("hasSeenInitialRating", false);
        boolean stepTwoHasBeenSeen = prefs.getBoolean("stepTwoHasBeenSeen", false);
        boolean hasDismissedIAPRating = prefs.getBoolean("hasDismissedIAPRating", false);

        Date ratingPromptSessionDateObject = new Date(ratingPromptSessionDate);
        Calendar ratingPromptSessionDatePlusOneHour = Calendar.getInstance();
        ratingPromptSessionDatePlusOneHour.setTime(ratingPromptSessionDateObject);
        // If no session date was ever recorded the stored value is 0, so this becomes one hour
        // after the epoch and the time test in stage one always passes.
        ratingPromptSessionDatePlusOneHour.add(Calendar.HOUR, 1);//one hour after the first recorded session date.
        Date ratingPromptSessionDatePlusOneHourDate = ratingPromptSessionDatePlusOneHour.getTime();

        // Hard stops: the full flow has finished, three showings have been counted, or the user
        // actioned the rating and the 364-day window has not yet run out.
        if(hasSeenFullRatingFlow || ratingPromptNumberShows >= 3 || (hasActionedRating && System.currentTimeMillis() <= hasActionedRatingDate)) return;

        // Only reached when outside the actioned window, so once the window has passed the stored
        // flag is cleared and later calls are no longer blocked by it.
        resetActionedRatingIfExpired(context, hasActionedRatingDate);

    // Stage one needs the initial prompt unseen, at least 5 counted sessions, one hour since the
    // first session date, and the home screen as caller.
    if(!hasSeenInitialRating && ratingPromptSessionCount >= 5 && new Date().getTime() >= ratingPromptSessionDatePlusOneHourDate.getTime() && localClassName.equalsIgnoreCase("HomeActivity")) {
            resetIntermediateSessions(context);//start counting sessions for the second stage.
            incrementOverallShows(context);//count this showing, capped at 3.
            showRatingPrompt(context, "HomeActivity");
            AnalyticsManager.logEvent("MXRatingActionFlowShortTerm");
        } else if (hasSeenInitialRating && numberIntermediateSessions >= 2) {
            // Before step two is seen, the candidates are the in-app store and the route planner;
            // afterwards, the in-app store and favourites.
            if (!stepTwoHasBeenSeen) {
                if (!hasDismissedIAPRating && localClassName.equalsIgnoreCase("InAppBillingStoreFragment")) {//show on iap events.
                    AnalyticsManager.logEvent("MXRatingActionFlowInAppPurchase");
                    resetIntermediateSessions(context);//restart counting sessions.
                    incrementOverallShows(context);//count this showing.
                    showRatingPrompt(context, "InAppBillingStoreFragment");
                }
                // Both conditions reduce to the screen being RoutePlannerSelectFragment, and
                // because the name cannot match both screens, at most one of these two blocks runs
                // per call.
                if ((hasDismissedIAPRating && localClassName.equalsIgnoreCase("RoutePlannerSelectFragment")) || localClassName.equalsIgnoreCase("RoutePlannerSelectFragment")) {
                    AnalyticsManager.logEvent("MXRatingActionFlowRoutePlan");
                    resetIntermediateSessions(context);//restart counting sessions.
                    markStepTwoSeen(context);//mark the second stage as seen.
                    incrementOverallShows(context);//count this showing.
                    resetDismissedIAPRating(context);//clear the IAP dismissal flag.
                    showRatingPrompt(context, "RoutePlannerSelectFragment");
                }
            } else {
                if (!hasDismissedIAPRating && localClassName.equalsIgnoreCase("InAppBillingStoreFragment")) {//show on iap events.
                    AnalyticsManager.logEvent("MXRatingActionFlowInAppPurchase");
                    resetIntermediateSessions(context);//restart counting sessions.
                    incrementOverallShows(context);//count this showing.
                    showRatingPrompt(context, "InAppBillingStoreFragment");
                }
                // Requires at least one saved favourite; this is the only path that sets
                // hasSeenFullRatingFlow, which stops every later prompt at the check above.
                if (!(FavouriteManager.getFavourites().size() == 0) && ((hasDismissedIAPRating && localClassName.equalsIgnoreCase("FavouritesFragment")) || localClassName.equalsIgnoreCase("FavouritesFragment"))) {//show on fav events.
                    AnalyticsManager.logEvent("MXRatingActionFlowFavourite");
                    markStepTwoSeen(context);//mark the second stage as seen.
                    incrementOverallShows(context);//count this showing.
                    resetDismissedIAPRating(context);//clear the IAP dismissal flag.
                    showRatingPrompt(context, "FavouritesFragment");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("hasSeenFullRatingFlow", true);//the whole flow has now been shown.
                    editor.apply();
                }
            }
        }
    }

    /** Counts a session and, after more than 5 sessions, an intermediate session. */
    public static void incrementSessionCounts(Context context) {
        // The count is read before it is incremented, so intermediate sessions only start counting
        // when the previous total exceeds 5: calls one to six read 0 to 5, and the seventh call
        // reads 6 and counts one.
        int ratingPromptSessionCount = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).getInt("ratingPromptSessionCount", 0);
        incrementSessionCount(context);
        if (ratingPromptSessionCount > 5) {
            incrementIntermediateSessions(context);
        }
    }

    /** Returns the stored number of app uses. */
    public static long getNumberAppUses(Context pContext) {
        SharedPreferences lPrefs = pContext.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        return lPrefs.getLong("NumberAppUses", 0L);
    }

    /**
     * The argument is the stored expiry time, not the time the rating was actioned.
     */
    private static void resetActionedRatingIfExpired(Context context, long hasActionedRatingDatePlusOneYear) {
        if (System.currentTimeMillis() > hasActionedRatingDatePlusOneYear) {
            SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("hasActionedRating", false);//the actioned period has passed, so prompts may show again.
            editor.apply();
        }
    }

    private static void incrementSessionCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        int ratingPromptSessionCount = prefs.getInt("ratingPromptSessionCount", 0);
        SharedPreferences.Editor editor = prefs.edit();
        ratingPromptSessionCount++;
        editor.putInt("ratingPromptSessionCount", ratingPromptSessionCount);
        editor.apply();
    }

    private static void incrementOverallShows(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int ratingPromptNumberShows = prefs.getInt("numberOverallRatingShows", 0);
        // Saturates at 3, the same limit at which showPromptIfNeeded stops returning early never.
        ratingPromptNumberShows = ratingPromptNumberShows < 3 ?  ratingPromptNumberShows + 1 : ratingPromptNumberShows;
        editor.putInt("numberOverallRatingShows", ratingPromptNumberShows);
        editor.apply();
    }

    private static void markStepTwoSeen(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("stepTwoHasBeenSeen", true);
        editor.apply();
    }

    private static void resetDismissedIAPRating(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasDismissedIAPRating", false);
        editor.apply();
    }

    private static void resetIntermediateSessions(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
        editor.putInt("numberIntermediateSessions", 0);
        editor.apply();
    }

    private static void incrementIntermediateSessions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int numberIntermediateSessions = prefs.getInt("numberIntermediateSessions", 0);
        // Saturates at 2, exactly the threshold stage two tests, so extra sessions beyond that are
        // not stored.
        numberIntermediateSessions = numberIntermediateSessions < 2 ? numberIntermediateSessions + 1 : numberIntermediateSessions;
        editor.putInt("numberIntermediateSessions", numberIntermediateSessions);
        editor.apply();
    }

    private static void showRatingPrompt(Context context, String eventLocation) {
        AnalyticsManager.logEvent("MXRatingPromptShown");
        SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
        // Written before the launch attempt, so stage one is treated as done even if starting the
        // activity throws below.
        editor.putBoolean("hasSeenInitialRating", true);
        editor.apply();

        try {
            ConsumerFlowHelper.disableForSession();
            LateNightChecker.dismiss();
            AdvertManager.destroyAds();

            Intent intent = new Intent();
            intent.setClass(context, RateAppActivity.class);
            // NEW_TASK is needed because the caller may pass a non-Activity context, which Android
            // requires for startActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("eventLocation", eventLocation);
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /** Records that the user actioned the rating, suppressing prompts for 364 days. */
    public static void onRatingActioned(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasActionedRating", true);
        // Long literals keep the product from overflowing int: 364 × 86,400,000 ms is
        // 31,449,600,000, far above int's 2,147,483,647.
        editor.putLong("dateActionedPlusOneYear", System.currentTimeMillis() + (364L * 60L * 60L * 24L * 1000L));
        editor.apply();
    }

    /** Records that the prompt was dismissed at the given location. */
    public static void onRatingDismissed(Context context, String eventLocation) {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        long currentMillis = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("checkedTime", currentMillis);
        // Dismissing the store prompt sets the IAP-dismissed flag and clears step two, so the next
        // stage-two pass goes back to the branch that can show on the route planner.
        if (eventLocation.equalsIgnoreCase("InAppBillingStoreFragment")) {
            editor.putBoolean("hasDismissedIAPRating", true);
            editor.putBoolean("stepTwoHasBeenSeen", false);
        }
        editor.apply();
    }

    /** Clears all rating preferences unless the user has actioned the rating. */
    public static void resetIfNotActioned(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        boolean hasActionedRating = prefs.getBoolean("hasActionedRating", false);
        if(!hasActionedRating) {
            SharedPreferences.Editor editor = prefs.edit();
            // clear() removes every key, including counters and shown flags, so the flow restarts
            // from stage one; an actioned rating keeps everything.
            editor.clear();
            editor.apply();
        }

    }

    public static void recordSessionDateIfUnset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        long ratingPromptSessionDate = prefs.getLong("ratingPromptSessionDate", 0L);
        // 0 is the default meaning unset, so only the first call stores a date and later calls
        // leave it unchanged.
        if (ratingPromptSessionDate == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            long curDate = new Date().getTime();
            editor.putLong("ratingPromptSessionDate", curDate);//record the first session date.
            editor.apply();
        }

    }

    /** Increments the stored number of app uses. */
    public static void incrementAppUses(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        // The stored long is narrowed to int before incrementing, then written back as a long.
        int numAppUses = Long.valueOf(prefs.getLong("NumberAppUses", 0L)).intValue();
        numAppUses++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("NumberAppUses", numAppUses);
        editor.apply();

    }

}
