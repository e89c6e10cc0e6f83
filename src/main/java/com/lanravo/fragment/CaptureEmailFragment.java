/*
 * Gets an email, a new password and an opt-in choice, and sends them as a patch to the current
 * user. A click runs local checks first (password match, then PasswordValidation) and only then
 * starts the update request. The mUpdating flag blocks repeat clicks until a check fails or the
 * request's callback runs. On success the stored user and the account password are updated, the
 * dialog closes and any target fragment that implements CaptureEmailListener is notified.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for getting a current active user's email. Displays a submit button to save
 * the user's inputted email.
 *
 * @see com.lanravo.fragment.CaptureEmailFragment.UserType
 */
public class CaptureEmailFragment extends OverlayDialogFragment {

    /**
     * Argument key holding the UserType name; onCreateView reads it back with valueOf.
     */
    public static final String USER_TYPE = "user_type";

    public static CaptureEmailFragment newInstance(UserType type) {
        CaptureEmailFragment frag = new CaptureEmailFragment();

        Bundle args = new Bundle();
        args.putString(USER_TYPE, type.name());

        frag.setArguments(args);
        return frag;
    }

    private TextView mEmail;
    private TextView mPassword;
    private TextView mConfirmPassword;
    private CheckBox mEmailOptIn;
    /**
     * Guards against double submission; each path out of the submit handler and each callback
     * result sets it back to false.
     */
    private boolean mUpdating;

    private UserApi mUserApi;
    private LanravoUserPreferences mPrefs;
    private User mUser;
    private CaptureEmailListener mListener;

