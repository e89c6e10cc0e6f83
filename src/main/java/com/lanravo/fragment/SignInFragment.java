/*
 * Shows a full-screen sign-in dialog that logs the user in with the typed username and password.
 * It then fetches the user's profile, stores it, saves or updates the device account and opens the
 * home screen. onAttach and onCreate pick up the shared API and preference singletons and read the
 * earlier first-run state from the arguments. The sign-in button drives a chain of two callbacks:
 * the login handler, then the profile handler built by userCallback. A listener passed to
 * setListener is called when the view is destroyed, but only if an earlier state was passed in,
 * that state is neither video nor avatar editing, and login has not succeeded.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Password entry dialog. Lets users sign in to Lanravo.
 */
public class SignInFragment extends OverlayDialogFragment {

    /**
     * Used as the fragment tag when show() adds this dialog.
     */
    private static final String TAG = SignInFragment.class.getSimpleName();

    private LanravoUserPreferences mPrefs;
    private ApiClient mApi;
    private UserApi mUserApi;
    // Contra Event Constants
    public static final String CLEAR_USER_CACHE = "ClearUserCache";

    private AccountAuthController mAccountController;

    /**
     * Both fields are set in onCreateView; userCallback reads mPassword again after the profile
     * arrives, so the saved password is whatever the field holds at that moment.
     */
    EditText mUsername;
    EditText mPassword;

    /**
     * getClass() on the class literal returns Class, so the key reads "Class.FTUEState";
     * newInstance and onCreate use this same constant, so writer and reader agree.
     */
    private static final String FTUEStateKey = SignInFragment.class.getClass().getSimpleName() + ".FTUEState";

    /**
     * Set to null when login succeeds, so closing the dialog after sign-in does not call it.
     */
    private OnViewDestroyListener handleSignInScreenBackListener = null;
    /**
     * Holds one of the five state names written by newInstance, or null when the fragment was
     * built through show() or without arguments.
     */
    private String prevState = null;

    public interface OnViewDestroyListener {
        void onViewDestroyListener();
    }

