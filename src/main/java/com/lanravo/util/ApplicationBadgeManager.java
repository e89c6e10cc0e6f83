/*
 * Keeps the launcher icon badge count in a single static field for the process and pushes changes
 * to the ShortcutBadger launcher API. setAppBadgeCount also reports the count to the server
 * through the user API before updating locally, while incrementBadge changes only the local badge.
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApplicationBadgeManager {
    private static int badgeCount;

    public static void incrementBadge(Context context)
    {
        badgeCount++;
        ShortcutBadger.applyCount(context, badgeCount);
    }

    public static void setAppBadgeCount(Context context, int count)
    {
        // The server call is made asynchronously before the local badge is set, and its outcome
        // never affects the local count.
        updateBadgeCount(context, count);
        badgeCount = count;

        ShortcutBadger.applyCount(context, badgeCount);
    }

    public static void updateBadgeCount(Context context, final int count)
    {
        UserApi.NotificationCountPatch countPatch = new UserApi.NotificationCountPatch();
        countPatch.count = count;

        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(context);
        // Any missing piece (preferences, user or API client) makes the server update silently do
        // nothing; the failure callback only logs.
        if (userPrefs == null)
        {
            return;
        }

        User user = userPrefs.getUser();
        if (user == null)
        {
            return;
        }
        String userId = user.getId();

        UserApi api = ApiClient.getInstance(context).user();
        if (api == null)
        {
            return;
        }

        api.updateNotificationCount(userId, countPatch, new Callback<Response>()
        {
            @Override
            public void success(Response response, Response response2)
            {
                ContraUtils.log(getClass().getSimpleName(), "d", "Notification count update success");
            }

            @Override
            public void failure(RetrofitError error)
            {
                ContraUtils.log(getClass().getSimpleName(), "e", "Notification count update failed");
            }
        });
    }

    public static void hideAppBadgeCount(Context context) {
        // Clears the launcher badge but leaves badgeCount unchanged, so the next incrementBadge
        // continues from the old value.
        ShortcutBadger.removeCount(context);
    }
    
}
