/*
 * Tracks whether the app has gone to the background by counting activity resumes and stops across
 * all activities registered with the Application. On each resume it records whether a HomeActivity
 * or WelcomeActivity screen is in front, and tells a Unity host to exit when another activity
 * takes over outside a match. When stops outnumber resumes it marks the app backgrounded and posts
 * the pending sync notification through HomeActivity. The notification title and body are static,
 * set from elsewhere, and shared by all instances.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;

public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks
{
    private static final String ON_RESUME = "onResume";
    /**
     * Instance counters: resumed increments on every onActivityResumed and stopped on every
     * onActivityStopped; neither is ever decremented or reset after construction.
     */
    private int resumed;
    private int stopped;
    private static boolean mIsApplicationBackgrounded = false;
    private static boolean mDisplayLocalNotification = false;
    private static String mSyncNotificationTitle;
    private static String mSyncNotificationBody;

    public ApplicationBackgroundMonitor()
    {
        super();
        resumed = 0;
        stopped = 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Fires for every activity in the app, not only Lanravo screens, so HomeActivity receives
        // an onResume event on each start.
        HomeActivity.emitRCTDeviceEvent(ON_RESUME);
    }
    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity != null)
        {
            Class c = activity.getClass();
            if (c != null)
            {
                String className = c.getName();
                String homeActivityName = HomeActivity.class.getName();
                String welcomeActivityName = WelcomeActivity.class.getName();

                boolean homeActivityMatch = false;
                boolean welcomeActivityMatch = false;

                if (className != null)
                {
                    // Uses contains, so subclasses or inner classes whose names extend these names
                    // also count as Lanravo screens.
                    homeActivityMatch = className.contains(homeActivityName);
                    welcomeActivityMatch = className.contains(welcomeActivityName);
                }

                if (className != null && (homeActivityMatch || welcomeActivityMatch))
                {
                    // Any other resumed activity clears this flag, so it tracks the screen most
                    // recently resumed.
                    Lanravo.mIsLanravoActivityInForeground = true;
                }
                else
                {
                    Lanravo.mIsLanravoActivityInForeground = false;

                    try
                    {
                        LanravoPreferences preferences = LanravoPreferences.instance(
                                activity);

                        //Don't do anything if we haven't actually booted a Unity App.
                        if (preferences.isUnity() && !Lanravo.isMatchInProgress())
                        {
                            Log.i("ABM", "onActivityResumed: not Lanravo, is Unity, match not in progress, notify Unity to reboot");
                            // The exit messages are sent in this order, WillExit then Exited, to
                            // the LanravoDelegate object.
                            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnLanravoWillExit", "");
                            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
                        }
                        else
                        {
                            Log.i("ABM", "onActivityResumed: is Unity " + preferences.isUnity() + " or match in progress: " + Lanravo.isMatchInProgress());
                        }
                    }
                    catch (Exception e)
                    {
                        // The catch block reads the preferences again only to add their state to
                        // the log; the exception is not rethrown.
                        LanravoPreferences preferences = LanravoPreferences.instance(activity);
                        Log.i("ABM", "onActivityResumed: exception thrown: " + e.toString() + "Preferences toString" + preferences.toString());
                    }
                }
            }
            else
            {
                Log.i("ABM", "onActivityResumed: noClass ");
            }
        }
        else
        {
            Log.i("ABM", "onActivityResumed: noActivity ");
        }

        // Cleared on every resume, whatever the branch above, so one resume undoes the
        // backgrounded state set by an earlier stop.
        mIsApplicationBackgrounded = false;
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        stopped++;
        // Example: after two resumes and one stop, another stop makes stopped 2, which is not
        // greater than 2, so nothing is sent; only a third stop would trigger it.
        if (stopped > resumed)
        {
            mIsApplicationBackgrounded = true;
            sendLocalNotification();
        }
    }

    public static void sendLocalNotification()
    {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        // Posts nothing unless a body has been set (which also sets the display flag), a title
        // exists and HomeActivity has a live instance.
        if (mDisplayLocalNotification && mSyncNotificationTitle != null && mSyncNotificationBody != null && homeActivity != null)
        {
            homeActivity.sendLocalNotification(mSyncNotificationTitle, mSyncNotificationBody);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    public boolean didApplicationReturnToForeground()
    {
        // True when stops have caught up with or passed resumes.
        return resumed <= stopped;
    }

    public static void setSyncNotificationTitle(String mSyncNotificationTitle)
    {
        ApplicationBackgroundMonitor.mSyncNotificationTitle = mSyncNotificationTitle;
    }

    public static void setSyncNotificationBody(String mSyncNotificationBody)
    {
        ApplicationBackgroundMonitor.mSyncNotificationBody = mSyncNotificationBody;
        // Setting a null body also turns the notification off; a non-null body turns it on.
        ApplicationBackgroundMonitor.mDisplayLocalNotification = (mSyncNotificationBody != null);
    }

    public static boolean isActivityStopped()
    {
        return mIsApplicationBackgrounded;
    }

}
