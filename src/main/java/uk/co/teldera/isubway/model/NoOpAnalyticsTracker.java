/*
 * Implements the analytics interface with methods that do nothing, so code can report screens and
 * events without sending any data.
 */
package uk.co.teldera.isubway.model;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;

public class NoOpAnalyticsTracker implements AnalyticsTracker {

    @Override
    public void trackScreen(Activity activity, String name, String userMessage) {

    }

    @Override
    public void trackEvent(Context context, String action, int status) {

    }

    @Override
    public void onContainerAvailable(ContainerHolder containerHolder) {

    }

    @Override
    public void setTrackingEnabled(boolean enabled, String trackingCategory, String category) {

    }
}
