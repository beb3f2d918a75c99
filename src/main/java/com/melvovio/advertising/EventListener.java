/*
 * Callback that the host app supplies through AdManager.setEventListener to receive analytics
 * event names, with or without a Bundle of parameters.
 */
package com.melvovio.advertising;

import android.os.Bundle;

public interface EventListener {
    void onEvent(String event);
    void onEventWithParams(String event, Bundle eventParams);
}
