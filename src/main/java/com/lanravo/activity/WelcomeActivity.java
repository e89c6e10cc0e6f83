/*
 * Entry screen shown when no user is in session. It either reports startup integration errors or
 * decides how to sign the user in. If the launch intent carries STARTUP_ERRORS, onCreate shows a
 * dialog that exits Lanravo; otherwise it sets up the match manager, the event bus and the
 * preferences. The first onResume after a valid start runs checkUserState, which picks a
 * connection-error prompt, the welcome screen, an account picker, or automatic login with the
 * single stored account. Login results lead to the home screen or, through setFragment, to the
 * welcome or sign-in fragments.
 */
package com.lanravo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.R;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;

/**
 * This is the Lanravo activity that is displayed when the launched app has no user in
 * session.
 */
public class WelcomeActivity extends PassthroughActivity implements ForgotLoginDialog.ResetPasswordListener {
    public static final String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";
    public static final String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static final String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
    public MatchManager mManager;
    private LanravoPreferences globalPref;
    private LanravoUserPreferences mPref;
    private boolean hasPromptedSSO = false;
    private boolean isManifestValid = false;
    private volatile boolean isOnDestroyCalled = false;
    public User mUser;
    LoginUtil util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        util = LoginUtil.getInstance(this);
        ArrayList<String> errors = getIntent().getStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS);

        if (errors != null && errors.size() > 0) {
            // The list's toString gives "[x, y]"; removing the brackets and turning commas into
            // newlines yields "x\n y", one error per line.
            new AlertDialog.Builder(this).setTitle(R.string.skz_integration_menu_alert).setMessage(getString(R.string.skz_integration_menu_failure_dialog) + "\n" + errors.toString().replace("[", "").replace("]", "").replace(",", "\n"))
                    .setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GameUtils.exitLanravo(WelcomeActivity.this);
                        }
                    }).show();
        } else {
            // Only this branch sets the flag, so onResume skips checkUserState after startup
            // errors, when mPref and globalPref stay null.
            isManifestValid = true;
            mManager = new MatchManager(this);

            // Undone in onStop, where the bus is also paused again.
            SingletonBus.INSTANCE.register(this);

            SingletonBus.INSTANCE.setPaused(false);

            mPref = LanravoUserPreferences.instance(this);
            globalPref = LanravoPreferences.instance(this);

            mUser = mPref.getUser();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // hasPromptedSSO makes the check run once per activity instance, not on every resume.
        if(!hasPromptedSSO && isManifestValid) {
            hasPromptedSSO = true;
            checkUserState();
        }
        AppUtils.warnIfSandbox(this);
    }


    public void checkUserState() {
        // Not logged in but with a stored grant: a connection-error prompt whose OK calls
        // checkUserState again, so the prompt repeats for as long as this condition holds.
        if(!mPref.isLoggedIn() && globalPref.getGrant() != null) {
            GeneralAlertDialog.NoticeDialogListener listener =  new GeneralAlertDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    checkUserState();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {

                }
            };

            GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
            GeneralAlertDialog.setListener(listener);
            GeneralAlertDialog.setShowCancelButton(false);
            GeneralAlertDialog.setShowOkButton(true);
            alertDialog.show(getSupportFragmentManager());
        } else {

            // Together with the login state, this launch flag decides between automatic login and
            // the welcome fragment.
            boolean isBackFromFTUE = getIntent().getBooleanExtra(IS_BACK_FROM_FTUE, false);
            AccountAuthController accountController = AccountAuthController.getInstance(this);
            // No stored accounts gives the plain welcome screen. Accounts, no login and not back
            // from FTUE leads to the picker when there are several, or else to login with the only
            // one. Every other case shows the welcome fragment created with true.
            if (accountController.getAccountCount() == 0) {
                setFragment(new WelcomeFragment());
            } else if (!isBackFromFTUE && !mPref.isLoggedIn()) {
                if (accountController.getAccountCount() > 1) {
                    LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler() {
                        @Override
                        public void completion(LanravoAccount account) {
                            handleSelectedAccount(account);
                        }
                    });
                } else {
                    // The count here is exactly one, since it is neither 0 nor above 1; its stored
                    // credential is used, and a failed login falls back to the welcome fragment
                    // created with false.
                    LanravoAccount account = accountController.getLanravoAccounts().get(0);
                    util.login(account.getName(), accountController.getUserCredential(account.getName()), new Runnable() {
                        @Override
                        public void run() {
                            LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                            setFragment(WelcomeFragment.newInstance(false));
                        }
                    }, true);
                }
            } else {
                setFragment(WelcomeFragment.newInstance(true));
            }
        }
    }

    private void handleSelectedAccount(LanravoAccount account) {
        // A null account from the picker leads back to the welcome fragment.
        if(account != null) {
            String username = account.getName();
            String password = AccountAuthController.getInstance(this).getUserCredential(username);
            util.login(username, password, new Runnable() {
                @Override
                public void run() {
                    // The progress modal shown here is dismissed in onDestroy.
                    ProgressModalDialog.show(getSupportFragmentManager());
                    LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // A failed login offers two ways on: reset the password, or go back to the
                    // sign-in form.
                    new AlertDialog.Builder(WelcomeActivity.this)
                            .setTitle(R.string.skz_sign_in_error_title)
                            .setMessage(R.string.skz_sign_in_error_prompt)
                            .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    launchForgotPassword();
                                }
                            })
                            .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setFragment(new SignInFragment());
                                }
                            }).create().show();
                }
            }, true);
        } else {
            setFragment(WelcomeFragment.newInstance(false));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // onCreate registers only when there were no startup errors, so this call can run
            // without a prior register; any exception is caught and printed.
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the match manager and ad resources when this activity is destroyed.
     */
    @Override
    public void onDestroy(){
        // Set before the rest of teardown; volatile, so other threads that read isOnDestroyCalled
        // see the change.
        isOnDestroyCalled = true;
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        mManager = null;
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    public boolean isOnDestroyCalled() {
        return isOnDestroyCalled;
    }

    public MatchManager getManager() {
        return mManager;
    }

    private void setFragment(Fragment fragment) {
        // No fragment change once destroyed; commitAllowingStateLoss lets the change go through
        // even after the activity state has been saved.
        if (isDestroyed()) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment, "SKZ_WELCOME_FRAGMENT")
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // While an FTUE fragment is shown with its own back button hidden, Back is ignored.
        Fragment item = getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
        if (item != null) {
            View view = item.getView();
            if (view != null) {
                View ftue_back_btn = view.findViewById(R.id.skz_ftue_back_btn);
                if(ftue_back_btn.getVisibility() == View.GONE)
                    return;
            }
        }
        // Otherwise Back leaves Lanravo after a short delay, instead of popping fragments.
        GameUtils.exitLanravoWithDelay(this, 300);
    }

    @Override
    public void resetPasswordRequestSent() {
        // Confirms the reset request once ForgotLoginDialog reports that it was sent.
        GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false).show(getSupportFragmentManager());
    }

    private void launchForgotPassword() {
        ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();
        // Cancelling the forgot-password dialog returns to the sign-in form.
        forgotLoginDialog.setOnCancelRunnable(new Runnable() {
            @Override
            public void run() {
                setFragment(new SignInFragment());
            }
        });
        forgotLoginDialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }

}
