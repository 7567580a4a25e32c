/*
 * Tags every message "JalvaTo" for android.util.Log. The v variant runs its message through
 * String.format first.
 */
package io.jalvato.internal.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "JalvaTo";

    public static void v(String format, Object... args) {
        // Formatting happens before Log decides whether to print, so args must match the format's
        // specifiers even when verbose output is off.
        Log.v(TAG, String.format(format, args));
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void wtf(String message, Throwable e) {
        Log.wtf(TAG, message, e);
    }

}
