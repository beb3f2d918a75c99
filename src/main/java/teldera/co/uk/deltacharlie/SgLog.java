package teldera.co.uk.deltacharlie;

import android.content.Context;
import android.util.Log;

/**
 * The SG log: messages go to logcat under the SG_LOG tag (the tag SgCore.writeLogcatLog keeps).
 * Errors are written only while that tag is loggable at ERROR level.
 */
public class SgLog {
    private static final String TAG = "SG_LOG";

    public static void logDebug(Context context, String message) {
        Log.d(TAG, message);
    }

    public static void logErrorIfEnabled(Context context, String message) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, message);
        }
    }
}
