// Stand-in for React Native's UiThreadUtil: React Native's native libraries can't run under
// Robolectric; queues work on the main (UI) thread.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
