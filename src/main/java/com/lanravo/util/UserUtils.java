package com.lanravo.util;

import android.app.Activity;

import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.model.events.UserUpdateEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * User record helpers.
 */
public class UserUtils {

    private static final String TAG = "UserUtils";

    /**
     * Fetches the signed-in user from the server (balances, counts, names may have changed there),
     * stores it, and tells the home screen through the bus. A failure keeps the stored user.
     */
    public static void updateUser(final Activity activity) {
        if (activity == null) {
            return;
        }
        ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(activity).updateUser(user);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", error, "Could not update the user");
            }
        });
    }
}
