// Stand-in for the FLog logger that comes with React Native: React Native's libraries can't run under
// Robolectric; writes to android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
