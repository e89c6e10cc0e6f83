/*
 * Shows a gradient welcome screen, then replaces itself with FTUEFragment once startup work is
 * done. When the argument says no user exists yet, it creates the user and logs in. On success it
 * clears the local database and starts the settings and ad-unit requests side by side. Each of
 * their successes counts down proceedCounter, and only the second one triggers loadFTUE. onPause
 * and onResume shift the counter so that a count reaching zero while paused triggers the swap on
 * resume instead. Failures open a connection-error dialog whose positive button retries the step
 * that failed.
 */
package com.lanravo.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

public class WelcomeFragment extends BaseLanravoFragment {

    public static final String IS_USER_CREATED = "IS_USER_CREATED";

    public int mContainerId = -1;

    private FragmentActivity mActivity;
    private LanravoApi mLanravoApi;
    private LanravoPreferences prefGlobal;

    /**
     * Number of startup requests still outstanding (settings and ad units). While paused it is
     * raised to Integer.MAX_VALUE, so decrements from late callbacks cannot reach zero.
     */
    private int proceedCounter = 2;
    /**
     * Counter value saved at the last pause. It starts at Integer.MAX_VALUE, so the first onResume
     * leaves proceedCounter unchanged: MAX - (MAX - 2) = 2.
     */
    private int pausedCounter = Integer.MAX_VALUE;
    private boolean userCreated = false;

    /**
     * Stores the flag in the arguments bundle so onCreate reads it back, also when the system
     * recreates the fragment.
     */
    public static WelcomeFragment newInstance(boolean userCreated) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_USER_CREATED, userCreated);
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = getActivity();
        }
        mLanravoApi = ApiClient.getInstance(mActivity).api();
        prefGlobal = LanravoPreferences.instance(getActivity());

        if(getArguments() != null){
            userCreated = getArguments().getBoolean(IS_USER_CREATED, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.welcome_fragment, container, false);
        // Saved for loadFTUE, which replaces this container's content, so this must run before any
        // swap is attempted.
        mContainerId = container.getId();

        setupBackgroundByGradient(view);
        if (!userCreated){
            ApiClient.getInstance(mActivity).createUserAndLogIn(mCompletionCallback(mActivity), mActivity);
        }else {
            loadFTUE();
        }

        return view;
    }

    /**
     * Builds a top-to-bottom gradient from the colors stored under backgroundViewGradient. Any
     * exception is printed, the view keeps its layout background, and false is returned.
     */
    private boolean setupBackgroundByGradient(View view) {
        try {
            GradientDrawable drawable;
            int[] colors = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            view.setBackgroundDrawable(drawable);
            System.out.println("Succesfully setup layout by gradient");
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subtracts the callbacks that arrived while paused. Example: pausing with 1 left saves
        // pausedCounter 1, and one success during the pause drops proceedCounter to MAX-1. Here 1
        // - (MAX - (MAX-1)) = 0, so the swap runs now.
        proceedCounter = pausedCounter - (Integer.MAX_VALUE - proceedCounter);
        // pausedCounter > 0 prevents a second swap when the count had already reached zero before
        // the pause.
        if (proceedCounter <= 0 && pausedCounter > 0) {
            loadFTUE();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedCounter = proceedCounter;
        proceedCounter = Integer.MAX_VALUE;
    }

    private LanravoCallback mCompletionCallback(final FragmentActivity activity) {
        return new LanravoCallback(activity) {
            @Override
            public void success(Object result) {
                // Skips the follow-up requests when the activity is gone or finishing.
                if (activity != null && !activity.isFinishing()) {
                    LanravoDBHelper.getInstance(activity).clearDBOnExists();
                    mLanravoApi.getSettings(mSettingCallback);
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                }
            }

            @Override
            public void failure(SkillzError error) {
                error.printStackTrace();
                // Only Retrofit errors get a dialog. The empty message makes the retry button fall
                // through to the account-creation branch.
                if (error instanceof RetrofitError) {
                    showErrorDialog("", error);
                }
            }
        };
    }

    private final Callback<SettingCell[]> mSettingCallback = new Callback<SettingCell[]>() {
        @Override
        public void success(SettingCell[] cells, Response response) {
            prefGlobal.updateSettings(cells);
            // Pre-decrement: whichever of the two callbacks finishes second brings the count to 0
            // and starts the swap.
            if (--proceedCounter <= 0) {
                loadFTUE();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The message text is the key showErrorDialog compares with equals to pick which
            // request to retry.
            showErrorDialog("Error getting Game Settings", null);
        }
    };

    private final LanravoCallback<MoPubAdUnits[]> mMopubCallback = new LanravoCallback<MoPubAdUnits[]>(
            mActivity) {
        @Override
        public void success(MoPubAdUnits[] result) {
            prefGlobal.updateMopubAdUnits(result);
            if (--proceedCounter <= 0) {
                loadFTUE();
            }
        }

        @Override
        public void failure(SkillzError error) {
            showErrorDialog("Error getting MoPub settings", null);
        }
    };

    /**
     * Posts to the UI thread, registers for push, then replaces the container content with
     * FTUEFragment, keeping this transaction on the back stack under "welcome".
     */
    private void loadFTUE() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushRegistrationService.register(getActivity());
                getActivity().getSupportFragmentManager().beginTransaction()
                             .replace(mContainerId, new FTUEFragment(),
                                     "SKZ_FTUE_FRAGMENT")
                             .addToBackStack("welcome")
                             .commit();
            }
        });
    }

    private void showErrorDialog(final String errorMessage, final SkillzError error) {

        final GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // Branches on the exact strings passed by the two request callbacks, so those
                // strings must stay identical in both places.
                if (errorMessage.equals("Error getting MoPub settings")) {
                    dialog.dismiss();
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                } else if (errorMessage.equals("Error getting Game Settings")) {
                    dialog.dismiss();
                    mLanravoApi.getSettings(mSettingCallback);
                } else if(error instanceof RetrofitError) {
                    // Only network-level failures retry account creation. Other kinds just close
                    // the dialog.
                    dialog.dismiss();
                    if (((RetrofitError)error).getKind() == RetrofitError.Kind.NETWORK) {
                        if (!userCreated)
                            ApiClient.getInstance(mActivity).createUserAndLogIn(mCompletionCallback(mActivity), mActivity);
                    }
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }

        };
        // The dialog is built only from the connection-error type; errorMessage is not shown and
        // only selects the retry.
        GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR, listener);
        GeneralAlertDialog.setShowCancelButton(false);

        alertDialog.show(mActivity.getSupportFragmentManager());
    }
}
