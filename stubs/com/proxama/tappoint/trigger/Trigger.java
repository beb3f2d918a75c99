// Stand-in for Proxama TapPoint's Trigger (not served): a detected beacon trigger as carried in the
// ACTION_TRIGGERS_DETECTED broadcast (a Parcelable: id, JSON payload, rate statistics).
package com.proxama.tappoint.trigger;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger implements Parcelable {
    private final String id;
    private final JSONObject payload;
    private final TriggerRateStatistics statistics;

    private Trigger(String id, JSONObject payload, TriggerRateStatistics statistics) {
        this.id = id;
        this.payload = payload;
        this.statistics = statistics;
    }

    public String getTriggerId() {
        return id;
    }

    /** The campaign payload, or null if there is none. */
    public JSONObject getTriggerPayload() {
        return payload;
    }

    public TriggerRateStatistics getTriggerRateStatistics() {
        return statistics;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(payload != null ? payload.toString() : null);
        out.writeInt(statistics.getEventsInTheLastHour());
        out.writeInt(statistics.getEventsInTheLastDay());
        out.writeInt(statistics.getEventsInTheLastWeek());
        out.writeLong(statistics.getLastEventTimestamp());
    }

    public static final Creator<Trigger> CREATOR = new Creator<Trigger>() {
        @Override
        public Trigger createFromParcel(Parcel in) {
            String id = in.readString();
            String json = in.readString();
            JSONObject payload = null;
            if (json != null) {
                try {
                    payload = new JSONObject(json);
                } catch (JSONException e) {
                    payload = null;
                }
            }
            TriggerRateStatistics stats = new TriggerRateStatistics(in.readInt(), in.readInt(), in.readInt(), in.readLong());
            return new Trigger(id, payload, stats);
        }

        @Override
        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };
}
