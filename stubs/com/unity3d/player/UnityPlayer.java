/*
 * Stand-in for com.unity3d.player.UnityPlayer, the Unity game engine's player: the engine can't be
 * had here. util/UnityUtils reads currentActivity (the engine's activity, set by
 * UnityPlayerActivity) and calls the game's scripts through UnitySendMessage; with no engine
 * running, a message reaches no script and is only logged.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs here, where Unity would call the named method on the named game object.
        Log.d(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