    /**
     * Creates an instance with no arguments, so prevState stays null and the destroy listener is
     * never called; a null manager shows nothing.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            new SignInFragment().show(fragmentManager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Filled before onCreateView runs; the click handler and userCallback use these fields.
        mPrefs = LanravoUserPreferences.instance(activity);
        mApi = ApiClient.getInstance(activity);
        mUserApi = mApi.user();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountController = AccountAuthController.getInstance(getActivity());

        // Arguments are null on the show() path, so both null checks are needed before reading the
        // state.
        Bundle args = getArguments();
        // Set this so we know which screen to display when we come back to FTUE Fragment
        if (args != null && args.getString(FTUEStateKey) != null) {
            prevState = args.getString(FTUEStateKey);
        }
    }

    /**
     * Stores the enum's name as a string under FTUEStateKey. Only the five listed states are
     * written; any other value leaves the bundle empty, and prevState stays null.
     */
    public static SignInFragment newInstance(FTUEFragment.FTUEState previousState) {
        Bundle args = new Bundle();

        switch (previousState) {
            case INITIALIZED: args.putString(FTUEStateKey, "INITIALIZED"); break;
            case SHOWING_SLIDES: args.putString(FTUEStateKey, "SHOWING_SLIDES"); break;
            case SHOWING_VIDEO: args.putString(FTUEStateKey, "SHOWING_VIDEO"); break;
            case EDITING_AVATAR: args.putString(FTUEStateKey, "EDITING_AVATAR"); break;
            case SIGN_IN_EXISTING: args.putString(FTUEStateKey, "SIGN_IN_EXISTING"); break;
        }

        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        setFullscreen(true);
        final View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        ImageView signInBg = byId(view, R.id.skz_sign_in_bg);
        // fit() scales the background image to the ImageView's measured size, so loading waits
        // until layout.
        Picasso.with(getActivity())
                .load(R.drawable.bg_app)
                .fit()
                .into(signInBg);

        mUsername = byId(view, R.id.sign_in_username);
        mPassword = byId(view, R.id.sign_in_password);
        final Button mSignIn = byId(view, R.id.sign_in);
        final TextView forgotPassword = byId(view, R.id.sign_in_forgot_password);
        // The underline flag is ORed in, so the paint's existing flags are kept.
        forgotPassword.getPaint().setFlags(forgotPassword.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Text is read at click time, so edits made up to the tap are used.
                final String username = mUsername.getText().toString();
                final String password = mPassword.getText().toString();

                // Blocks repeat submits while the request is pending. Only the failure path
                // enables the button again; on success it stays disabled while the screen moves
                // on.
                mSignIn.setEnabled(false);
                mApi.login(username, password, new LanravoCallback<Object>(activity, false, false) {
                    @Override
                    public void success(Object object) {
                        // Contra Event for clearing user cache
                        if (HomeActivity.getHomeActivity() != null) {
                            // The cache-clear event is only sent while a home activity exists to
                            // receive it.
                            HomeActivity.emitRCTDeviceEvent(CLEAR_USER_CACHE);
                        }
                        handleSignInScreenBackListener = null;
                        // Clears the local database only when a different user signs in. For
                        // example, stored "userA" and login "userB" clears it; no stored user, or
                        // the same name, keeps it.
                        if (mPrefs.getUser() != null && !mPrefs.getUser().getUsername().equals(username)) {
                            LanravoDBHelper.getInstance(activity).clearDBOnExists();
                        }
                        // Second step: the stored user is refreshed from the server before
                        // navigating.
                        mUserApi.getUser(userCallback(activity));
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        // Shows the error dialog and enables the button again so the user can
                        // retry.
                        SignInErrorDialog.newInstance().show(fragmentManager, "sign_in_error_dialog");
                        mSignIn.setEnabled(true);
                    }
                });
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ForgotLoginDialog.newInstance().show(fragmentManager, "forgot_login_dialog");
            }
        });

        // Forces the keyboard open with the dialog; userCallback hides it with HIDE_IMPLICIT_ONLY
        // before leaving.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return view;
    }

    private LanravoCallback<User> userCallback(final FragmentActivity activity) {
        // The manager is captured when the callback is built, so the failure dialog uses it even
        // if the fragment is no longer attached.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<User>(activity, false, false) {
            @Override
            public void success(User user) {
                LanravoPreferences.instance(getContext()).setShouldForceSaveAccount(false);
                mPrefs.updateUser(user);
                // Check-in is not waited on: its result is only logged, and navigation below goes
                // ahead either way.
                mUserApi.userCheckin(user.getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(activity) {
                    @Override
                    public void success(Response response) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    @Override
                    public void failure(SkillzError lanravoError) {
                        ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                    }
                });
                // Three flags mark the main tutorial, the first launch and the first-run flow as
                // done for this user.
                LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
                LanravoUserPreferences.instance(activity).setFirstLaunch(false);
                LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    final Intent intent = new Intent(activity, HomeActivity.class);
                    intent.putExtra("USER_DID_LOGIN", true);

                    String password = mPassword.getText().toString();
                    // The account is keyed by the username the server returned, not the typed one.
                    // An existing account gets the new password; otherwise one is created.
                    if (mAccountController.isAccountValid(user.getUsername())) {
                        ContraUtils.log("Account", "i", "Account exists on sign in, update password");
                        mAccountController.updateAccountPassword(user.getUsername(), password);
                    } else {
                        ContraUtils.log("Account", "i", "Account does not exist on sign in, create");
                        mAccountController.addAccount(user, password);
                    }

                    // The welcome screen is finished before home starts, so it is not left behind
                    // in the task.
                    if (activity instanceof WelcomeActivity) {
                        activity.finish();
                    }
                    activity.startActivity(intent);
                }
            }

            @Override
            public void failure(SkillzError lanravoError) {
                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true).show(fragmentManager);
            }
        };
    }

    public void setListener(OnViewDestroyListener listener) {
        handleSignInScreenBackListener = listener;
    }

    @Override
    public void onDestroyView() {
        // Checks run left to right, so a null prevState is tested before equals is called.
        if (prevState != null && !prevState.equals("SHOWING_VIDEO") && !prevState.equals("EDITING_AVATAR") && handleSignInScreenBackListener != null) {
            handleSignInScreenBackListener.onViewDestroyListener();
        }
        super.onDestroyView();
    }
}
