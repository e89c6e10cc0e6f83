/*
 * Collects a new username and hands it to a UsernameInfoUpdateListener, which performs the update.
 * Confirm checks the text length and the stored user's permission to change it, calls the
 * listener, and shows a progress modal that stays up until the owner calls killProgress.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;

public class UpdateUsernameDialog extends OverlayDialogFragment {

    private UserApi mUserApi;
    private LanravoUserPreferences mPrefs;
    private EditText mEditText;
    private UsernameInfoUpdateListener updateListener;

    /**
     * Must be called before a confirm passes its checks, because the confirm handler calls the
     * listener directly.
     */
    public void setUpdateListener(UsernameInfoUpdateListener listener) {
        updateListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // TODO add in error messages

        View v = inflater.inflate(R.layout.fragment_update_username, container, false);

        mEditText = (EditText) byId(v, R.id.username);

        Button confirm = (Button) byId(v, R.id.confirm);

        Button cancel = (Button) byId(v, R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The checks run in this order, so only the first failing rule is shown: a
                // 27-character name gets the length message even when the user may no longer
                // change it. Empty text is reported only after the permission check.
                if (mEditText.getText().toString().length() > 26) {
                    placeholderToast(getString(R.string.skz_username_length_exceed_limit));
                } else if (!mPrefs.getUser().getCanUpdateUsername()) {
                    placeholderToast(getString(R.string.skz_username_can_change_once));
                } else if (mEditText.getText().toString().length() == 0) {
                    placeholderToast(getString(R.string.skz_username_length_null));
                } else {
                    // The listener is called before the progress modal is shown, and the dialog
                    // stays open underneath the modal.
                    updateListener.updateUsername(mEditText.getText().toString());
                    ProgressModalDialog.show(getFragmentManager());
                }
            }
        });

        return v;
    }

    /**
     * Closes the progress modal opened by a confirm; the dialog itself stays open.
     */
    public void killProgress() {
        ProgressModalDialog.dismiss(getFragmentManager());
    }
}
