/*
 * Asks the user to confirm a withdrawal and then submits it. newInstance stores the amount as a
 * string argument. onCreate turns that amount into a withdrawal Transaction and loads the saved
 * User, and onCreateView shows the user's bonus balance with confirm and cancel buttons. On
 * confirm, the transaction is posted. If it succeeds, the dialog closes, a success notice appears,
 * and the user record is fetched and saved again before returning home. If the post fails, the
 * dialog closes and a failure alert is shown.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class WithdrawConfirmationDialog extends OverlayDialogFragment {
	
	private static final String ARG_AMOUNT = ".amount";
	
	/**
	 * The amount must be text that Double.parseDouble accepts, such as "25.00"; otherwise onCreate
	 * throws when the dialog is created.
	 */
	public static WithdrawConfirmationDialog newInstance(final String withdrawalAmount) {
		final WithdrawConfirmationDialog dialog = new WithdrawConfirmationDialog();
		
		dialog.setArguments(new Bundle());
		dialog.getArguments().putString(ARG_AMOUNT, withdrawalAmount);
		return dialog;
	}

    /**
     * Read once in onCreate from saved preferences; it supplies the bonus balance shown and the
     * user id sent with the request.
     */
    private User mUser;
	private Transaction mTransaction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
		// Rebuilt from the arguments each time the fragment is created, so a recreated dialog gets
		// the same amount.
		mTransaction = Transaction.createWithdrawalTransaction(Double.parseDouble(getArguments().getString(ARG_AMOUNT)), null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View rootView = inflater.inflate(R.layout.fragment_withdraw_confirm, container, false);
		
		((TextView) byId(rootView, R.id.bonusValue)).setText(String.format(getString(R.string.skz_withdrawal_confirm_format), mUser.getBonusBalance()));
		
		final Button agreeButton = byId(rootView, R.id.confirm);
		final Button cancelButton = byId(rootView, R.id.cancel);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the request goes out and never re-enabled here, because both
                // outcomes of the request dismiss the dialog.
                view.setEnabled(false);
                submitWithdrawal();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
		
		return rootView;
	}

    private void submitWithdrawal() {
        // Held in locals so the asynchronous callbacks below can still reach the activity and
        // manager after this fragment is dismissed.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        // A fresh random UUID is sent per request; the confirm button is disabled on its first tap,
        // so one confirmation sends one request.
        ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(mUser.getId(), UUID.randomUUID().toString(), mTransaction, new LanravoCallback<Transaction[]>(getActivity()) {
            @Override
            public void success(Transaction[] transactions) {
                dismiss();
                // Called before the user is fetched again below, so it runs whether or not that
                // fetch succeeds.
                LanravoModule.updateUser();

                WithdrawalWarningDialog.newInstance(R.string.skz_user_balance_withdrawal_successful, false).show(fragmentManager);

                // Reloads the user so the saved copy carries the balances after the withdrawal;
                // both branches close any progress modal through the captured manager.
                ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        LanravoUserPreferences.instance(activity).updateUser(user);
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).navigateHome();
                        }

                        ProgressModalDialog.dismiss(fragmentManager);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        ViewUtils.placeholderToast(activity, activity.getString(R.string.skz_update_user_info_failed));
                        // Pops every back-stack entry, including the bottom one, and then
                        // navigates home if the activity is a HomeActivity.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).navigateHome();
                        }
                    }
                });
            }

            @Override
            public void failure(SkillzError error) {
                dismiss();
                // Like the success path, this uses the captured manager because this dialog is
                // already dismissed.
                GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed, false, true).show(fragmentManager);
            }
        });
    }
}
