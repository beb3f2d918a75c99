package uk.co.teldera.isubway.utils;

/**
 * Set when the home screen was opened from outside the app (a link, a widget or a notification),
 * so that back from the screen it opened leaves the app instead of returning to the map.
 */
public class ExitState {
    public static boolean exitOnBack;

    public static void set(boolean value) {
        exitOnBack = value;
    }

    public static void setExitOnBack(boolean value) {
        set(value);
    }
}
