/*
 * Routes log messages to android.util.Log at a level picked by a one-letter priority, but only
 * once LanravoPreferences is available and reports logging as enabled. The four-argument log does
 * all the work, and the three-argument form forwards to it with no throwable. A private helper
 * turns the letter into a numeric code for the switch. Anything it does not recognise lands in the
 * default branch and is dropped.
 */
package com.lanravo.util;

import android.app.Application;
import android.util.Log;

public final class ContraUtils {

    String TAG = "LANRAVO";

    public static void log(String tag, String priority, String msg) {
        log(tag, priority, null, msg);
    }

    public static void log(String tag, String priority, Throwable tr, String msg) {

        // default logging to false if we are not ready
        LanravoPreferences prefs = LanravoPreferences.instance();
        // When no preferences instance exists yet, the current Application is fetched by
        // reflecting on ActivityThread.currentApplication and handed to
        // LanravoPreferences.instance. Any failure prints the stack trace and skips this message.
        if (prefs == null) {
            // attempt to get prefs
            try {
                LanravoPreferences.instance((Application) Class.forName("android.app.ActivityThread")
                        .getDeclaredMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // if logging is set to false, don't log
        if (!LanravoPreferences.instance().getLoggingStatus()) {
            return;
        }

        boolean hasThrowable = (tr != null) ? true : false;
        Integer priorityCode = getPriorityCode(priority);
        // Each case picks the Log overload with or without the throwable, so a null tr never
        // reaches Log.
        switch (priorityCode) {
            case 0:
                if (hasThrowable) {
                    Log.v(tag, msg, tr);
                } else {
                    Log.v(tag, msg);
                }
                break;
            case 1:
                if (hasThrowable) {
                    Log.i(tag, msg, tr);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case 2:
                if (hasThrowable) {
                    Log.i(tag, msg, tr);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case 3:
                if (hasThrowable) {
                    Log.w(tag, msg, tr);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case 4:
                if (hasThrowable) {
                    Log.e(tag, msg, tr);
                } else {
                    Log.e(tag, msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps "v", "d", "i", "w" and "e" to 0 through 4 in that order. Any other letter, such as "x",
     * yields -1, which log ignores. A null priority throws NullPointerException from the string
     * switch.
     */
    private static Integer getPriorityCode(String priority) {
        switch (priority) {
            case "v":
                return 0; // verbose
            case "d":
                return 1; // debug
            case "i":
                return 2; // info
            case "w":
                return 3; // warning
            case "e":
                return 4; // error
        }
        return -1;
    }

}
