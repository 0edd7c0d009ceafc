/*
 * Writes messages at warning level under one fixed tag.
 */
package sdk.applog.core.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "AppLog";

    public static void log(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
