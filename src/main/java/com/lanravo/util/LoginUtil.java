/*
 * Signs a user in, then prepares the app for that user. login sends the credentials; on success it
 * clears the local database if a different user was stored, then fetches the user record. That
 * record's callback resets preferences, tutorials and the database, saves the user, and loads
 * settings, ending in onFinish or onFailed. Check-in runs alongside this work, and a shared flag
 * lets only the first of a check-in failure or onFinish be reported. launchHomeAfterSignInNoFtue
 * then opens the home screen.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * This class
 * 1. Handle once user gets signed in
 * 2. Updates sharedPreferences based on user data
 */
public class LoginUtil {
    /**
     * Single instance bound to the most recent Activity passed in; a call with a different
     * activity replaces it.
     */
    private static LoginUtil mInstance;

    /**
     * Used for dialogs, toasts and tracking. getInstance rebuilds the helper whenever a different
     * activity is passed, so this field follows the latest caller.
     */
    private Activity activity;

    private UserApi userApi;
    private LanravoApi lanravoApi;

    private LanravoPreferences prefGlobal;
    private LanravoUserPreferences mPrefs;

    private ProgressDialog progress;
    private ApiClient apiClient;

    private LoginUtil(Activity activity) {
        this.activity = activity;
        this.apiClient = ApiClient.getInstance(activity);
        this.userApi = apiClient.user();
        this.lanravoApi = apiClient.api();
        this.progress = new ProgressDialog(this.activity);
        this.mPrefs = LanravoUserPreferences.instance(this.activity);
        this.prefGlobal = LanravoPreferences.instance(this.activity);
    }

    public static LoginUtil getInstance(Activity activity) {
        // Compares by identity: the same activity reuses the instance, while the first call or any
        // other activity creates a new one and drops the old one.
        if (mInstance == null || mInstance.activity != activity) {
            mInstance = new LoginUtil(activity);
        }
        return mInstance;

    }

    /**
     * Builds the dialog but does not show it; the caller must call show(). The OK button only
     * dismisses it.
     */
    public static AlertDialog getAlertDialog(Activity activity, String msg) {
        return new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(msg)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                dialog.dismiss();
                            }
                        }
                ).create();
    }

    public void login(final String userName, final String password, final Runnable onFinish, final Runnable onFailed, boolean mustLaunch) {
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // LanravoCallback takes a FragmentActivity; other activity types pass null instead.
        FragmentActivity fragmentActivity = (activity instanceof FragmentActivity)
            ? (FragmentActivity) activity
            : null;

        apiClient.login(userName, password, new LanravoCallback(fragmentActivity, false, false) {

            @Override
            public void success(Object response) {
                // Switching accounts: if a user is already stored under a different username, the
                // local database is cleared before the new user's data is fetched. The same
                // username keeps it.
                if ((mPrefs.getUser() != null) && !(mPrefs.getUser().getUsername().equals(userName))) {
                    LanravoDBHelper.getInstance(LoginUtil.this.activity).clearDBOnExists();
                }

                // This callback stores nothing about the user; the user record and all follow-up
                // setup come from mUserCallback.
                userApi.getUser(mUserCallback(LoginUtil.this.activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure(SkillzError error) {
                // onFailed runs before the toast. An error whose message is exactly "400 Bad
                // Request" is shown as a credentials hint in a long toast; any other message is
                // shown as is.
                onFailed.run();
                if(error.getMessage().equals("400 Bad Request")) {
                    Toast.makeText(LoginUtil.this.activity, "Please enter the correct user name/password", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginUtil.this.activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    /**
     * context is used for the database and preferences, while toasts and tracking use the bound
     * activity.
     */
    public Callback<User> mUserCallback(final Context context, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        return new Callback<User>() {
            @Override
            public void success(final User user, Response response) {
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());
                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);
                // Check-in runs in parallel with the rest; only the first outcome, its failure
                // or onFinish, is reported.
                final boolean[] outcomeSent = {false};
                // Check-in success is only logged. It never calls onFinish, which comes from the
                // settings request below.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null) {
                    @Override
                    public void success(Response response) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    @Override
                    public void failure(SkillzError error) {
                        // A failure that arrives after onFinish has already run is ignored.
                        if (outcomeSent[0]) {
                            return;
                        }
                        outcomeSent[0] = true;
                        progress.dismiss();
                        Toast.makeText(LoginUtil.this.activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });

                // Clears stored data only if the database file already exists, so a first sign-in
                // on a fresh install skips this step.
                if (checkDatabase(context))
                    LanravoDBHelper.getInstance(context).clearDB();

                // Clear previous preferences except grant info before storing the signed in user
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfo();
                LanravoModule.resetTutorialsForLogin(activity);
                mPrefs.updateUser(user);
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);

                lanravoApi.getSettings(new Callback<SettingCell[]>() {
                    @Override
                    public void success(SettingCell[] settingCells, Response response) {
                        // Settings are saved only when mustLaunch is set, but onFinish runs either
                        // way unless a check-in failure was reported first.
                        if (mustLaunch) {
                            prefGlobal.updateSettings(settingCells);
                        }
                        if (outcomeSent[0]) {
                            return;
                        }
                        outcomeSent[0] = true;
                        onFinish.run();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progress.dismiss();
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        onFailed.run();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // Fetching the user failed, so check-in and settings never start and only onFailed
                // runs.
                progress.dismiss();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                onFailed.run();
            }
        };
    }

    private boolean checkDatabase(Context context) {
        File database = context.getDatabasePath("lanravo.db");
        return database.exists();
    }

    /**
     * If the activity we are signed in from is the welcome activity or the home activity we `finish` the activity
     * Starts the Home Activity with USER_DID_LOGIN
     *
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean shouldFinishActivity, boolean shouldCleanFlags, boolean launchSso) {
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);
        if (launchSso) {
          intent.putExtra("LAUNCH_SSO", true);
        }
        // Only a welcome or home activity is finished, and only when shouldFinishActivity is true;
        // any other caller stays on the back stack.
        if ((activity instanceof WelcomeActivity || activity instanceof HomeActivity) && shouldFinishActivity) {
            activity.finish();
        }

        if (shouldCleanFlags) {
            // With CLEAR_TOP, if a home activity already exists in the task, the activities above
            // it are removed instead of another one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }
}
