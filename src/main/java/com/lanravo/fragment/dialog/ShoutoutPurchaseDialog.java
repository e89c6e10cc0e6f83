/*
 * Asks the user to confirm buying a shoutout and sends the purchase request. The shoutout travels
 * in the arguments, so onCreateDialog can rebuild the text after recreation. The buy button calls
 * purchase, which shows a spinner and posts an activate body for the shoutout. On either reply the
 * spinner is dismissed. On success, the target fragment is told about the bought shoutout if it
 * listens and is still added.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Shoutout;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.SkillzError;

/**
 * Asks the user to confirm buying a shoutout with Z. A bought shoutout becomes the active one;
 * the target fragment, if it is a ShoutoutListener, gets it through onShoutoutPurchase.
 */
public class ShoutoutPurchaseDialog extends DialogFragment {

    private static final String ARG_SHOUTOUT = ".shoutout";

    /**
     * The shoutout must not be null, since onCreateDialog reads its text and price without a
     * check.
     */
    public static ShoutoutPurchaseDialog newInstance(Shoutout shoutout) {
        ShoutoutPurchaseDialog dialog = new ShoutoutPurchaseDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SHOUTOUT, shoutout);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Shoutout shoutout = getArguments().getParcelable(ARG_SHOUTOUT);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_shoutout_purchase_title)
                .setMessage(getString(R.string.skz_shoutout_purchase_message, shoutout.getText(), shoutout.getPrice()))
                .setPositiveButton(R.string.skz_shoutout_purchase_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs while the fragment is still attached, so purchase can still read
                        // the activity, manager and target before the dialog goes away.
                        purchase(shoutout);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Buying is activating a shoutout not owned yet; the server takes its price in Z.
     */
    private void purchase(Shoutout shoutout) {
        // Captured now because the dialog is dismissed after the click. Once it is detached,
        // getActivity and getFragmentManager return null, so the callback uses these copies.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        final Fragment target = getTargetFragment();
        // Expects a signed-in user in the preferences; getUser() is dereferenced without a check.
        String userId = LanravoUserPreferences.instance(activity).getUser().getId();

        // Shown on the dialog's own manager, which is the manager both callbacks dismiss it from.
        ProgressModalDialog.show(fragmentManager);
        ApiClient.getInstance(activity).user().purchaseShoutout(userId, shoutout.getId(), Shoutout.createActivateShoutOut(),
                new LanravoCallback<Shoutout>(activity) {
                    @Override
                    public void success(Shoutout purchased) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        // A target that is not a ShoutoutListener, or that has left its activity,
                        // is not called.
                        if (target instanceof ShoutoutListener && target.isAdded()) {
                            ((ShoutoutListener) target).onShoutoutPurchase(purchased);
                        }
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        // Only the spinner is hidden here; the dialog is already gone, so nothing
                        // reopens.
                        ProgressModalDialog.dismiss(fragmentManager);
                    }
                });
    }
}
