/*
 * Shows a one-button notice dialog, optionally with an exclamation-mark image. Its text comes from
 * a string resource id, or from a literal string argument when one is present. newInstance packs
 * the id into the arguments and sets a static flag for the image. show(FragmentManager) replaces
 * any dialog already registered under the same tag, and onCreateDialog builds the view from the
 * shared general error layout with only its OK button visible.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

public class WithdrawalWarningDialog extends DialogFragment {

    /**
     * Checked before ARG_MESSAGE_ID in onCreateDialog, so a literal string wins when both keys are
     * set.
     */
    private static final String ARG_MESSAGE = ".message";

    private static final String ARG_MESSAGE_ID = ".messageID";

	/**
	 * The tag under which show() adds this dialog and by which it finds an earlier one to dismiss.
	 */
	public static final String TAG = WithdrawalWarningDialog.class.getCanonicalName();

    // Option to show the exclamatory mark on the dialog
    private static boolean mShowExclamator = false;

    public WithdrawalWarningDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static WithdrawalWarningDialog newInstance(final @StringRes int id, boolean showExclamatory) {
        // Reference to the dialog that will be created and returned.
        final WithdrawalWarningDialog dialog = new WithdrawalWarningDialog();
        // Arguments bundle.
        Bundle args = new Bundle();

        // Sets arguments for later.
        dialog.setArguments(args);
        args.putInt(ARG_MESSAGE_ID, id);
        // The image flag lives in a static field rather than the bundle, so onCreateDialog reads
        // whatever value the most recent newInstance call stored.
        mShowExclamator = showExclamatory;

        return dialog;
    }

    /**
     * When the manager is null or destroyed, this only logs. Otherwise any DialogFragment under
     * TAG is dismissed first so the new one replaces it, and this one is then added with a plain
     * commit, which throws if the manager has already saved its state.
     */
    public void show(FragmentManager fm) {
        if (fm != null && !fm.isDestroyed()) {
            Fragment  oldDialog = fm.findFragmentByTag(TAG);
            if (oldDialog != null && oldDialog instanceof DialogFragment) {
                ((DialogFragment)oldDialog).dismiss();
            }
            fm.beginTransaction().add(this, TAG).commit();
        } else {
            ContraUtils.log(this.getClass().getSimpleName(), "e", "FragmentManager == null, cannot show WithdrawalWarningDialog!");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creates a Builder to make the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // Gets the inflater for the custom window layout.
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Gets passed in arguments.
        final Bundle args = getArguments();

        // Applies the custom layout to the dialog.
        final View root = inflater.inflate(R.layout.dialog_general_error_message, null);

        final TextView title = ViewUtils.byId(root, R.id.skz_error_title);
        final TextView text = ViewUtils.byId(root, R.id.skz_error_text);

        final Button cancel = ViewUtils.byId(root, R.id.skz_error_button_cancel);
        final Button retry = ViewUtils.byId(root, R.id.skz_error_button_retry);
        final Button confirm = ViewUtils.byId(root, R.id.skz_error_button_ok);

        // Hides all elements we don't use.
        title.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        confirm.setVisibility(View.VISIBLE);

        // Deals with the exclamation mark on the dialog
        final ImageView exclamatory = ViewUtils.byId(root, R.id.skz_error_exclamatory_image);

        // Picasso loads the drawable scaled to fit the view's size; without the flag, the image
        // view is removed from the layout entirely.
        if (mShowExclamator) {
            Picasso.with(getActivity()).load(R.drawable.exclamatory_mark).fit().into(exclamatory);
        } else {
             exclamatory.setVisibility(View.GONE);
        }

        // If neither key is present, the text keeps whatever the layout sets.
        if (args.containsKey(ARG_MESSAGE)) {
            text.setText(args.getString(ARG_MESSAGE));
        } else if (args.containsKey(ARG_MESSAGE_ID)) {
            text.setText(args.getInt(ARG_MESSAGE_ID));
        }

        // Sets button actions.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        builder.setView(root);
        final AlertDialog dialog = builder.create();
        // Touching outside the dialog does not close it; the OK button dismisses it through
        // getDialog().
        dialog.setCanceledOnTouchOutside(false);

        // Creates and returns the AlertDialog object.
        return dialog;
    }
}
