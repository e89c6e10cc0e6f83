/*
 * onCreate settles which user is shown, from the USER_ID argument or the stored user, and takes
 * the user API from ApiClient. onCreateView inflates the shared trophy layout and keeps its header
 * views, and onActivityCreated starts two independent requests. loadTrophies fills the list with
 * awarded trophies on top and may queue the one-time tutorial; loadProfile fills the avatar, name
 * and progress bar. The fragment is set as the adapter's claim target and as the dialogs' target
 * fragment. A claim posts to the server, then refreshes the stored user and repeats both loads.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.SkillzError;

/**
 * The signed-in user's trophy case: every trophy with its progress, awarded ones first with a gift
 * to claim their prize. USER_ID in the arguments names the user; without it the stored user is
 * shown.
 */
public class TrophyHomeFragment extends RecyclerViewFragment implements TrophyClaimListener, TrophyTutorialListener {

    /**
     * The argument key ProfileFragment puts the user id under.
     */
    public static final String USER_ID = ".userID";

    private UserApi mUserApi;
    private String mUserId;
    /**
     * Trophies as listed, awarded ones first; null until the first load succeeds, and replaced on
     * each reload. The tutorial check and its click handler read index 0 of it.
     */
    private Trophy[] mTrophies;

    private ImageView mAvatar;
    private AutoResizeTextView mUserName;
    private ProgressBar mTrophiesProgress;
    private FontTextView mProgressLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            mUserId = getArguments().getString(USER_ID);
        } else {
            mUserId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        }
        mUserApi = ApiClient.getInstance(getActivity()).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The trophy case has the same header and list as another user's trophies.
        View view = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);

        // Picasso's fit sizes the background to the image view's measured bounds rather than
        // loading it at full resolution.
        ImageView bg = byId(view, R.id.skz_trophy_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        mTrophiesProgress = byId(view, R.id.skz_trophy_progressbar);
        mProgressLabel = byId(view, R.id.skz_trophy_progress_lbl);
        mAvatar = byId(view, R.id.skz_trophies_other_user_avatar);
        mUserName = byId(view, R.id.skz_trophies_other_user_name);
        mUserName.setMinTextSize(80);
        setRecyclerView(byId(view, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.skz_trophies_title);
        // The trophy list and the profile header load in parallel, each with its own callback;
        // neither waits for the other.
        loadTrophies();
        loadProfile();
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_trophies_title);
    }

    private void loadTrophies() {
        showProgressModal();
        final FragmentActivity activity = getActivity();
        mUserApi.getTrophies(mUserId, new LanravoCallback<Trophy[]>(activity) {
            @Override
            public void success(Trophy[] trophies) {
                // The progress modal is hidden before the isAdded check so it is dismissed even
                // when the fragment has left; the list is built only while the fragment is
                // attached.
                hideProgressModal();
                if (!isAdded()) return;
                mTrophies = awardedFirst(trophies);
                TrophyAdapter adapter = new TrophyAdapter(activity, mTrophies, null);
                adapter.setClaimTarget(TrophyHomeFragment.this);
                setAdapter(adapter);
                // Runs after setAdapter, since the tutorial check reads mTrophies and listens for
                // the list's layout.
                showTutorialOnceListed();
            }

            @Override
            public void failure(SkillzError lanravoError) {
                hideProgressModal();
            }
        });
    }

    /**
     * Fills the header: avatar, name and how many trophies are earned.
     */
    private void loadProfile() {
        mUserApi.getUserProfile(mUserId, new LanravoCallback<UserProfile>(getActivity(), false) {
            @Override
            public void success(UserProfile profile) {
                if (!isAdded()) return;
                int earned = profile.getTrophiesEarned();
                int total = profile.getTrophiesTotal();
                Picasso.with(getActivity()).load(profile.getAvatarUrl()).fit().into(mAvatar);
                mUserName.setText(profile.getUsername());
                // Percent of trophies earned, by integer division: 3 earned of 8 gives 300 / 8 =
                // 37; a total of 0 gives 0 instead of dividing by zero.
                mTrophiesProgress.setProgress(total > 0 ? 100 * earned / total : 0);
                // The earned and total counts are passed to the string resource's format in that
                // order.
                mProgressLabel.setText(String.format(getString(R.string.skz_progressbar_format), earned, total));
            }

            @Override
            public void failure(SkillzError lanravoError) {
            }
        });
    }

    /**
     * Awarded trophies, whose prize waits to be claimed, come first; the rest keep the server's
     * order.
     */
    private static Trophy[] awardedFirst(Trophy[] trophies) {
        // Two passes keep each group in server order: with B and D awarded among A, B, C and D the
        // result is B, D, A, C; an empty array gives an empty one.
        List<Trophy> sorted = new ArrayList<>();
        for (Trophy trophy : trophies) {
            if (trophy.isAwarded()) sorted.add(trophy);
        }
        for (Trophy trophy : trophies) {
            if (!trophy.isAwarded()) sorted.add(trophy);
        }
        return sorted.toArray(new Trophy[sorted.size()]);
    }

    /**
     * The first time an awarded trophy is listed, the tutorial points at its gift. The tutorial
     * measures the first row, so it is shown only once the list has laid that row out.
     */
    private void showTutorialOnceListed() {
        // Because awardedFirst puts every awarded trophy first, a first entry that is not awarded
        // means none is; an empty list or a tutorial already seen also skips it.
        if (mTrophies.length == 0 || !mTrophies[0].isAwarded()
                || LanravoUserPreferences.instance(getActivity()).hasSeenTrophies()) {
            return;
        }
        // The listener fires on every layout pass until the list has a child, and only then
        // removes itself; the isAdded check comes after removal, so a detached fragment still
        // drops the listener.
        getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getRecyclerView().getChildCount() == 0) return;
                getRecyclerView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!isAdded()) return;
                TrophyTutorialDialog tutorial = TrophyTutorialDialog.newInstance();
                tutorial.setTargetFragment(TrophyHomeFragment.this, 0);
                tutorial.show(getFragmentManager(), "trophy_tutorial_dialog");
            }
        });
    }

    /**
     * The tutorial's highlighted row is the first one.
     */
    @Override
    public void onTrophyTutorialClicked() {
        // Index 0 is awarded here, because the tutorial is queued only when the first listed
        // trophy is awarded.
        TrophyClaimedDialog dialog = TrophyClaimedDialog.newInstance(mTrophies[0]);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "trophy_claimed_dialog");
    }

    /**
     * Claims the trophy's prize, then reloads the trophies and the user, whose balance the prize
     * changed.
     */
    @Override
    public void onTrophyClaimClicked(Trophy trophy) {
        showProgressModal();
        final FragmentActivity activity = getActivity();
        // The claim body comes from Trophy.createClaimTrophy; the claimed trophy in the answer is
        // not used, since both the list and the header are fetched again.
        mUserApi.claimTrophy(mUserId, trophy.getId(), Trophy.createClaimTrophy(), new LanravoCallback<Trophy>(activity) {
            @Override
            public void success(Trophy claimed) {
                hideProgressModal();
                if (!isAdded()) return;
                UserUtils.updateUser(activity);
                loadTrophies();
                loadProfile();
            }

            @Override
            public void failure(SkillzError lanravoError) {
                // On failure nothing reloads, so the list keeps showing the trophy as unclaimed.
                hideProgressModal();
            }
        });
    }
}
