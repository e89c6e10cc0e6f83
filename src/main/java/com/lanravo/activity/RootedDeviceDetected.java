/*
 * Blocks use on a rooted device by showing an alert whose only button, OK, finishes this activity.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

public class RootedDeviceDetected extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(R.string.skz_block_root_device_title,
                R.string.skz_block_root_device_message, R.string.skz_ok);

        // The cancel button and the listener are set through static methods on GeneralAlertDialog,
        // not on the instance created above.
        GeneralAlertDialog.setShowCancelButton(false);
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                getSelf().finish();
            }
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {}
        });

        alertDialog.show(getSupportFragmentManager());
    }

    /**
     * Lets the anonymous listener reach the activity, since inside the listener this refers to the
     * listener.
     */
    public Activity getSelf() {
        return this;
    }
}
