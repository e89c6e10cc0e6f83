/*
 * Launches the game activity for a match, either a Unity activity or a native one depending on
 * LanravoPreferences. It leaves the SDK by finishing the current activity and, if one is
 * configured, opening an exit activity. Class names from preferences are resolved through
 * modifyPackage, which tries fully qualified and package-relative forms before falling back to a
 * default Unity player class. startGame also starts match replay through ReplayUtil and, in Unity
 * mode, sends delegate messages through UnityUtils. A shared semaphore lets one thread block in
 * waitForGame until another calls gameIsReady.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;

import java.util.concurrent.Semaphore;

public class GameUtils {

    /**
     * Starts with no permits, so waitForGame blocks until gameIsReady has released one.
     */
    private static Semaphore sSemaphore = new Semaphore(0);

    public static void startGame(final Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);

        // Clears any permit left from an earlier game, so a later waitForGame waits for a fresh
        // gameIsReady instead of passing at once.
        sSemaphore.drainPermits();
        // start unity or native
        if (prefs.isUnity()) {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");

            // Start the match replay.
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

            // Allow unity to restart
            activity.finish();
            // Fade animations replace the default transition for the finishing activity.
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");
            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");

            // Launched after finish, so the current activity is gone before the Unity activity
            // restarts with START_MATCH.
            GameUtils.startUnityActivity(activity);

            // Send delegate callbacks in Unity.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", new Gson().toJson(Lanravo.getMatchInfo(activity)));
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        } else {

            Intent intent = new Intent();
            // Package and class both come from preferences. An empty class name resolves to the
            // default Unity player class.
            intent.setComponent(new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName())));
            intent.putExtra("com.lanravo.sdk.START_MATCH", true);
            // Native games receive two boolean extras, while the Unity launch in
            // startUnityActivity sends only START_MATCH.
            intent.putExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", true);

            // Start the match replay.
            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        }

    }

    private static final String defaultUnityPlayerActivity = "com.unity3d.player.UnityPlayerActivity";

    /**
     * Examples with package "com.game": null or "" returns the default Unity player class.
     * "com.game.Main" that loads is returned as is. ".Main" returns "com.game.Main" when that
     * class loads. "Main" that does not load returns "com.game.Main".
     */
    public static String modifyPackage(String packageName, String className) {
        if (className == null || className.isEmpty()) {
            return defaultUnityPlayerActivity;
        }

        // if className is already in the correct form (fully qualified) 
        if (classExists(className)) {
            return className;
        }

        // if className is relative to the package, starting with a '.' character
        if (className != null && className.length() > 0 && className.charAt(0) == '.') {
            if (classExists(packageName + className)) {
                return packageName + className;
            }
        }

        return packageName + "." + className;
    }

    public static String getGameActivityClassName(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        ComponentName component;
        //get component name based on whether Unity or Native 
        if (prefs.isUnity() == true) {
            // In Unity mode, a blank configured class falls back to the name UnityUtils reports
            // for the activity.
            String unityActivityClassName = (prefs.getGameActivityClassName() == null || ("".equals(prefs.getGameActivityClassName()))) ? UnityUtils.getUnityActivityName(activity) : prefs.getGameActivityClassName();
            component = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), unityActivityClassName));
        } else {
            component = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), prefs.getGameActivityClassName()));
        }

        // Only the resolved class name is returned; the ComponentName just pairs it with the
        // package.
        return component.getClassName();
    }

    public static void startUnityActivity(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String unityActivityClassName = (prefs.getGameActivityClassName() == null || ("".equals(prefs.getGameActivityClassName()))) ? UnityUtils.getUnityActivityName(activity) : prefs.getGameActivityClassName();
        ComponentName component = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), unityActivityClassName));
        ContraUtils.log("GameUtils", "d", String.format("startGame for Unity, setComponent on intent %s", component.toString()));
        Intent intent = new Intent();
        intent.setComponent(component);
        intent.putExtra("com.lanravo.sdk.START_MATCH", true);
        activity.startActivity(intent);
    }

    /**
     * Looks the name up with Class.forName, which uses this class's loader, so only classes
     * visible to that loader count as existing.
     */
    private static boolean classExists(String name) {
        if (name == null) {
            return false;
        }
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void exitLanravoWithDelay(final Activity activity, int delayMilliseconds) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                exitLanravo(activity);
            }
        }, delayMilliseconds);

    }

    public static void exitLanravo(Activity activity) {
        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        // Cleared first, so the flag reflects the exit before any activity changes happen.
        Lanravo.mIsLanravoActivityInForeground = false;

        LanravoPreferences prefs = LanravoPreferences.instance(activity);

        if (activity != null) {
            // A blank or missing exit class means no activity is started, and the current one just
            // finishes.
            if (prefs.getExitActivityClassName() != null && !("".equals(prefs.getExitActivityClassName()))) {
                ComponentName component = new ComponentName(prefs.getGameActivityPackageName(), modifyPackage(prefs.getGameActivityPackageName(), prefs.getExitActivityClassName()));
                Intent intent = new Intent();
                intent.setComponent(component);
                activity.startActivity(intent);
            }
            activity.finish();
        }

        if (prefs.isUnity()) {
            // Unity delegates get OnLanravoWillExit and then LanravoExited, after the activity has
            // been finished.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
        }

    }

    public static void waitForGame() {
        // Each release lets one waiting call through, and interrupts do not end the wait.
        sSemaphore.acquireUninterruptibly();

    }

    public static void gameIsReady() {
        // If called before anyone waits, the permit is kept and the next waitForGame returns at
        // once, unless startGame drains it first.
        sSemaphore.release();
    }

}
