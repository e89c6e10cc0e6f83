/*
 * Alert shown when a username and password sign-in fails. The forget button opens the forgot-login
 * dialog on the same manager, and the okay button only closes the alert.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;

/**
 * Shown when signing in with a username and password fails; offers the password reset.
 */
public class SignInErrorDialog extends DialogFragment {

    /**
     * Takes no arguments, so the empty fragment recreates unchanged.
     */
    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_message)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time; it is null if the dialog has already been detached,
                        // so the forgot dialog is then skipped.
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            ForgotLoginDialog.newInstance().show(fragmentManager, "forgot_login_dialog");
                        }
                    }
                })
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .create();
    }
}
