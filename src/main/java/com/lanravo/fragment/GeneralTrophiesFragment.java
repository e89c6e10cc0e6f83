/*
 * Shows another user's earned trophies, marks which of them the signed-in user has also claimed,
 * and fills a header with that user's avatar, name and completion progress. On a fresh start,
 * getTrophies loads the other user's trophies under a progress modal and keeps only the claimed
 * ones. It then chains into updateMyTrophies, which loads the signed-in user's trophies, computes
 * the overlapping positions, installs the TrophyAdapter and dismisses the modal. checkUserProfile
 * runs alongside to fill the header, and after recreation the two arrays come back from the saved
 * Bundle without network calls. Each success callback checks isAdded and skips UI updates once the
 * fragment is detached.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneralTrophiesFragment extends RecyclerViewFragment {

    /**
     * Bundle key used both for the fragment argument carrying the other user's id and for that id
     * in the saved state.
     */
    public static final String USER_ID = ".userID";
    private ImageView mAvatar;
    private AutoResizeTextView mUserName;
    private UserApi mUserApi;
    private UserProfile mUserProfile;
    /**
     * Only the other user's claimed trophies, in server order; positions in this array are what
     * mIndexOfOtherTrophies refers to.
     */
    private Trophy[] mOtherUserTrophies;
    /**
     * Positions in mOtherUserTrophies of trophies the signed-in user has also claimed, in the
     * order of the signed-in user's trophy list; null until updateMyTrophies succeeds or state is
     * restored.
     */
    private int[] mIndexOfOtherTrophies;
    private String mOtherUserId;
    /**
     * Signed-in user from preferences, set only when the USER_ID argument exists; its id drives
     * the second trophy request.
     */
    private User user;
    /**
     * Ids parallel to mOtherUserTrophies, so index i here names the trophy at index i there;
     * filled by filterEarnedTrophies and recreated empty in onActivityCreated.
     */
    private ArrayList<String> mOtherUserEarnedTrophyIds;
    /**
     * Saved-state keys read by the restore branch of onActivityCreated.
     */
    private String MY_TROPHIES = "mytrophies";
    private String INDEX_OF_OTHER_TROPHIES = "othertrophies";
    private ProgressBar trophiesProgress;
    private FontTextView progressLbl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument, both mOtherUserId and user stay null and only a log line records
        // it.
        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            mOtherUserId = getArguments().getString(USER_ID);
            user = LanravoUserPreferences.instance(getActivity()).getUser();
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Existing USER_ID must be guaranteed!");
        }
        mUserApi = ApiClient.getInstance(getActivity()).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);

        // fit() makes Picasso size the decoded background to the ImageView's measured bounds
        // instead of decoding it at full size.
        ImageView bg = byId(view, R.id.skz_trophy_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        trophiesProgress = byId(view, R.id.skz_trophy_progressbar);
        progressLbl = byId(view, R.id.skz_trophy_progress_lbl);
        mAvatar = byId(view, R.id.skz_trophies_other_user_avatar);
        mUserName = byId(view, R.id.skz_trophies_other_user_name);
        mUserName.setMinTextSize(80);
        // The recycler is registered with the base class so later setAdapter calls reach it; the
        // LinearLayoutManager lays items out in a vertical list.
        setRecyclerView(byId(view, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.skz_trophies_title);

        // The id list is recreated on each activity creation, so ids from an earlier pass never
        // shift the positions computed by filterIndexOfEarned.
        mOtherUserEarnedTrophyIds = new ArrayList<String>();
        if (savedInstanceState != null) {
            Parcelable[] trophies = savedInstanceState.getParcelableArray(MY_TROPHIES);
            // getParcelableArray returns Parcelable[], which cannot be cast to Trophy[];
            // Arrays.copyOf with Trophy[].class builds a correctly typed array, and a missing key
            // leaves the field null.
            mOtherUserTrophies = trophies == null ? null : Arrays.copyOf(trophies, trophies.length, Trophy[].class);
            mIndexOfOtherTrophies = savedInstanceState.getIntArray(INDEX_OF_OTHER_TROPHIES);
            mOtherUserId = savedInstanceState.getString(USER_ID);
            // Restoring skips both network requests, so the adapter is rebuilt straight from the
            // saved arrays.
            setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
        } else {
            getTrophies();
        }
        // The header is fetched on both paths because mUserProfile is not written to the Bundle.
        checkUserProfile();
    }

    /**
     * The adapter saves both arrays under MY_TROPHIES and INDEX_OF_OTHER_TROPHIES; the other
     * user's id is saved here for the restore to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_ID, mOtherUserId);
    }

    private void getTrophies() {
        // The modal stays up through both chained requests: success here does not dismiss it,
        // updateMyTrophies does.
        ProgressModalDialog.show(getFragmentManager());
        mUserApi.getTrophies(mOtherUserId, new Callback<Trophy[]>() {
            // Activity and FragmentManager are captured when the request starts, so the modal can
            // still be dismissed through them after the fragment detaches.
            final FragmentActivity activity = getActivity();
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] trophies, Response response) {
                if (activity == null || !isAdded()) { // if fragment is not attached to activity, dismiss the dialog and return
                    ProgressModalDialog.dismiss(fragmentManager);
                } else {
                    // Filtering must finish before updateMyTrophies, because it fills the id list
                    // that filterIndexOfEarned searches.
                    mOtherUserTrophies = filterEarnedTrophies(trophies);
                    updateMyTrophies(activity);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity == null || !isAdded()) { // if fragment is not attached to activity, return
                    return;
                }
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();
                        // Retry repeats the whole chain; checkUserProfile only requests again if
                        // no profile has been stored yet.
                        getTrophies();
                        checkUserProfile();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                };
                GeneralAlertDialog errorDialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                errorDialog.setListener(listener);
                errorDialog.show(fragmentManager);
            }
        });
    }

    private void updateMyTrophies(final FragmentActivity activity) {
        // Second request of the chain: the signed-in user's own trophies, used only to find the
        // overlap with the other user's earned list.
        mUserApi.getTrophies(user.getId(), new Callback<Trophy[]>() {
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] trophies, Response response) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity == null || !isAdded()) { // if fragment is not attached to activity, return
                    return;
                } else {
                    filterIndexOfEarned(trophies);
                    // The adapter receives the filtered array together with the overlap positions
                    // computed just above.
                    setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity == null || !isAdded()) { // if fragment is not attached to activity, return
                    return;
                }
                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialog.dismiss();
                        // Retry repeats only this second request, reusing the already filtered
                        // mOtherUserTrophies and id list.
                        updateMyTrophies(activity);
                        checkUserProfile();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                };
                GeneralAlertDialog errorDialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                errorDialog.setListener(listener);
                errorDialog.show(fragmentManager);
            }
        });
    }

    /**
     * Maps each trophy the signed-in user has claimed to its position in mOtherUserEarnedTrophyIds
     * and drops the ones the other user lacks. For example, the other user's earned ids [A, B, C]
     * and own claimed trophies in order C, D, A give [2, 0], since indexOf returns -1 for D.
     */
    private void filterIndexOfEarned(Trophy[] myTrophies) {
        List<Trophy> myTrophiesArray = Arrays.asList(myTrophies);
        List<Integer> indexOfOthers = new ArrayList<Integer>();
        for (Trophy trophy : myTrophiesArray) {
            if (trophy.isClaimed()) {
                int position = mOtherUserEarnedTrophyIds.indexOf(trophy.getId());
                if (position != -1) { //index found
                    indexOfOthers.add(position);
                }
            }
        }
        // The boxed list is copied into an int[] because both the adapter constructor and the
        // saved-state restore use primitive int arrays.
        int[] indexOfOthersArray = new int[indexOfOthers.size()];
        for (int i = 0; i < indexOfOthersArray.length; i++) {
            indexOfOthersArray[i] = indexOfOthers.get(i);
        }
        mIndexOfOtherTrophies = indexOfOthersArray;
    }

    /**
     * Filters out all unearned trophies from the list of trophies
     */
    private Trophy[] filterEarnedTrophies(Trophy[] myTrophies) {
        // Keeps claimed trophies in input order and appends each id in the same step, which keeps
        // the array and the id list index-aligned; an empty input yields an empty array.
        List<Trophy> earned = new ArrayList<Trophy>();
        for (Trophy trophy : myTrophies) {
            if (trophy.isClaimed()) {
                earned.add(trophy);
                mOtherUserEarnedTrophyIds.add(trophy.getId());
            }
        }

        return earned.toArray(new Trophy[earned.size()]);
    }

    private void checkUserProfile() {
        // Once a profile is stored, later calls such as the retry handlers skip the request.
        if (mUserProfile == null) {
            ApiClient.getInstance(getActivity()).user().getUserProfile(mOtherUserId, new Callback<UserProfile>() {
                final FragmentActivity activity = getActivity();

                @Override
                public void success(UserProfile userProfile, Response response) {
                    if (activity == null || !isAdded()) { // if fragment is not attached to activity, return
                        return;
                    }
                    mUserProfile = userProfile;
                    updateHeader();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // A failed profile load only logs; the header stays unfilled and no retry is
                    // offered here.
                    ContraUtils.log(getClass().getSimpleName(), "d", "Error in getting profile for trophy-home of other user.");
                }
            });
        }
    }

    private void updateHeader() {
        int trophiesEarned = mUserProfile.getTrophiesEarned();
        int trophiesTotal = mUserProfile.getTrophiesTotal();
        Picasso.with(getActivity()).load(mUserProfile.getAvatarUrl()).fit().into(mAvatar);
        mUserName.setText(mUserProfile.getUsername());
        // Float division gives the completion fraction and the int cast truncates the percentage:
        // 3 earned of 8 gives 0.375, so progress is 37.
        float f = (float) trophiesEarned / trophiesTotal;
        int progress = (int) (f * 100);
        trophiesProgress.setProgress(progress);
        // The format string receives earned, then total, as its two arguments.
        progressLbl.setText(String.format(getString(R.string.skz_progressbar_format), trophiesEarned, trophiesTotal));

    }
}
