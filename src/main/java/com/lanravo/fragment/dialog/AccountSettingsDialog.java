/*
 * Shows a one-item checklist for the email opt-in and, on Save, sends only that flag to the server
 * as a user patch. The checklist is seeded from the stored user each time the dialog is built. A
 * progress modal covers the request. On success the stored user is replaced by the server's reply
 * and a success alert is shown; on failure the progress modal is only dismissed. The checked state
 * lives in a one-element array that the builder, the click listener and the Save handler all
 * share.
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

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.SkillzError;

/**
 * Account settings: whether the user gets news and offers by email (the email opt-in the save
 * account screen also asks for). Saving patches the user.
 */
public class AccountSettingsDialog extends DialogFragment {

    /**
     * One slot per checklist item, so index 0 is the opt-in. The same array is handed to the
     * builder as the initial checked state and is read back on Save.
     */
    private final boolean[] mChecked = new boolean[] {false};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stored user is read here, when the dialog is built, so a reopened dialog shows the
        // latest saved value. Saving without a tap therefore sends the opt-in back unchanged. This
        // line needs a stored user.
        mChecked[0] = LanravoUserPreferences.instance(getActivity()).getUser().isEmailOptIn();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_account_settings_title)
                .setMultiChoiceItems(new CharSequence[] {getString(R.string.skz_account_settings_email_opt_in)}, mChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mChecked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.skz_account_settings_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(mChecked[0]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void save(boolean emailOptIn) {
        // These are captured before the request starts because the callback runs after the
        // positive button has closed the dialog.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.email_opt_in = emailOptIn;

        ProgressModalDialog.show(fragmentManager);
        ApiClient.getInstance(activity).user().updateUser(LanravoUserPreferences.instance(activity).getUser().getId(), patch,
                new LanravoCallback<User>(activity) {
                    @Override
                    public void success(User user) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        // The next time the dialog is built, it is seeded from this reply.
                        LanravoUserPreferences.instance(activity).updateUser(user);
                        GeneralAlertDialog.newInstance(R.string.skz_update_successful, false, true, false).show(fragmentManager);
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        ProgressModalDialog.dismiss(fragmentManager);
                    }
                });
    }
}
