/*
 * Forwards events to the single EventListener set through AdManager. A later registration replaces
 * the earlier one, and events are dropped while none is set.
 */
package com.melvovio.advertising;

import android.os.Bundle;

class Analytics {

    private static EventListener listener;

    static void setEventListener(EventListener listener) {
        Analytics.listener = listener;
    }

    static void logEvent(String event){
        if(listener !=null) listener.onEvent(event);
    }

    static void logEventWithParams(String event, Bundle eventParams){
        if(listener !=null) listener.onEventWithParams(event, eventParams);
    }
}
