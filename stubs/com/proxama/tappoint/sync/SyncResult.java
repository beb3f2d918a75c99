// Stand-in for Proxama TapPoint's SyncResult (not served): the triggers a sync added and removed.
// The sync stand-in always fails, so none is made.
package com.proxama.tappoint.sync;

import com.proxama.tappoint.trigger.Trigger;

import java.util.List;

public class SyncResult {
    private final List<Trigger> added;
    private final List<Trigger> removed;

    private SyncResult(List<Trigger> added, List<Trigger> removed) {
        this.added = added;
        this.removed = removed;
    }

    public List<Trigger> getTriggersAdded() {
        return added;
    }

    public List<Trigger> getTriggersRemoved() {
        return removed;
    }
}
