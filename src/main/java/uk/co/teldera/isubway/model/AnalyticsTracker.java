package uk.co.teldera.isubway.model;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Analytics hooks. NoOpAnalyticsTracker gives every method an empty body, so calls made through
 * this interface can have no effect.
 */
public interface AnalyticsTracker {

    void trackScreen(Activity activity, String name, String userMessage);

    /**
     * Track an event
     *
     * @param context the context (could be activity)
     * @param action  the action
     */
    void trackEvent(Context context, String action, int status);

    void onContainerAvailable(ContainerHolder containerHolder);

    void setTrackingEnabled(boolean enabled, String trackingCategory, String category);

}
