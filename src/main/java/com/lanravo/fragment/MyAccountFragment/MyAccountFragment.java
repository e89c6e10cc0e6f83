/*
 * Builds the account menu screen as a list of (string resource, icon) pairs and dispatches each
 * row tap by its string resource id. The rows shown depend on three flags: whether the stored user
 * has an email, whether withdrawals are allowed, and whether the username may still change. A tap
 * opens a dialog, navigates to another screen, runs log-out or account switching, or opens and
 * closes an inline notifications drop-down inside the notifications row. The drop-down stores
 * match and chat notification choices in a Cognito Sync dataset: each choice is put into the
 * dataset and then synchronized, and the radio buttons are rechecked only from the values the sync
 * returns. A username change sends a REST patch, and its success updates stored user data, the
 * auth controller and the menu.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ProfileInfoFragment;
import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialogs started from here set this fragment as their target, so they can call back
 * onAccountSaved and onEmailVerified.
 */
public class MyAccountFragment extends ThemeableFragment implements CaptureEmailFragment.CaptureEmailListener,
VerifyEmailDialog.VerifyEmailListener {

    /**
     * Compared with the value of the player chat setting; only this exact string turns the chat
     * section of the drop-down on.
     */
    public final static String TRUE = "TRUE";
    /**
     * Event names sent to CognitoTrackManager when the chat choice is written as NONE or as
     * INDIVIDUAL.
     */
    public final static String PLAYER_CHAT_NOTIFICATIONS_OFF = "PLAYER_CHAT_NOTIFICATIONS_OFF";
    public final static String PLAYER_CHAT_NOTIFICATIONS_ON = "PLAYER_CHAT_NOTIFICATIONS_ON";
    /**
     * Settings key read in toggleNotificationsDropDown to decide whether the chat rows stay
     * visible.
     */
    public static final String PLAYER_CHAT_ENABLED = "playerChat.enabled";

    /**
     * True when the stored user's email is null or empty; it selects the three-row menu instead of
     * the full one.
     */
    private boolean notSaved;
    private boolean canWithdraw;
    private boolean canUpdateUsername;
    /**
     * Tap guard: set when a row is handled and cleared by a background thread about 500 ms later.
     */
    private boolean mIsLoading;

    private AccountAuthController authController;
    private View rootView;
    /**
     * Kept in a field so the username callbacks can stop its progress and dismiss it after the
     * request returns.
     */
    private UpdateUsernameDialog mUpdateUsernameDialog;
    private AccountMenuRecyclerAdapter recyclerAdapter;
    private LanravoUserPreferences userPreferences;

    /**
     * Bound again each time the drop-down is inflated, so they always point at the buttons of the
     * drop-down opened most recently.
     */
    private RadioButton mMatchAutoButton, mMatchNotifyButton, mMatchNeverButton;
    private RadioButton mChatNotifyButton, mChatNeverButton;

    /**
     * Opened in assignDropdownFields each time the drop-down opens; every put and synchronize goes
     * through this reference.
     */
    private Dataset mDataset;

    /**
     * Given to UpdateUsernameDialog. It sends a patch that sets only the username for the stored
     * user id.
     */
    private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
        @Override
        public void updateUsername(String newUsername) {
            final FragmentActivity activity = getActivity();

            // The old name is read before the request, so that after success the auth controller
            // can rename its stored account from old to new.
            final String oldUsername = LanravoUserPreferences.instance(activity).getUser().getUsername();
            final UserApi.UserPatch userPatch = new UserApi.UserPatch();
            userPatch.username = newUsername;

            String userId = LanravoUserPreferences.instance(activity).getUser().getId();

            ApiClient.getInstance(activity).user().updateUser(userId, userPatch, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // Chat is disconnected, and the React side is told to refresh the user
                    // summary; the event is emitted only when a React context currently exists.
                    LanravoModule.disconnectChat();
                    ReactInstanceManager reactInstanceManager = HomeActivity.getHomeActivity().getReactInstanceManager();
                    ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
                    if (reactContext != null) {
                        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("UpdateUserSummary", null);
                    }
                    // The returned user is saved before the menu is rebuilt. Setting
                    // canUpdateUsername to false makes updateAdapterList drop the username row.
                    LanravoUserPreferences.instance(activity).updateUser(user);
                    mUpdateUsernameDialog.killProgress();
                    mUpdateUsernameDialog.dismiss();
                    authController.updateUserName(oldUsername, newUsername);
                    GeneralAlertDialog m = GeneralAlertDialog.newInstance(R.string.skz_username_update_successful, false, true);
                    m.show(activity.getSupportFragmentManager());
                    canUpdateUsername = false;
                    updateAdapterList();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Every failure, whatever its cause, shows the "username already exists"
                    // message. The update dialog stays open, so the user can try another name.
                    mUpdateUsernameDialog.killProgress();
                    GeneralAlertDialog m = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
                    m.setShowCancelButton(false);
                    m.setShowOkButton(true);
                    m.show(activity.getSupportFragmentManager());
                }
            });
        }
    };

    /**
     * Shared by every drop-down cell and its radio button.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioButton mRadioButton;

            // A tap on a cell resolves to the cell's first child, which is taken to be its
            // RadioButton.
            if (view instanceof LinearLayout) {
                mRadioButton = (RadioButton) ((LinearLayout) view).getChildAt(0);
            } else {
                mRadioButton = (RadioButton) view;
            }

            // The button is unchecked at once, so it shows as selected only after the sync
            // succeeds and setRadioButtonsFromCognito checks it from the dataset value.
            mRadioButton.setChecked(false);
            updateCognitoPreferences(mRadioButton);
        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_account);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used later to rename accounts after a username change, to count stored accounts and to
        // fetch stored credentials for switching.
        authController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        setFragmentOverlayBackground();

        // Must run before setupAccountMenuRecycler, because getMenuItemsList reads the three flags
        // that assignFields sets.
        assignFields();
        setupAccountMenuRecycler();

        return rootView;
    }

    private void setFragmentOverlayBackground() {
        setupBackground(rootView, R.id.skz_fragment_account_background);
    }

    private void assignFields() {
        userPreferences = LanravoUserPreferences.instance(getActivity());
        // TextUtils.isEmpty counts both null and "" as no email, so the user is treated as not yet
        // saved in either case.
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
        // The withdraw item is listed only when the game is not virtual-currency-only.
        canWithdraw = !LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
        // Read once here; after that it changes only when a username update succeeds.
        canUpdateUsername = userPreferences.getUser().getCanUpdateUsername();
    }

    private void setupAccountMenuRecycler() {
        RecyclerView accountList = byId(rootView, R.id.account_menu_recycler);
        // The list background is the theme's primary view color with the tertiary opacity applied.
        accountList.setBackgroundColor(
                LanravoStyleManager.applyOpacityToHexColor(
                        ThemeStyleManager.getViewPrimaryColor(getContext()),
                        ThemeStyleManager.getOpacityTertiary(getContext()))
        );
        accountList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The click listener maps a tapped position through this list to the row's string resource
        // id.
        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();

        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);
        accountList.setAdapter(recyclerAdapter);
        accountList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new
                RecyclerItemClickListener.BaseItemClickListener() {
            @Override
            public void onItemClick(View child, int position) {
                // The string resource id itself identifies the row, so onAccountItemSelected
                // compares it against R.string values.
                onAccountItemSelected(menuItemsList.get(position).first);
                // After a click the normal gradient is restored. A touch-down sets the darkened
                // gradient, and sliding out of the row restores the normal one.
                setButtonGradient(child, ThemeStyleManager.getBtnGradientTwo(getContext()));
            }

            @Override
            public void onTouchDown(View child, int position) {
                setButtonGradient(child, ThemeStyleManager.getDarkenedBtnGradientTwo(getContext()));
            }

            @Override
            public void isSwipeOutside(View child, int position) {
                setButtonGradient(child, ThemeStyleManager.getBtnGradientTwo(getContext()));
            }
        }));
    }

    /**
     * Only the email flag is read again from the stored user. canWithdraw and canUpdateUsername
     * keep their current field values.
     */
    private void updateAdapterList() {
        notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();
        recyclerAdapter.swapCampaignsData(menuItemsList);
    }

    /**
     * Example: a user with an email, withdrawals allowed and no username change left gets info,
     * balance, withdraw, password, switch, notifications and logout, 7 rows. A user without an
     * email gets save, switch and notifications, 3 rows.
     */
    private List<Pair<Integer, Integer>> getMenuItemsList() {
        List<Pair<Integer, Integer>> list = new ArrayList<>();

        if (notSaved) {
            list.add(new Pair<>(R.string.skz_my_account_save, R.drawable.ic_account_change_password_2x));
            list.add(new Pair<>(R.string.skz_my_account_switch, R.drawable.ic_account_switch_accounts_2x));
            list.add(new Pair<>(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
        } else {
            list.add(new Pair<>(R.string.skz_my_account_info, R.drawable.ic_account_profile_2x));
            list.add(new Pair<>(R.string.skz_my_account_balance, R.drawable.ic_account_balance_2x));
            if (canWithdraw) {
                list.add(new Pair<>(R.string.skz_my_account_withdraw, R.drawable.ic_account_withdraw_2x));
            }
            if (canUpdateUsername) {
                list.add(new Pair<>(R.string.skz_my_account_username, R.drawable.ic_account_change_username_2x));
            }
            list.add(new Pair<>(R.string.skz_my_account_password, R.drawable.ic_account_change_password_2x));
            list.add(new Pair<>(R.string.skz_my_account_switch, R.drawable.ic_account_switch_accounts_2x));
            list.add(new Pair<>(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
            list.add(new Pair<>(R.string.skz_my_account_logout, R.drawable.ic_account_logout_2x));
        }
        return list;
    }

    private void setButtonGradient(View buttonView, GradientDrawable buttonGradient) {
        // A null gradient from the theme leaves the row background as it is.
        if (buttonGradient == null) {
            return;
        }
        // The gradient goes on the row's inner container, not on the row view itself.
        LinearLayout accountBackgroundContainer = byId(buttonView, R.id.account_item_background_container);
        accountBackgroundContainer.setBackground(buttonGradient);
    }

    private void onAccountItemSelected(int menuItemIndex) {
        // A second tap within about 500 ms of a handled tap is ignored. The timer runs on its own
        // thread, so the chosen action below runs at once.
        if (mIsLoading) return;
        mIsLoading = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    mIsLoading = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        if (menuItemIndex == R.string.skz_my_account_save) {
            CaptureEmailFragment captureEmailFragment = CaptureEmailFragment.newInstance(
                    CaptureEmailFragment.UserType.ACCOUNT);
            // As the target, this fragment receives onAccountSaved once the email has been
            // captured.
            captureEmailFragment.setTargetFragment(this, 0);
            showDialog(captureEmailFragment);
        } else if (menuItemIndex == R.string.skz_my_account_info) {
            navigateTo(new ProfileInfoFragment());
        } else if (menuItemIndex == R.string.skz_my_account_username) {
            mUpdateUsernameDialog = new UpdateUsernameDialog();
            mUpdateUsernameDialog.setUpdateListener(updateListener);
            showDialog(mUpdateUsernameDialog);
        } else if (menuItemIndex == R.string.skz_my_account_password) {
            showDialog(new UpdatePasswordDialog());
        } else if (menuItemIndex == R.string.skz_my_account_withdraw) {
            withdrawalFunds();
        } else if (menuItemIndex == R.string.skz_my_account_balance) {
            navigateTo(new UserTransactionsFragment());
        } else if (menuItemIndex == R.string.skz_my_account_logout) {
            showLogOutDialog();
        } else if (menuItemIndex == R.string.skz_my_account_switch) {
            // With at least one stored account, the picker is shown and its choice goes to
            // handleSelectedAccount; with none, the SwitchAccounts dialog opens directly.
            if (authController.getAccountCount() > 0) {
                LanravoAccountPicker.displayAccountPicker(getContext(),
                        new LanravoAccountPicker.AccountPickerHandler() {
                            @Override
                            public void completion(LanravoAccount lanravoAccount) {
                                handleSelectedAccount(lanravoAccount);
                            }
                        });
            } else {
                 showDialog(new SwitchAccounts());
            }
        } else if (menuItemIndex == R.string.skz_my_account_notifications) {
            toggleNotificationsDropDown();
        } else if (menuItemIndex == R.string.skz_my_account_settings) {
            showDialog(new AccountSettingsDialog());
        }
    }

    /**
     * The user is read again from preferences on each call, so a check made after verification
     * sees the latest stored state.
     */
    private void withdrawalFunds(){
        User u  = LanravoUserPreferences.instance(getActivity()).getUser();
        ContraUtils.log(this.getClass().getSimpleName(), "d",
                String.format("User: %s", u));

        // A verified email goes straight to cash-out. Otherwise the verify dialog opens with this
        // fragment as target, and onEmailVerified calls this method again.
        if (u.isEmailVerified()) {
            navigateTo(new WithdrawalCashOutFragment());
        } else {
            VerifyEmailDialog d = new VerifyEmailDialog();
            d.setTargetFragment(this, 0);
            showDialog(d);
        }
    }

    @Override
    public void onEmailVerified() {
        withdrawalFunds();
    }

    @Override
    public void onAccountSaved() {
        // Leaves this screen once the email has been saved.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void showLogOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.skz_logout_dialog_message)
                .setTitle(R.string.skz_logout_dialog_title)
                .setPositiveButton(R.string.skz_logout_dialog_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton(R.string.skz_logout_dialog_cancel, null);
        AlertDialog dialog = builder.create();
        // Tapping outside does not close the dialog; only the buttons do. The cancel button has no
        // listener and just dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void logOut() {
        // The React side is told to cancel matchmaking and log out, and chat is disconnected. The
        // local clean-up waits 1000 ms on a Handler bound to the calling thread's looper.
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();
        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        LanravoModule.sendUserLogOutEvent();
        LanravoModule.disconnectChat();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Clean-up order: database, then Firebase instance id, then general preferences,
                // then tutorial flags, then exit.
                LanravoDBHelper.getInstance(getActivity()).clearDB();

                LanravoUserPreferences ucp = LanravoUserPreferences.instance(getActivity());
                LanravoPreferences lanravoPrefs = LanravoPreferences.instance(getActivity());
                // A failure to delete the Firebase instance id is only logged, so log-out carries
                // on.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    ContraUtils.log(this.getClass().getSimpleName(), "d", "Cannot delete instance ID");
                }
                lanravoPrefs.clearPrefs();
                // The three tutorial flags are set to true on the user preferences after the
                // general preferences have been cleared.
                ucp.setSeenStoreTutorial(true);
                ucp.setSeenMainTutorial(true);
                ucp.setSeenCashTutorial(true);
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                GameUtils.exitLanravo(getActivity());
            }
        }, 1000);
    }

    private void handleSelectedAccount(LanravoAccount account) {
        // A null choice from the picker falls back to the SwitchAccounts dialog.
        if (account != null) {
            final String username = account.getName();
            final FragmentActivity activity = getActivity();
            final LoginUtil util = LoginUtil.getInstance(activity);
            ProgressModalDialog.show(getFragmentManager());
            // Logs in with the credential stored for the chosen name. The first runnable handles
            // success and the second handles failure.
            util.login(username, authController.getUserCredential(username), new Runnable() {
                @Override
                public void run() {
                    // The current session's chat, matchmaking and log-out signals go out first.
                    // After 300 ms the progress is dismissed and home is relaunched for the new
                    // account.
                    LanravoModule.disconnectChat();
                    LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                    LanravoModule.sendUserLogOutEvent();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressModalDialog.dismiss(getFragmentManager());
                            util.launchHomeAfterSignInNoFtue(activity, false, true, true);
                        }
                    }, 300);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // On failed login the progress closes and the SwitchAccounts dialog opens
                    // instead.
                    ProgressModalDialog.dismiss(getFragmentManager());
                    showDialog(new SwitchAccounts());
                }
            }, true);
        } else {
            showDialog(new SwitchAccounts());
        }
    }

    private void toggleNotificationsDropDown() {

        // The notifications row is found through the adapter by its string resource id.
        LinearLayout notificationsCell = (LinearLayout) recyclerAdapter.getHolderForItem(R.string.skz_my_account_notifications).itemView;
        int childCount = notificationsCell.getChildCount();

        // Open drop down only when closed
        boolean shouldOpenDropDown = (childCount == 1);

        if (shouldOpenDropDown) {
            LinearLayout notificationsDropDown = (LinearLayout) ((LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notifications_dropdown_menu, notificationsCell, false);

            notificationsCell.addView(notificationsDropDown, notificationsCell.getChildCount());

            boolean isPlayerChatEnabled = false;
            Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
            // Unless the chat setting is present and equals "TRUE", the chat header and chat cell
            // are hidden.
            if (settings.containsKey(PLAYER_CHAT_ENABLED) && settings.get(PLAYER_CHAT_ENABLED).equals(TRUE)) {
                isPlayerChatEnabled = true;
            }

            if (!isPlayerChatEnabled) {
                FontTextView chatHeader = (FontTextView) notificationsDropDown.findViewById(R.id.notifications_chat_header);

                if (chatHeader != null) {
                    chatHeader.setVisibility(View.GONE);
                }

                LinearLayout chatCell = (LinearLayout) notificationsDropDown.findViewById(R.id.chat_notif_cell);

                if (chatCell != null) {
                    chatCell.setVisibility(View.GONE);
                }
            }


            // The buttons and dataset must be bound first, because syncWithCognito uses mDataset
            // and its success callback checks these buttons.
            assignDropdownFields(notificationsDropDown);
            syncWithCognito();
            setDropdownClickListeners(notificationsDropDown);
            themeDropDownMenu(notificationsDropDown);
        } else {
            notificationsCell.removeViewAt((notificationsCell.getChildCount() - 1));
        }
    }


    private void assignDropdownFields(LinearLayout notificationsDropDownMenu) {
        mMatchAutoButton = (RadioButton) byId(notificationsDropDownMenu,R.id.match_item_auto_radio_button);
        mMatchNotifyButton = (RadioButton) byId(notificationsDropDownMenu,R.id.match_item_notify_radio_button);
        mMatchNeverButton = (RadioButton) byId(notificationsDropDownMenu,R.id.match_item_never_radio_button);
        mChatNotifyButton = (RadioButton) byId(notificationsDropDownMenu,R.id.chat_item_notify_radio_button);
        mChatNeverButton = (RadioButton) byId(notificationsDropDownMenu,R.id.chat_item_never_radio_button);
        mDataset = getCognitoDatasetReference();
    }

    /**
     * Each call builds a new identity provider, credentials provider and sync manager from the
     * stored region and pool id settings, then opens or creates the "user.preferences" dataset.
     */
    private Dataset getCognitoDatasetReference() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getContext());
        Regions region = Regions.fromName(lanravoPreferences.getSetting(GameSetting.COGNITO_REGION));

        LanravoIdentityProvider lanravoIdentityProvider = new LanravoIdentityProvider(getContext(),
                null, lanravoPreferences.getSetting(GameSetting.COGNITO_POOL_ID), region);

        CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider = new CognitoCachingCredentialsProvider(
                getContext(), lanravoIdentityProvider, region);
        CognitoSyncManager syncClient = new CognitoSyncManager(getContext().getApplicationContext(), region,
                cognitoCachingCredentialsProvider);

        return syncClient.openOrCreateDataset("user.preferences");
    }

    private void syncWithCognito() {
        // The progress dialog stays up until a sync callback dismisses it on the UI thread.
        ProgressModalDialog.show(getFragmentManager());
        mDataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                // The sync callbacks move their view work onto the UI thread through
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        String matchPreference = dataset.get("notifications.batch.match.conclude");
                        String chatPreference = dataset.get("notifications.batch.chat.message");

                        // If either key is missing, defaults are written and a second sync begins,
                        // and the buttons are set when that sync succeeds. Example: both keys null
                        // causes AUTOMATIC and INDIVIDUAL to be put, and the second success then
                        // checks the auto and notify buttons.
                        if (updateCognitoToDefaultRadioButtonsIfNotSet(matchPreference, chatPreference)) {
                            return;
                        }

                        setRadioButtonsFromCognito(matchPreference, chatPreference);
                    }
                });
            }

            @Override
            public void onFailure(DataStorageException dse) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // Sync runs only while the drop-down is open, so this toggle removes the
                        // drop-down after a failure.
                        toggleNotificationsDropDown();
                        Toast.makeText(getContext(), "Preference Update Unsuccessful", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
                return false;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String s) {
                return false;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                return false;
            }
        });
    }

    private void setRadioButtonsFromCognito(String matchPreference, String chatPreference) {
        // These defaults are kept only when the matching value is null. An unrecognised value maps
        // to null, and then no button in that group gets checked.
        RadioButton selectedMatchRadioButton = mMatchAutoButton;
        RadioButton selectedChatRadioButton = mChatNotifyButton;

        if (matchPreference != null) {
            selectedMatchRadioButton = getMatchRadioButtonForValue(matchPreference);
        }
        if (chatPreference != null) {
            selectedChatRadioButton = getChatRadioButtonForValue(chatPreference);
        }

        // All five buttons are cleared first, so each group ends with at most one button checked.
        resetRadioButtons();

        if (selectedMatchRadioButton != null) {
            selectedMatchRadioButton.setChecked(true);
        }
        if (selectedChatRadioButton != null) {
            selectedChatRadioButton.setChecked(true);
        }
    }

    /**
     * Maps a stored match value to its button: AUTOMATIC to auto, INDIVIDUAL to notify, NONE to
     * never, and anything else to null.
     */
    private RadioButton getMatchRadioButtonForValue(String value) {
        switch (value) {
            case "AUTOMATIC": return mMatchAutoButton;
            case "INDIVIDUAL": return mMatchNotifyButton;
            case "NONE": return mMatchNeverButton;
        }

        return null;
    }

    /**
     * The chat group has no automatic option. Only INDIVIDUAL and NONE map to buttons, and
     * anything else gives null.
     */
    private RadioButton getChatRadioButtonForValue(String value) {
        switch (value) {
            case "INDIVIDUAL": return mChatNotifyButton;
            case "NONE": return mChatNeverButton;
        }

        return null;
    }

    private void resetRadioButtons() {
        mMatchAutoButton.setChecked(false);
        mMatchNotifyButton.setChecked(false);
        mMatchNeverButton.setChecked(false);
        mChatNotifyButton.setChecked(false);
        mChatNeverButton.setChecked(false);
    }

    /**
     * Returns true when it has written defaults and started a new sync. Only the missing values
     * are written: with a null match value and a chat value present, just AUTOMATIC is put for
     * match.
     */
    private boolean updateCognitoToDefaultRadioButtonsIfNotSet(String matchPreference, String chatPreference) {
        if (matchPreference == null && chatPreference == null) {
            updateCognitoPreferences();
            return true;
        } else if (matchPreference == null) {
            updateCognitoPreferences(mMatchAutoButton);
            return true;
        } else if (chatPreference == null) {
            updateCognitoPreferences(mChatNotifyButton);
            return true;
        } else {
            return false;
        }
    }

    private void setDropdownClickListeners(LinearLayout notificationDropDownMenu) {
        setLayoutAndButtonClickListener((LinearLayout) byId(notificationDropDownMenu, R.id.match_item_auto_cell));
        setLayoutAndButtonClickListener((LinearLayout) byId(notificationDropDownMenu, R.id.match_item_notify_cell));
        setLayoutAndButtonClickListener((LinearLayout) byId(notificationDropDownMenu, R.id.match_item_never_cell));
        setLayoutAndButtonClickListener((LinearLayout) byId(notificationDropDownMenu, R.id.chat_item_notify_cell));
        setLayoutAndButtonClickListener((LinearLayout) byId(notificationDropDownMenu, R.id.chat_item_never_cell));
    }

    /**
     * The cell and its first child, taken to be its radio button, get the same listener, so a tap
     * on either one writes the same choice.
     */
    private void setLayoutAndButtonClickListener(LinearLayout cell) {
        cell.setOnClickListener(mClickListener);

        RadioButton cellButton = (RadioButton) cell.getChildAt(0);
        cellButton.setOnClickListener(mClickListener);
    }

    /**
     * Writes the choice for one button, then synchronizes to push it and refresh the checked
     * state.
     */
    private void updateCognitoPreferences(RadioButton radioButton) {
        putPreferenceInDataset(radioButton);
        syncWithCognito();
    }

    /**
     * Writes both defaults, match AUTOMATIC and chat INDIVIDUAL, before a single sync.
     */
    private void updateCognitoPreferences() {
        putPreferenceInDataset(mMatchAutoButton);
        putPreferenceInDataset(mChatNotifyButton);
        syncWithCognito();
    }

    private void putPreferenceInDataset(RadioButton buttonToChange) {
        int id = buttonToChange.getId();
        // The value comes from the button id. Example: the chat never button gives "NONE", sends
        // PLAYER_CHAT_NOTIFICATIONS_OFF and puts "NONE" under the chat key.
        String buttonCognitoValue = getCognitoValueForButton(id);
        // An id outside both groups writes nothing to the dataset.
        if (isMatchButtonClick(id)) {
            mDataset.put("notifications.batch.match.conclude", buttonCognitoValue);
        } else if (isChatButtonClick(id)) {
            if ("NONE".equals(buttonCognitoValue)) {
                CognitoTrackManager.instance(getContext()).trackEvent(PLAYER_CHAT_NOTIFICATIONS_OFF);
            } else if ("INDIVIDUAL".equals(buttonCognitoValue)) {
                CognitoTrackManager.instance(getContext()).trackEvent(PLAYER_CHAT_NOTIFICATIONS_ON);
            }
            
            mDataset.put("notifications.batch.chat.message", buttonCognitoValue);
        }
    }

    private boolean isMatchButtonClick(int id) {
        return id == R.id.match_item_auto_radio_button || id == R.id.match_item_notify_radio_button || id == R.id.match_item_never_radio_button;
    }

    private boolean isChatButtonClick(int id) {
        return id == R.id.chat_item_notify_radio_button || id == R.id.chat_item_never_radio_button;
    }

    /**
     * The same strings are read back by the two value-to-button maps, so both sides must use the
     * same spelling.
     */
    private String getCognitoValueForButton(int id) {
        if (id == R.id.match_item_auto_radio_button) {
            return "AUTOMATIC";
        }
        if (id == R.id.match_item_notify_radio_button) {
            return "INDIVIDUAL";
        }
        if (id == R.id.match_item_never_radio_button) {
            return "NONE";
        }
        if (id == R.id.chat_item_notify_radio_button) {
            return "INDIVIDUAL";
        }
        if (id == R.id.chat_item_never_radio_button) {
            return "NONE";
        }

        return null;
    }

    private void themeDropDownMenu(LinearLayout notificationsDropDown) {
        FontTextView matchNotificationHeader = (FontTextView) notificationsDropDown.findViewById(
                R.id.notifications_match_header);
        FontTextView chatNotificationHeader = (FontTextView) notificationsDropDown.findViewById(
                R.id.notifications_chat_header);

        // Only the two section headers get the translucent primary background; the item texts are
        // just recolored.
        applyViewPrimaryColor(matchNotificationHeader);
        applyViewPrimaryColor(chatNotificationHeader);

        themeDropDownText(matchNotificationHeader);
        themeDropDownText(chatNotificationHeader);

        themeDropDownText((FontTextView) notificationsDropDown.findViewById(R.id.match_item_auto_text));
        themeDropDownText((FontTextView) notificationsDropDown.findViewById(R.id.match_item_notify_text));
        themeDropDownText((FontTextView) notificationsDropDown.findViewById(R.id.match_item_never_text));
        themeDropDownText((FontTextView) notificationsDropDown.findViewById(R.id.chat_item_notify_text));
        themeDropDownText((FontTextView) notificationsDropDown.findViewById(R.id.chat_item_never_text));
    }

    private void applyViewPrimaryColor(View view) {
        view.setBackgroundColor(
                LanravoStyleManager.applyOpacityToHexColor(
                        ThemeStyleManager.getViewPrimaryColor(getContext()),
                        ThemeStyleManager.getOpacityTertiary(getContext()))
        );
    }

    private void themeDropDownText(final FontTextView textView) {
        textView.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));
        // Adds a black text shadow with radius 2, shifted 2 pixels down and none sideways.
        textView.setShadowLayer(2, 0, 2, Color.parseColor("#000000"));

        // Update dropdown item text height for multiple lines
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (textView.getLineCount() > 1) {
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.notifications_item_text_small_device_height);
                    textView.setLayoutParams(params);
                }
            }
        });
    }

    private void updateCognitoPreferences(boolean enabled) {}
}
