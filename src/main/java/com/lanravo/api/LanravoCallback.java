/*
 * Adapts Retrofit callbacks so that subclasses receive only the converted value or a wrapped
 * error. On failure it picks at most one UI reaction, and only when a live FragmentManager is
 * attached; it then forwards the error to the subclass in every case.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Same as the retrofit callback, but handles a few lanravo specific things
 * <p/>
 * -- shows the app disabled screen on a 403 permission error
 * <p/>
 * -- asks the user to sign in when there is no grant
 * <p/>
 * Only the success/failure methods should be overriden, they will give you the type your expecting
 * and a lanravo error when things go wrong
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    private final boolean showDefaultErrorDialog;
    private final boolean allowSignOn;
    private final FragmentManager fragmentManager;
    private final Context applicationContext;

    private final int LANRAVO_APP_BLOCK_HTTP_ERROR = 403;

    public LanravoCallback(Context applicationContext, FragmentManager fragmentManager, boolean showDefaultErrorDialog, boolean allowSignOn) {
        this.applicationContext = applicationContext;
        this.fragmentManager = fragmentManager;
        this.showDefaultErrorDialog = showDefaultErrorDialog;
        this.allowSignOn = allowSignOn;
    }

    /**
     * A null activity leaves the context and FragmentManager null, so failures skip all UI and
     * only reach the abstract failure.
     */
    public LanravoCallback(FragmentActivity activity, boolean showDefaultErrorDialog, boolean allowSignOn) {
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
            fragmentManager = activity.getSupportFragmentManager();
        } else {
            applicationContext = null;
            fragmentManager = null;
        }
        this.showDefaultErrorDialog = showDefaultErrorDialog;
        this.allowSignOn = allowSignOn;
    }

    /**
     * By default the generic error dialog is shown and sign-on is allowed.
     */
    public LanravoCallback(FragmentActivity fragActivity) {
        this(fragActivity, true);
    }

    public LanravoCallback(FragmentActivity fragActivity, boolean showDefaultErrorDialog) {
        this(fragActivity, showDefaultErrorDialog, true);
    }

    @Override
    public
    void success(T t, Response response) {
        success(t);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Turns the error response body into a model error; the checks below handle a null result.
        com.lanravo.model.Error error = GeneralAlertDialog.errorFromRetrofitError(retrofitError);
        Response reponse = retrofitError.getResponse();

        // With no FragmentManager, or one already destroyed, no dialog is attempted.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {

            LanravoPreferences preferences = LanravoPreferences.instance(applicationContext);
            // The app-disabled screen needs both a 403 status and the PERMISSION_DENIED name. A
            // 403 with any other name falls through to the branches below.
            if (reponse != null && error != null && reponse.getStatus() == LANRAVO_APP_BLOCK_HTTP_ERROR  // 403
                && "PERMISSION_DENIED".equals(error.name)
            ) {

                AppDisabledFragment fragment = new AppDisabledFragment();
                // commitAllowingStateLoss still commits after the activity has saved its state,
                // which avoids an IllegalStateException at the cost of the fragment maybe not
                // being restored.
                fragmentManager.beginTransaction().add(fragment, "appDisabledFragment").commitAllowingStateLoss();

            } else if (allowSignOn && (RetrofitError.Kind.CONVERSION.equals(retrofitError.getKind()) || preferences.getGrant() == null)) {

                // A conversion failure or a missing stored grant leads to the account dialog, and
                // cancelling it exits.
                SwitchAccounts dialog = new SwitchAccounts();
                dialog.setExitOnCancel(true);
                fragmentManager.beginTransaction().add(dialog, "dialog").commitAllowingStateLoss();

            } else if (showDefaultErrorDialog && !MatchManager.isPostingMatchScore()) {
                // The generic alert stays hidden while MatchManager is posting a score, because
                // that flow shows its own retry dialog.
                GeneralAlertDialog.newInstance(retrofitError).show(fragmentManager);
            }
        }

        // Runs after any UI, so subclasses always get their failure call.
        failure(new SkillzError(retrofitError));
    }

    public abstract void success(T t);

    public abstract void failure(SkillzError SkillzError);
}
