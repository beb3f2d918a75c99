// Stand-in for Proxama TapPoint's TriggerEventType (not served).
package com.proxama.tappoint.reporting;

public enum TriggerEventType {
    USER_NOTIFIED,
    USER_SELECTED
}
