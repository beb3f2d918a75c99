/*
 * Holds one day's timetable, with departures in two directions, a day name, an active flag and
 * notes. sortTimes orders both lists by their "HH:mm" time, placing times before noon after the
 * evening ones, so a service running past midnight stays in running order. isToday compares the
 * stored day name with the long, default-locale name of today's weekday.
 */
package uk.co.teldera.isubway.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Timetable {
    private String dayName;
    private boolean isActive;
    private String notes;

    /**
     * Lists are returned directly by the getters, so callers that change them change this
     * timetable.
     */
    private ArrayList<TimetableEntry> forwardTimes = new ArrayList<>();
    private ArrayList<TimetableEntry> reverseTimes = new ArrayList<>();

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public ArrayList<TimetableEntry> getForwardTimes() {
        return forwardTimes;
    }

    public ArrayList<TimetableEntry> getReverseTimes() {
        return reverseTimes;
    }

    public void addForwardTimes(ArrayList<TimetableEntry> times) {
        forwardTimes.addAll(times);
    }

    public void addReverseTimes(ArrayList<TimetableEntry> times) {
        reverseTimes.addAll(times);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Call this after adding times; the add methods append without keeping any order.
     */
    public void sortTimes() {
        Collections.sort(forwardTimes, new TimeComparator());
        Collections.sort(reverseTimes, new TimeComparator());
    }

    public boolean isToday() {
        // dayName must be in the long form of the default locale (for example "Monday" in English)
        // and must not be null.
        return dayName.equals(getTodayName());
    }

    private class TimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTimes((TimetableEntry) o1, (TimetableEntry) o2);
        }

        public int compareTimes(TimetableEntry s1, TimetableEntry s2) {
            String time1 = s1.getTime();
            String time2 = s2.getTime();

            Calendar cal1 = parseTime(time1);
            Calendar cal2 = parseTime(time2);

            if(cal1 != null && cal2 != null) {
                // Both times are parsed onto the same base date, plus at most one day, so the
                // difference stays within about 36 hours of milliseconds and fits in an int.
                return (int) (cal1.getTimeInMillis() - cal2.getTimeInMillis());
            }

            // If either time fails to parse, the raw strings are compared instead.
            return s1.getTime().compareTo(s2.getTime());
        }
    }

    private static Calendar parseTime(String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(format.parse(time));

            // Times before noon belong to the following day
            if(c.get(Calendar.HOUR_OF_DAY) < 12)
                c.add(Calendar.DAY_OF_MONTH, 1);

            return c;
        } catch(Exception e) { e.printStackTrace(); }

        return null;
    }

    private static String getTodayName() {
        return Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale
            .getDefault());
    }
}
