/*
 * Decides whether to show the late-night screen. When it does, it turns off the consumer flow,
 * adverts and rating prompts and then starts LateNightActivity. A check is made only when twelve
 * hours have passed since the time stored by saveLastCheckTime, disableLateNight has not been
 * called, and the screen has not been dismissed in this process. The window test compares the
 * current time of day with a start and an end time, and it never passes on Saturday or Sunday.
 */
package uk.co.teldera.isubway.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.consumerflow.ConsumerFlowHelper;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.LateNightActivity;

public class LateNightChecker {

    /**
     * Static, so a dismissal lasts only until the process ends, unlike the stored preference
     * flags.
     */
    private static boolean dismissed;

    public static void dismiss() {
        dismissed = true;
    }

    public static void saveLastCheckTime() {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("LateNightPreferences", Context.MODE_PRIVATE);
        long timeNow = System.currentTimeMillis();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("checkedLateNightTime", timeNow);
        editor.apply();
    }

    public static void disableLateNight() {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("LateNightPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("noMoreLateNight", true);
        editor.apply();
    }

    private static boolean isCheckDue() {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("LateNightPreferences", Context.MODE_PRIVATE);
        // 12 * 60 * 60 * 1000 is 43,200,000 ms, which fits in an int before widening. With no
        // stored time the value is -1, so the check is due.
        long twelveHoursInMs = 12 * 60 * 60 * 1000;
        long lastCheckTime = sharedPreferences.getLong("checkedLateNightTime", -1);
        long timeNow = System.currentTimeMillis();

        if ((lastCheckTime + twelveHoursInMs) > timeNow) return false;
        return true;
    }

    private static boolean isDisabled() {
        SharedPreferences sharedPreferences = SubwayApplication.getAppContext().getSharedPreferences("LateNightPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("noMoreLateNight", false);
    }

    /**
     * Returns true only on the path that starts the activity.
     */
    public static boolean showLateNightIfNeeded(Context context) {
        if (dismissed) return false;
        // Show the late-night screen when the current time falls between
        // the start and end times on a weekday.
        SimpleDateFormat timeNowSDF = new SimpleDateFormat("HH:mm:ss", Locale.UK);
        String timeNow = timeNowSDF.format(new Date());

        if (isCheckDue() && !isDisabled()) {
            if ("newyork".equals("tubemap")) {
                try {
                    // All three strings must be valid 24-hour HH:mm:ss values before any of them
                    // is parsed.
                    if ("01:00:00".matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$") &&
                            "04:30:00".matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$") &&
                            timeNow.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$"))   {
                        // Get current day of week
                        Calendar calendar = Calendar.getInstance();
                        int day = calendar.get(Calendar.DAY_OF_WEEK);

                        // Parsing time-only strings puts all three values on the same base date,
                        // so the comparisons use time of day alone.
                        Date startTime = new SimpleDateFormat("HH:mm:ss", Locale.UK).parse("01:00:00");
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(startTime);
                        Date currentTime = new SimpleDateFormat("HH:mm:ss", Locale.UK).parse(timeNow);
                        Calendar currentCalendar = Calendar.getInstance();
                        currentCalendar.setTime(currentTime);
                        Date endTime = new SimpleDateFormat("HH:mm:ss", Locale.UK).parse("04:30:00");
                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.setTime(endTime);
                        // The strings compare correctly as text because they are zero-padded. An
                        // end earlier than the start marks a window that crosses midnight, and
                        // then the end and current time move one day forward. Because 04:30:00
                        // sorts after 01:00:00, nothing moves here.
                        if ("04:30:00".compareTo("01:00:00") < 0) {
                            endCalendar.add(Calendar.DATE, 1);
                            currentCalendar.add(Calendar.DATE, 1);
                        }
                        Date current = currentCalendar.getTime();
                        // The start is inclusive and the end exclusive, so 01:00:00 and 02:15:00
                        // fall inside and 04:30:00 does not.
                        if ((current.after(startCalendar.getTime()) || current.compareTo(startCalendar.getTime()) == 0) && current.before(endCalendar.getTime())) {
                            // Is between, but not shown on Saturdays or Sundays
                            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) return false;

                            ConsumerFlowHelper.disableForSession();
                            AdvertManager.destroyAds();
                            RatingPrompts.disablePrompts();
                            Intent nightMode = new Intent();
                            nightMode.setClass(context, LateNightActivity.class);
                            context.startActivity(nightMode);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is printed, and the method falls through to return false.
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
