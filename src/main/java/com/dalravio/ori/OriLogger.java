/*
 * Thin wrappers over android.util.Log that log only in debug builds, so in release builds these
 * methods write none of the app's debug, warning or error messages.
 */
package com.dalravio.ori;

import android.util.Log;

public class OriLogger {
    static void d(String TAG, String message) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, message);
    }

    static void w(String TAG, String message, Throwable throwable) {
        if (BuildConfig.DEBUG)
            Log.w(TAG, message, throwable);
    }
    static void w(String TAG, String message) {
        if (BuildConfig.DEBUG)
            Log.w(TAG, message);
    }

    static void e(String TAG, String message, Throwable throwable) {
        if (BuildConfig.DEBUG)
            Log.e(TAG, message, throwable);
    }
}
