/*
 * Lets the user enter a cash withdrawal amount, checks it against the withdrawable funds, and
 * moves on to the personal-info step. Each onResume refetches the user, falling back to the stored
 * user on failure, and posts updateFields onto the view. updateFields fills the balance labels,
 * resets the amount to zero and wires the input, keyboard and button listeners.
 * DecimalInputTextWatcher rejects malformed edits, caps amounts above the available funds and
 * enables or disables Next. Next then applies whole-dollar thresholds before continueWithdrawal
 * navigates with the entered text and an optional withdrawal code.
 */
package com.lanravo.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WithdrawalCashOutFragment extends BaseHomeFragment {

    private EditText mAmountInput;
    private View mView;
    private User mUser;
    /**
     * Whole-dollar part of the entered amount; the int cast in the watcher drops cents, so 9.99 is
     * stored as 9.
     */
    private Integer mWithdrawalAmount;
    /**
     * Cash balance minus bonus balance, set in updateFields; the watcher caps input at this value.
     */
    private double mAvailableFunds;
    /**
     * Always formatted from a zero amount, because updateFields builds it right after resetting
     * mWithdrawalAmount.
     */
    private String withdrawalFormat;
    private Button mNextButton;
    private EditText mWithdrawCode;
    /**
     * Text written back into an empty amount field when it loses focus or the keyboard closes.
     */
    private String WITHDRAW_RESET = "0.00";
    private DecimalInputTextWatcher textWatcher;

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both callback paths post this onto mView, so updateFields runs on the UI thread against
        // the inflated layout.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateFields();
            }
        };
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mUser = user;
                mView.post(runnable);
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the last stored user is used, so the screen still fills in, possibly
                // with older balances.
                mUser = LanravoUserPreferences.instance(getActivity()).getUser();
                mView.post(runnable);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // updateFields hides the modal 500 ms after filling the fields, so it covers the user
        // refresh.
        showProgressModal();
        mView = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);
        return mView;
    }

    private boolean updateFields() {
        TextView tv = (TextView) byId(mView, R.id.skz_withdrawal_account_balance);
        tv.setText(getString(R.string.skz_withdrawal_format, mUser.getCashBalance()));

        TextView ar = (TextView) byId(mView, R.id.skz_withdrawal_available_withdrawal);
        // Example: cash 30.00 with bonus 5.00 leaves 25.00 available.
        mAvailableFunds = mUser.getCashBalance() - mUser.getBonusBalance();
        mWithdrawalAmount = 0;

        withdrawalFormat = getString(R.string.skz_withdrawal_format, (float)mWithdrawalAmount);

        ar.setText(getString(R.string.skz_withdrawal_format, mAvailableFunds));
        mAmountInput = (EditText) byId(mView, R.id.skz_withdrawal_withdrawal_amount);
        mAmountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(mAmountInput.getText().toString().length() == 0)
                        mAmountInput.setText(WITHDRAW_RESET);
                }

            }
        });

        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: root height 2000 and r.bottom 1200 give 800, above 300, so the keyboard
                // counts as open. Otherwise an empty field is refilled with 0.00.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                } else {
                    if(mAmountInput.getText().toString().length() == 0)
                        mAmountInput.setText(WITHDRAW_RESET);
                    // keyboard is closed
                }
            }
        });

        // The initial text is set before the watcher is attached, so it is not validated and Next
        // keeps the disabled state set below.
        mAmountInput.setText(getString(R.string.skz_withdrawal_format2, (float) mWithdrawalAmount));
        textWatcher = new DecimalInputTextWatcher(mAmountInput, 2);
        mAmountInput.addTextChangedListener(textWatcher);

        mAmountInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int Action, KeyEvent event) {
                if(Action == EditorInfo.IME_ACTION_DONE){
                    ContraUtils.log(getClass().getSimpleName(), "d", "DONE");
                }
                // Returning false leaves the action to the default editor handling.
                return false;
            }
        });
        byIdWithClick(mView, R.id.skz_withdrawal_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(mAmountInput);
                getActivity().onBackPressed();
            }
        });
        mNextButton = (Button) byIdWithClick(mView, R.id.skz_withdrawal_next, mNextListener);

        // Next stays disabled and dimmed until the watcher sees a valid non-zero amount.
        mNextButton.setClickable(false);
        mNextButton.setAlpha(.5f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgressModal();
            }
        }, 500);

        mWithdrawCode = (EditText)byId(mView,R.id.withdrawal_code);
        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return true;
    }

    private View.OnClickListener mNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mAmountInput);
            // The Integer is compared against 1.50, so only whole amounts 0 and 1 land here; 1.99
            // truncates to 1 and is rejected.
            if(mWithdrawalAmount <= 1.50f){
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance("Invalid Amount", "You cannot withdraw that amount", "Okay");
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {}
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                dialog.show(getFragmentManager());
            }else if (mWithdrawalAmount < 10) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance("Withdrawal Fee", "A $1.50 processing fee will be charged for withdrawals below $10.00", "Okay");
                GeneralAlertDialog.setShowCancelButton(true);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                      continueWithdrawal();
                    }
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                dialog.show(getFragmentManager());
            } else {
                continueWithdrawal();
            }

        }
    };

    /**
     * Writes withdrawalFormat into the field, which runs the watcher on it, then passes the
     * field's resulting text to the next screen. The code variant is used only when the code field
     * is non-empty.
     */
    private void continueWithdrawal() {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("Withdrawal Amount: $%.2f", (float) mWithdrawalAmount));
        mAmountInput.setText(withdrawalFormat);
        if (mWithdrawCode.getText().toString().equals("")) {
            navigateTo(WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString()));
        } else {
            navigateTo(WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString(), mWithdrawCode.getText().toString()));
        }
    }

    /**
     * Snapshots the text before each edit and puts it back when the result fails isValid. It also
     * keeps mWithdrawalAmount and the Next button in step with the text.
     */
    public class DecimalInputTextWatcher implements TextWatcher {
        /**
         * Number of digits allowed after the decimal separator.
         */
        private int mDigitsAfterDot;

        private EditText mEditText;
        private String mPreviousValue;
        /**
         * True while restorePreviousValue's own setText is being processed, so that change neither
         * overwrites the snapshot nor is validated; afterTextChanged clears it.
         */
        private boolean mRestoringPreviousValueFlag;
        private int mCursorPosition;

        public DecimalInputTextWatcher(EditText editText, int digitsAfterDot) {
            mDigitsAfterDot = digitsAfterDot;

            mEditText = editText;
            mPreviousValue = "";
            mRestoringPreviousValueFlag = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Text and cursor are captured before every edit that is not a restore, for
            // restorePreviousValue to put back.
            if (!mRestoringPreviousValueFlag) {
                mPreviousValue = s.toString();
                mCursorPosition = mEditText.getSelectionStart();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mRestoringPreviousValueFlag) {

                // Check if the text is valid
                if (!isValid(s.toString())) {
                    // Set before restoring because setText re-enters this watcher synchronously;
                    // that nested call takes the else branch and resets the flag.
                    mRestoringPreviousValueFlag = true;
                    restorePreviousValue();
                } else if (mAmountInput.getText().toString().length() != 0) {
                    // A leading dot such as ".5" passes isValid but disables Next.
                    if(mAmountInput.getText().charAt(0) == '.' && !mAmountInput.getText().toString().equals("")){
                        mNextButton.setClickable(false);
                        mNextButton.setAlpha(.5f);
                    }else {
                        String amount = mAmountInput.getText().toString();
                        // isValid has already limited the text to digits with an optional
                        // fractional part; the cast drops the cents.
                        mWithdrawalAmount = (int) Double.parseDouble(amount.toString());
                        // A zero whole part, for example 0.75, disables Next.
                        if (mWithdrawalAmount != 0) {
                            // The full parsed value is compared, not the truncated one. Example:
                            // with 25.40 available, typing 30 replaces the text with 25.40
                            // formatted and sets the amount to 25.
                            if (Double.parseDouble(amount) > mAvailableFunds) {
                                mWithdrawalAmount = (int) mAvailableFunds;
                                // The watcher is detached during the replacement so the
                                // programmatic setText does not run this method again.
                                mAmountInput.removeTextChangedListener(textWatcher);
                                mAmountInput.setText(getString(R.string.skz_withdrawal_format2, mAvailableFunds));
                                amount = mAmountInput.getText().toString();
                                // Places the cursor three characters before the end of the capped
                                // text.
                                mAmountInput.setSelection(amount.length() - 3);
                                mAmountInput.addTextChangedListener(textWatcher);
                                mNextButton.setClickable(true);
                                mNextButton.setAlpha(1f);
                            } else {
                                mNextButton.setClickable(true);
                                mNextButton.setAlpha(1f);
                            }
                        } else {
                            mNextButton.setClickable(false);
                            mNextButton.setAlpha(.5f);
                        }

                    }
                } else {
                    mNextButton.setClickable(false);
                    mNextButton.setAlpha(.5f);
                }
            } else {
                mRestoringPreviousValueFlag = false;
            }
        }

        private void restorePreviousValue() {
            mEditText.setText(mPreviousValue);
            mEditText.setSelection(mCursorPosition);
        }

        private boolean isValid(String s) {
            // Accepts digits followed by an optional dot with up to mDigitsAfterDot digits, an
            // empty string, or a lone dot. With 2 decimals, "12.34" and "12." pass while "12.345"
            // and "1.2.3" fail.
            Pattern mPattern = Pattern.compile("[0-9]*((\\.[0-9]{0," + mDigitsAfterDot + "})?)||(\\.)?");
            Matcher matcher = mPattern.matcher(s);
            return matcher.matches();
        }
    }
}
