/*
 * Builds a titled alert whose save button opens an account-type CaptureEmailFragment as a dialog
 * and whose cancel button just closes the alert.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.fragment.CaptureEmailFragment;

/**
 * Tells the user that contacting support needs a saved account and offers to save it. The save
 * screen reports to this dialog's target fragment (CaptureEmailFragment.CaptureEmailListener).
 */
public class AccountRequiredDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_account_required_title)
                .setMessage(R.string.skz_account_required_message)
                .setPositiveButton(R.string.skz_account_required_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSaveAccount();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Passes this dialog's target on to the capture screen so that screen's result reaches the
     * fragment that asked. With no fragment manager, as after the dialog has left its activity,
     * nothing is shown; with no target, the capture screen gets none.
     */
    private void showSaveAccount() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment target = getTargetFragment();
        if (fragmentManager == null) return;

        CaptureEmailFragment captureEmailFragment = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
        if (target != null) {
            captureEmailFragment.setTargetFragment(target, 0);
        }
        captureEmailFragment.show(fragmentManager, "dialog");
    }
}
