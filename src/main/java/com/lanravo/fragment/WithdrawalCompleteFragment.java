/*
 * Shows the last, read-only withdrawal screen and sends the withdrawal. The amount and code arrive
 * as fragment arguments. onCreate reads the user from stored preferences, and onCreateView shows
 * the balances and locks both inputs. Confirm either opens a warning dialog when a bonus balance
 * exists or calls submitWithdrawal. submitWithdrawal posts a transaction and, on success,
 * refetches the user, stores it, clears the back stack and returns home. The progress modal shown
 * before the request is dismissed on every callback path.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;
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

public class WithdrawalCompleteFragment extends BaseHomeFragment {
    private static final String ARG_AMOUNT = ".amount";
    private static final String ARG_CODE = ".code";

    /**
     * Withdrawable funds, computed in onCreateView as cash balance minus bonus balance; for a cash
     * balance of 50.0 and a bonus of 10.0 it is 40.0. It is only displayed, never checked against
     * the amount.
     */
    private double availableFunds;
    private String amount;
    private String code;

    private EditText amountInput;
    private EditText codeInput;
    Button confirmButton;

    private User user;

    /**
     * Read by the confirm listener to drop repeated clicks, and set back to false when the user
     * refresh after a withdrawal fails.
     */
    private boolean submitted = false;

    /**
     * Both values go into the arguments bundle, so they survive fragment recreation and are read
     * back in onCreate.
     */
    public static WithdrawalCompleteFragment newInstance(final String amount, final String code) {
        WithdrawalCompleteFragment fragment = new WithdrawalCompleteFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ARG_AMOUNT, amount);
        fragment.getArguments().putString(ARG_CODE, code);
        return fragment;
    }

    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        amount = getArguments().getString(ARG_AMOUNT);
        code = getArguments().getString(ARG_CODE);

        // Read once here; onCreateView and the confirm listener both dereference this user, so it
        // must be non-null.
        user = LanravoUserPreferences.instance(getActivity()).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);

        TextView accountBalance = byId(root, R.id.skz_withdrawal_account_balance);
        accountBalance.setText(getString(R.string.skz_withdrawal_format, user.getCashBalance()));

        TextView availableWithdrawal = byId(root, R.id.skz_withdrawal_available_withdrawal);
        availableFunds = user.getCashBalance() - user.getBonusBalance();
        availableWithdrawal.setText(getString(R.string.skz_withdrawal_format, availableFunds));

        amountInput = byId(root, R.id.skz_withdrawal_withdrawal_amount);
        amountInput.setText(amount);
        // Both inputs are filled from the arguments and then disabled, so the values on screen are
        // the ones submitWithdrawal sends.
        amountInput.setEnabled(false);

        codeInput = byId(root, R.id.withdrawal_code);
        codeInput.setText(code);
        codeInput.setEnabled(false);

        byIdWithClick(root, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(amountInput);
                // Pops every entry on the back stack, not just this screen, so cancel leaves the
                // whole withdrawal flow.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        confirmButton = byIdWithClick(root, R.id.skz_withdrawal_next, confirmationListener);
        confirmButton.setText(R.string.skz_confirmation);

        return root;
    }

    private View.OnClickListener confirmationListener = new Button.OnClickListener() {
        public void onClick(View v) {
            // if user has bonus balance, make them click through warning dialog
            if (!String.valueOf(user.getBonusBalance()).equals("0.0")) {
                showDialog(WithdrawConfirmationDialog.newInstance(amount));
            } else if (submitted) {
                // ignore repeated clicks
                return;
            } else {
                submitWithdrawal();
            }
        }
    };

    private void submitWithdrawal() {
        // Disabled before the request so a second tap cannot send another transaction; only the
        // transaction failure path enables it again.
        confirmButton.setEnabled(false);
        // The amount is parsed again from the arguments; a non-numeric string throws
        // NumberFormatException here, before the progress modal is shown.
        final  Transaction transaction = Transaction.createWithdrawalTransaction(Double.parseDouble(getArguments().getString(ARG_AMOUNT)),
                this.code);
        // Captured now because the callbacks can run after this fragment is detached, when
        // getActivity() returns null.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = this.getFragmentManager();
        ProgressModalDialog.show(fragmentManager);
        ApiTransactions.getInstance(activity).payment().createNewTransaction(user.getId(),
                UUID.randomUUID().toString(), transaction, new LanravoCallback<Transaction[]>(activity) {
            @Override
            public void success(Transaction[] transactionArray) {
                // Acts on success only while the fragment is still attached; otherwise it just
                // dismisses the progress modal.
                if (activity != null  && isAdded()) {
                    GeneralAlertDialog .newInstance(
                            R.string.skz_user_balance_withdrawal_successful,
                            false, true, false).show(fragmentManager);
                    LanravoModule.updateUser();
                    ((HomeActivity) activity).clearFragments();

                    // upon success, update user info
                    ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // The refreshed user is saved and the stack cleared only while the
                            // fragment is attached; the modal is dismissed either way.
                            if (isAdded()) {
                                // save it
                                LanravoUserPreferences.instance(activity).updateUser(user);


                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                // and navigate home
                                if (activity instanceof HomeActivity) {
                                    HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");
                                    ((HomeActivity)activity).navigateHome();
                                }
                            }
                            ProgressModalDialog.dismiss(fragmentManager);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            ProgressModalDialog.dismiss(fragmentManager);
                            placeholderToast(activity.getString(R.string.skz_update_user_info_failed));
                            // Lets the confirm listener accept clicks again after a failed
                            // refresh, even though the withdrawal itself already succeeded.
                            submitted = false;
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity)activity).navigateHome();
                            }
                        }
                    });
                }
                else {
                    ProgressModalDialog.dismiss(fragmentManager);
                }
            }
            @Override
            public void failure(SkillzError lanravoError) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed,
                        false, true).show(fragmentManager);
                // Enables confirm again so the user can retry after dismissing the failure dialog.
                confirmButton.setEnabled(true);
            }
        });
    }
}
