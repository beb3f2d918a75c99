/*
 * Defines RequestState, tracking a request from idle through requesting to complete or failed.
 */
package uk.co.teldera.isubway.model;

public final class AppConstants {

    public static enum RequestState {
        IDLE, REQUESTING, REQUEST_COMPLETE, REQUEST_FAILED,
    }
}