    private View.OnClickListener mSubmitEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mUpdating)
                return;

            mUpdating = true;

            String password = mPassword.getText().toString();
            String confirmPass = mConfirmPassword.getText().toString();

            // The mismatch check runs before validation, so a mismatch always gets its own
            // message.
            if (!password.equals(confirmPass)) {
                GeneralAlertDialog
                        .newInstance(R.string.skz_password_match_error, false, true)
                        .show(getFragmentManager());
                mUpdating = false;
                return;
            }

            if (PasswordValidation.isValid(confirmPass)) {
                ProgressModalDialog.show(getFragmentManager());

                UserApi.UserPatch patch = new UserApi.UserPatch();
                patch.email = mEmail.getText().toString();
                patch.password = password;
                // The server needs the current password: it is taken from the account controller's
                // stored credential for the username.
                patch.old_password = authController.getUserCredential(mUser.getUsername());
                patch.email_opt_in = mEmailOptIn.isChecked();

                patch.username = mUser.getUsername();
                // Reuses the user's id and username; the callback handles the progress dialog and
                // the mUpdating reset.
                mUserApi.updateUser(mUser.getId(), patch, getUpdateEmailCallback());
            } else {
                GeneralAlertDialog.newInstance(
                        getString(PasswordValidation.getErrorMessageResourceId()),
                        false, true).show(getFragmentManager());
                mUpdating = false;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
        mUser = mPrefs.getUser();

        // Only a target fragment that implements the interface is kept; otherwise mListener stays
        // null and success skips the notification.
        if (getTargetFragment() instanceof CaptureEmailListener) {
            mListener = (CaptureEmailListener) getTargetFragment();
        }
    }

    private AccountAuthController authController;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onAttach; the submit handler and success callback both rely
        // on it.
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        View root = inflater.inflate(R.layout.fragment_capture_email, container, false);
        mEmail = (TextView) byId(root, R.id.capture_email_email);
        mPassword = (TextView) byId(root, R.id.capture_email_password);
        mConfirmPassword = (TextView) byId(root, R.id.capture_email_confirm_password);
        byIdWithClick(root, R.id.capture_email_submit, mSubmitEmailListener);
        mEmailOptIn = (CheckBox) byId(root, R.id.capture_email_checkbox);
        setupLoginButton(root);

        // Requires the USER_TYPE argument set by newInstance.
        mType = UserType.valueOf(getArguments().getString(USER_TYPE));
        switch (mType) {
            case ACCOUNT:
                byId(root, R.id.capture_email_non_deposit_copy).setVisibility(View.VISIBLE);
                byId(root, R.id.capture_email_deposit_copy).setVisibility(View.GONE);
                break;
            // Depositors get their own copy, and both the bullet list and the non-deposit copy are
            // hidden.
            case DEPOSITOR:
                byId(root, R.id.capture_email_deposit_copy).setVisibility(View.VISIBLE);
                byId(root, R.id.save_account_bullet_list).setVisibility(View.GONE);
                byId(root, R.id.capture_email_non_deposit_copy).setVisibility(View.GONE);
                break;
        }

        // Applied after the type switch, so it overrides the deposit text for either type.
        if(LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly()){
            ((FontTextView) byId(root,R.id.capture_email_deposit_text_view)).setText(R.string.purchase_save_account_copy);
        }

        setupBackgroundByGradient(root);
        return root;
    }

    public enum UserType {
        ACCOUNT, DEPOSITOR
    }

    private UserType mType;

    public interface CaptureEmailListener {
        void onAccountSaved();
    }

    private boolean setupBackgroundByGradient(View view){
        try {
            // Any failure to read or apply the gradient is caught, and the layout's own background
            // stays; the boolean reports which case happened.
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
            view.setBackgroundDrawable(gDrawable);
            System.out.println("Succesfully setup layout by gradient");
            return true;
        }catch(Exception ex) {

            ex.printStackTrace();
            return false;
        }
    }

    private Callback<User> getUpdateEmailCallback() {
        // Captured when the request starts, so the callback uses these rather than looking them up
        // again.
        final FragmentActivity activity = this.getActivity();
        final FragmentManager fragmentManager = this.getFragmentManager();

        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // remove generated password
                LanravoUserPreferences.instance(activity).removeGeneratedPassword();
                LanravoUserPreferences.instance(activity).updateUser(user);

                ProgressModalDialog.dismiss(fragmentManager);
                // After a successful save the app no longer forces the user to save the account.
                LanravoPreferences.instance(getContext()).setShouldForceSaveAccount(false);
                mPrefs.updateUser(user);

                // Keeps the stored credential in line with the new password, so later patches send
                // the correct old_password.
                authController.updateAccountPassword(user.getUsername(), mPassword.getText().toString());

                HomeActivity.emitRCTDeviceEvent("UpdateUserSummary");

                // Dismissed before the listener is told, so the listener runs with this dialog
                // already closing.
                CaptureEmailFragment.this.dismiss();

                if (mListener != null)
                    mListener.onAccountSaved();
                mUpdating = false;

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                com.lanravo.model.Error err = GeneralAlertDialog.errorFromRetrofitError(error);
                GeneralAlertDialog dialog;

                // The error's param field decides the message: "email" gets email validation text,
                // "password" the invalid-password text, and anything else the general error.
                if (isEmailError(err)) {
                    dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                } else if (isPasswordError(err)) {
                    dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_password_not_valid));
                } else {
                    String errorMsg = getString(R.string.skz_general_error_msg);
                    dialog = GeneralAlertDialog.newInstance(errorMsg);
                }

                // Reset before the alert shows, so the user can submit again after closing it.
                mUpdating = false;
                if (dialog != null) {
                    GeneralAlertDialog.setShowCancelButton(false);
                    GeneralAlertDialog.setShowOkButton(true);

                    dialog.show(fragmentManager);
                }
            }
        };
    }

    private boolean isEmailError(com.lanravo.model.Error error) {
        // The constant is compared first, so a null param gives false.
        return "email".equals(error.param);
    }

    private boolean isPasswordError(com.lanravo.model.Error error) {
        return "password".equals(error.param);
    }

    private void setupLoginButton(View root){
        Button captureUserLogin = (Button)root.findViewById(R.id.capture_user_login);
        captureUserLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment frag = new SignInFragment();
                // Request code 1 with this fragment as target lets the sign-in screen report back
                // here.
                frag.setTargetFragment(CaptureEmailFragment.this , 1);
                // Added by tag with no container and put on the back stack, so Back removes the
                // sign-in screen and this one stays.
                getFragmentManager().beginTransaction().add(frag, "SIGN_IN").addToBackStack(null).commit();
            }
        });
    }

}
