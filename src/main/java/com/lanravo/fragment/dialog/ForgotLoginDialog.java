/*
 * Collects an email or username in a single-line field and sends a password reset request through
 * the user API when the send button is pressed with non-blank text. The send button's listener is
 * installed in onStart, once the dialog exists, and the dialog closes itself only after a
 * successful request. Cancel and Back both run the optional cancel runnable, and a progress modal
 * covers the request.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;

import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Asks for an email or username and requests a password reset email for it. The activity, if it
 * is a ResetPasswordListener, is told once the request is sent.
 */
public class ForgotLoginDialog extends DialogFragment {

    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    /**
     * Optional and set by the caller; when null, cancelling runs nothing.
     */
    private Runnable mOnCancelRunnable;
    private EditText mEmailOrUsername;

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    /**
     * Runs when the user cancels the dialog, with its button or with Back.
     */
    public void setOnCancelRunnable(Runnable onCancelRunnable) {
        mOnCancelRunnable = onCancelRunnable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mEmailOrUsername = new EditText(getActivity());
        mEmailOrUsername.setHint(R.string.skz_forgot_login_hint);
        // Text input with the email variation, so the keyboard suits addresses while still taking
        // usernames.
        mEmailOrUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailOrUsername.setSingleLine(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_forgot_login_title)
                .setMessage(R.string.skz_forgot_login_message)
                .setView(mEmailOrUsername)
                // Replaced in onStart, so a blank field does not close the dialog.
                .setPositiveButton(R.string.skz_forgot_login_send, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnCancel();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog; the button exists only
        // after super.onStart has shown the dialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed, so input of only spaces counts as blank and the click does nothing,
                    // leaving the dialog open.
                    String emailOrUsername = mEmailOrUsername.getText().toString().trim();
                    if (emailOrUsername.length() > 0) {
                        requestReset(emailOrUsername);
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back arrives here; the Cancel button dismisses rather than cancels, so each path runs
        // the runnable once.
        super.onCancel(dialog);
        runOnCancel();
    }

    private void runOnCancel() {
        if (mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
    }

    private void requestReset(String emailOrUsername) {
        // Activity and manager are captured because the callback may run after the dialog has been
        // dismissed or detached.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        UserApi.ResetData data = new UserApi.ResetData();
        data.email_or_username = emailOrUsername;

        ProgressModalDialog.show(fragmentManager);
        // No sign-in prompt: the user is here because they cannot sign in.
        ApiClient.getInstance(activity).user().resetPassword(data, new LanravoCallback<Response>(activity, true, false) {
            @Override
            public void success(Response response) {
                ProgressModalDialog.dismiss(fragmentManager);
                // The dialog is dismissed only while attached, but the activity listener is told
                // in either case.
                if (isAdded()) dismiss();
                if (activity instanceof ResetPasswordListener) {
                    ((ResetPasswordListener) activity).resetPasswordRequestSent();
                }
            }

            @Override
            public void failure(SkillzError lanravoError) {
                ProgressModalDialog.dismiss(fragmentManager);
            }
        });
    }
}
