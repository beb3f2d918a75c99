/*
 * Routes all library logging through android.util.Log behind a process-wide muted flag that starts
 * true. enableLogging, reached through AdManager.enableLogging or test mode, unmutes it for the
 * rest of the process, since nothing mutes it again.
 */
package com.melvovio.advertising;

import android.util.Log;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
class Logger {

    private static boolean muted = true;

    static void enableLogging(){
        muted = false;
    }

    static void logInfo(String tag, String msg){
        if(!muted)
            Log.i(tag, msg);
    }

    static void logVerbose(String tag, String msg){
        if(!muted)
            Log.v(tag, msg);
    }

    static void logDebug(String tag, String msg){
        if(!muted)
            Log.d(tag, msg);
    }

    static void logError(String tag, String msg){
        if(!muted)
            Log.e(tag, msg);
    }
}
