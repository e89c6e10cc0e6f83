/*
 * Lets the user send a verification link to the stored email and then confirm it by fetching the
 * user again. onAttach picks up the API, preferences and optional listener, and onCreateView wires
 * three buttons to sendVerification, checkVerified and close. Both requests show a progress modal
 * on the fragment manager captured at the call, so the modal can be dismissed even if the fragment
 * has detached by the time the answer comes.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Asks the user to verify the stored email: sends a verification link, then checks with the
 * server that the email is verified. The target fragment, if it is a VerifyEmailListener, is told
 * once it is. Shown as a dialog, or pushed as a screen (JS "EmailVerification").
 */
public class VerifyEmailDialog extends OverlayDialogFragment {

    /**
     * Implemented by the target fragment to hear of a verified email; it is called after the
     * dialog has closed.
     */
    public interface VerifyEmailListener {
        void onEmailVerified();
    }

    private UserApi mUserApi;
    private LanravoUserPreferences mPrefs;
    private VerifyEmailListener mListener;
    private TextView mMessage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
        if (getTargetFragment() instanceof VerifyEmailListener) {
            // Read once on attach; a target that does not implement the interface leaves it null,
            // and a verified email then only closes the dialog.
            mListener = (VerifyEmailListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.skz_fragment_verify_email, container, false);

        mMessage = byId(view, R.id.skz_verify_email_message);
        // Names the stored user's email; the text is replaced after a send or after a check that
        // finds the email unverified.
        mMessage.setText(getString(R.string.skz_verify_email_message, mPrefs.getUser().getEmail()));

        byIdWithClick(view, R.id.skz_verify_email_send, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerification();
            }
        });
        byIdWithClick(view, R.id.skz_verify_email_check, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerified();
            }
        });
        byIdWithClick(view, R.id.skz_verify_email_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    private void sendVerification() {
        final FragmentManager fragmentManager = getFragmentManager();
        // Captured before the request so the sent message names the address the link went to, even
        // if the stored user changes meanwhile.
        final String email = mPrefs.getUser().getEmail();
        ProgressModalDialog.show(fragmentManager);
        mUserApi.sendEmailVerification(mPrefs.getUser().getId(), new UserApi.DummyRequest(),
                new LanravoCallback<Response>(getActivity()) {
                    @Override
                    public void success(Response response) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        // The modal is dismissed even when detached; the message changes only
                        // while attached.
                        if (isAdded()) mMessage.setText(getString(R.string.skz_verify_email_sent, email));
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        ProgressModalDialog.dismiss(fragmentManager);
                    }
                });
    }

    /**
     * Fetches the user again; only a verified email closes the dialog and tells the listener.
     */
    private void checkVerified() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        ProgressModalDialog.show(fragmentManager);
        mUserApi.getUser(new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                ProgressModalDialog.dismiss(fragmentManager);
                // The stored user is refreshed whatever the result, before the attached check.
                LanravoUserPreferences.instance(activity).updateUser(user);
                if (!isAdded()) return;
                if (user.isEmailVerified()) {
                    // Emitted only on success, before the dialog closes and the listener is
                    // called.
                    HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                    close();
                    if (mListener != null) {
                        mListener.onEmailVerified();
                    }
                } else {
                    // Not yet verified: the dialog stays open and the message repeats the user's
                    // current email.
                    mMessage.setText(getString(R.string.skz_verify_email_not_yet, user.getEmail()));
                }
            }

            @Override
            public void failure(SkillzError lanravoError) {
                ProgressModalDialog.dismiss(fragmentManager);
            }
        });
    }

    /**
     * A dialog is dismissed; a pushed screen is popped off the back stack.
     */
    private void close() {
        // With no fragment manager, as after detach, nothing happens.
        if (getShowsDialog()) {
            dismiss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
