/*
 * Lets the signed-in user change their password by entering the current and a new one. Confirm
 * checks the new password with PasswordValidation, then sends a UserPatch with both values to the
 * user API for the id stored in preferences, showing a progress modal while the request runs. On
 * success the callback updates the stored SSO account with the new password, closes the progress
 * modal and this dialog, and shows a confirmation alert. On failure it closes the progress modal,
 * logs the error and leaves this dialog open. Both fields drop any typed or pasted text that
 * contains a space character.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.SkillzError;

public class UpdatePasswordDialog extends OverlayDialogFragment {

    private UserApi mUserApi;
    private LanravoUserPreferences mPrefs;
    private EditText mCurrentPassword;
    private EditText mUpdatedPassword;
    private AccountAuthController authController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Prefs and API are taken from the activity on attach, so the click handlers below rely on
        // the dialog being attached.
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // authController is used only in the success callback, to keep the SSO account's stored
        // password in step with the server.
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // TODO add in error messages

        View v = inflater.inflate(R.layout.fragment_update_password, container, false);

        mCurrentPassword = (EditText) byId(v, R.id.current_password);
        mUpdatedPassword = (EditText) byId(v, R.id.updated_password);

        Button confirm = (Button) byId(v, R.id.update);

        Button cancel = (Button) byId(v, R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            // The fragment manager is captured when onCreateView builds this listener, and the
            // same instance serves the error alert and the progress modal.
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void onClick(final View view) {
                String password = mUpdatedPassword.getText().toString();
                // Only the new password is checked here; the current password is sent as typed for
                // the server to verify.
                if (!PasswordValidation.isValid(password)) {
                    final String errorMessage = getString(PasswordValidation.getErrorMessageResourceId());
                    GeneralAlertDialog.newInstance(errorMessage, false, true)
                            .show(fragmentManager);
                } else {
                    UserApi.UserPatch updatedPatch = new UserApi.UserPatch();
                    updatedPatch.password = mUpdatedPassword.getText().toString();
                    updatedPatch.old_password = mCurrentPassword.getText().toString();
                    ProgressModalDialog.show(fragmentManager);
                    // The user id comes from the stored User, so a user must be saved in
                    // preferences before this dialog is confirmed.
                    mUserApi.updateUser(mPrefs.getUser().getId(), updatedPatch, getUpdateUserCallback());
                }
            }
        });

        InputFilter inputFilter = new InputFilter() { // This inputFilter rejects input that contains spaces
            // If any character in the inserted range is a space separator, returning an empty
            // string drops the whole insertion, so pasting "ab c" inserts nothing. Returning null
            // keeps the input unchanged.
            public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces the fields' existing filters, so a filter such as maxLength declared
        // in the layout no longer applies.
        mCurrentPassword.setFilters(new InputFilter[]{inputFilter});
        mUpdatedPassword.setFilters(new InputFilter[]{inputFilter});

        return v;
    }

    private retrofit.Callback<User> getUpdateUserCallback() {
        // Activity and fragment manager are read when the request is made, so the callback still
        // holds them after this dialog is dismissed.
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                // Update the SSO Account
                authController.updateAccountPassword(user.getUsername(), mUpdatedPassword.getText().toString());

                ProgressModalDialog.dismiss(fragmentManager);
                // This dialog closes only after the SSO account has been updated with the same new
                // password text.
                UpdatePasswordDialog.this.dismiss();
                GeneralAlertDialog.newInstance(R.string.skz_updated_password, false, true, false).show(fragmentManager);
            }

            @Override
            public void failure(SkillzError error) {
                // Failure only closes the progress modal and logs, so the user stays on the form
                // to try again.
                ProgressModalDialog.dismiss(fragmentManager);
                ContraUtils.log(getClass().getSimpleName(), "e", error.getMessage());
                // TODO ONLY catch 422 (BAD REQUEST) here. Otherwise we need a contra screen.
                // TODO BE defines copy error text.
            }
        };
    }
}
