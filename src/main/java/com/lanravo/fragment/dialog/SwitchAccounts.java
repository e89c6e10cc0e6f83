/*
 * Sign-in prompt with three routes. The positive button opens the sign-in screen. The neutral
 * button, present only when accounts are stored, runs the stored-account picker. Cancel or back
 * calls exitIfRequired, which leaves the SDK when exit-on-cancel is set. After a stored account is
 * picked, pickStoredAccount logs in and then tells JS the old session ended before relaunching
 * home.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;

/**
 * Prompts the user to sign in: with a username and password, or with one of the accounts stored on
 * the device when there are any. Shown when a request finds no grant, and from My Account. With
 * exit-on-cancel set, cancelling leaves the SDK, since nothing works without an account.
 */
public class SwitchAccounts extends DialogFragment {

    /**
     * Defaults to false and lives only in this field, not the arguments, so an instance recreated
     * through the empty constructor has it false.
     */
    private boolean mExitOnCancel;

    /**
     * Empty public constructor the fragment manager calls when it recreates the dialog.
     */
    public SwitchAccounts() {
    }

    public void setExitOnCancel(boolean exitOnCancel) {
        mExitOnCancel = exitOnCancel;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_switch_accounts_title)
                .setMessage(R.string.skz_switch_accounts_message)
                .setPositiveButton(R.string.skz_switch_accounts_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SignInFragment.show(getFragmentManager());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button press dismisses without calling onCancel, so the exit check
                        // runs here as well as in onCancel.
                        exitIfRequired(getActivity());
                    }
                });

        // With no stored accounts the neutral button is never added, leaving sign-in and cancel.
        if (AccountAuthController.getInstance(getActivity()).getAccountCount() > 0) {
            builder.setNeutralButton(R.string.skz_switch_accounts_saved, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Activity and manager are read at click time and handed on, because the
                    // picker's callback runs after this dialog is gone.
                    pickStoredAccount(getActivity(), getFragmentManager());
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Covers back and outside touches, which cancel instead of pressing a button.
        exitIfRequired(getActivity());
    }

    private void exitIfRequired(FragmentActivity activity) {
        // A detached dialog has no activity, and then nothing is exited.
        if (mExitOnCancel && activity != null) {
            GameUtils.exitLanravo(activity);
        }
    }

    /**
     * Signs in with the picked stored account and relaunches home for it, as My Account's switch
     * does. Dismissing the picker, or a failed sign-in, opens the sign-in screen.
     */
    private void pickStoredAccount(final FragmentActivity activity, final FragmentManager fragmentManager) {
        LanravoAccountPicker.displayAccountPicker(activity, new LanravoAccountPicker.AccountPickerHandler() {
            @Override
            public void completion(LanravoAccount account) {
                // A null account means the picker was dismissed without a choice.
                if (account == null) {
                    SignInFragment.show(fragmentManager);
                    return;
                }
                final String username = account.getName();
                final LoginUtil util = LoginUtil.getInstance(activity);
                ProgressModalDialog.show(fragmentManager);
                // The stored credential for the picked username is passed along. The first
                // Runnable runs on success, the second on failure.
                util.login(username, AccountAuthController.getInstance(activity).getUserCredential(username), new Runnable() {
                    @Override
                    public void run() {
                        // JS is told that chat, matchmaking and the old user's session end before
                        // home is relaunched for the new account.
                        LanravoModule.disconnectChat();
                        LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                        LanravoModule.sendUserLogOutEvent();
                        // Handler binds to the calling thread's looper; the spinner is hidden and
                        // home launched 300 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProgressModalDialog.dismiss(fragmentManager);
                                LoginUtil.launchHomeAfterSignInNoFtue(activity, false, true, true);
                            }
                        }, 300);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On failure the spinner goes and the sign-in screen opens, so the user
                        // can still sign in another way.
                        ProgressModalDialog.dismiss(fragmentManager);
                        SignInFragment.show(fragmentManager);
                    }
                }, true);
            }
        });
    }
}
