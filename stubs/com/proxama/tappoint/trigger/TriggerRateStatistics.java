// Stand-in for Proxama TapPoint's TriggerRateStatistics (not served): how often a trigger fired
// recently, carried inside a Trigger.
package com.proxama.tappoint.trigger;

public class TriggerRateStatistics {
    private final int lastHour;
    private final int lastDay;
    private final int lastWeek;
    private final long lastEventTimestamp;

    TriggerRateStatistics(int lastHour, int lastDay, int lastWeek, long lastEventTimestamp) {
        this.lastHour = lastHour;
        this.lastDay = lastDay;
        this.lastWeek = lastWeek;
        this.lastEventTimestamp = lastEventTimestamp;
    }

    public int getEventsInTheLastHour() {
        return lastHour;
    }

    public int getEventsInTheLastDay() {
        return lastDay;
    }

    public int getEventsInTheLastWeek() {
        return lastWeek;
    }

    public long getLastEventTimestamp() {
        return lastEventTimestamp;
    }
}
