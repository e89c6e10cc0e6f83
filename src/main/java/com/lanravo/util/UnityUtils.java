package com.lanravo.util;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * The bridge to a Unity game. Unity's player classes come with the game; a game without Unity
 * (or without the engine loaded) has none of them, so every call here tolerates their absence.
 */
public class UnityUtils {

    private static final String TAG = "UnityUtils";
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    /**
     * Unity's current activity (UnityPlayer.currentActivity), or null when Unity is not there.
     */
    public static Activity getUnityActivity() {
        try {
            // Read by reflection, so a game without Unity's classes gets null instead of a crash.
            Object activity = Class.forName(UNITY_PLAYER_CLASS).getField("currentActivity").get(null);
            // The field is null until Unity has set it; null and any non-Activity value both give
            // null here.
            return activity instanceof Activity ? (Activity) activity : null;
        } catch (Exception | LinkageError e) {
            ContraUtils.log(TAG, "d", "No Unity activity: " + e);
            return null;
        }
    }

    /**
     * The class name of the game's Unity activity: Unity's current activity if there is one, else
     * the package's launcher activity. Null when neither is known, which GameUtils.modifyPackage
     * turns into Unity's default UnityPlayerActivity.
     */
    public static String getUnityActivityName(Activity activity) {
        Activity unityActivity = getUnityActivity();
        if (unityActivity != null) {
            return unityActivity.getClass().getName();
        }
        if (activity != null) {
            // The launcher activity stands in for a Unity activity that is not running yet.
            Intent launchIntent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            if (launchIntent != null && launchIntent.getComponent() != null) {
                return launchIntent.getComponent().getClassName();
            }
        }
        return null;
    }

    /**
     * Calls method on the Unity GameObject gameObject with message, the way a Unity script
     * receives calls from Java.
     */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        try {
            // Referenced directly, not by reflection, so a missing class surfaces as a
            // LinkageError only here, at call time.
            UnityPlayer.UnitySendMessage(gameObject, method, message);
            ContraUtils.log(TAG, "d", String.format("Sent %s.%s to Unity", gameObject, method));
        } catch (LinkageError e) {
            // No Unity classes in the game, or the engine's native library is not loaded.
            ContraUtils.log(TAG, "e", e, String.format("Could not send %s.%s to Unity", gameObject, method));
        }
    }
}
