/*
 * Shows a player profile screen, either the signed-in user's own or another user's picked by an id
 * argument. When the activity is created it checks connectivity. It then requests the profile and,
 * if no user is cached, the signed-in user as well. The flags mRequestingProfile and
 * mRequestingUser let whichever response arrives last hide the progress modal and call
 * initProfile. initProfile fills the header, chooses own-profile editing controls or the
 * other-user avatar viewer and report link, then builds the rank, ticketz, trophies, streak and
 * record sections in that order. Results from avatar picking, email capture and email verification
 * return through listener methods that refresh mUser and update the header or resume the contact
 * flow.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.LeaderboardInfo;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.NetworkUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.ProfileRecordView;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the listener interfaces so that child screens given this fragment as target can
 * report back; its own View.OnClickListener method only dismisses the enlarged avatar dialog.
 */
public class ProfileFragment
        extends BaseHomeFragment
        implements PickAvatarFragment.PickAvatarListener, CaptureEmailFragment.CaptureEmailListener,
                   VerifyEmailDialog.VerifyEmailListener, View.OnClickListener {

    /**
     * Argument key that newInstance uses for the profile user id; the trophy screens opened from
     * this fragment receive the id under the same key.
     */
    private static final   String ARG_USER_ID = ".userID";
    /**
     * Fetched again from ApiClient on every getUserProfileInfo call, and used for both the profile
     * request and the user request.
     */
    private UserApi mUserApi;

    /**
     * Profile we are displaying. It may be our own (e.g. after we call #UserApi.getUserProfile), or someone else's.
     */
    private UserProfile mProfile;

    /**
     * Our user OBJ.
     */
    private User mUser;

    /**
     * UserId as passed in through the arguments
     */
    private String mUserId;

    /**
     * Set while the profile request is pending; together with mRequestingUser it decides which
     * success callback runs initProfile.
     */
    private boolean    mRequestingProfile;
    /**
     * Set only when the user also has to be fetched; if mUser was already loaded in onCreate it
     * stays false, so the profile callback alone triggers initProfile.
     */
    private boolean    mRequestingUser;
    /**
     * Kept so the init methods can look up views after asynchronous responses arrive, long after
     * onCreateView returned.
     */
    private View       mRootView;

    private int[] mTicketzGroup   = new int[] {
            R.id.skz_profile_ticketz_header, R.id.skz_profile_ticketz_body, R.id.skz_profile_ticketz_footer
    };

    /**
     * Header, body and footer ids of the rank card, hidden together by hideRank and by initRank
     * when there is no rank to show.
     */
    private int[] mRankGroup      = new int[] {
            R.id.skz_profile_rank_header, R.id.skz_profile_rank_body, R.id.skz_profile_rank_footer
    };

    /**
     * Header, body and footer ids of the trophies card, hidden together when there is no user or
     * no trophy has been earned.
     */
    private int[] mTrophiesGroup  = new int[] {
            R.id.skz_profile_trophies_header, R.id.skz_profile_trophies_body, R.id.skz_profile_trophies_footer
    };

    private int[] profileRecord = new int[] {
            R.id.skz_profile_record_header, R.id.skz_profile_record_body, R.id.skz_profile_record_footer
    };

    /**
     * Created anew on each tap of another user's avatar and closed by onClick.
     */
    private Dialog mAvatarDialog;

    /**
     * Builds a new callback for the user request; the activity is captured when the request
     * starts, so the preference write and the toast use that activity rather than whatever
     * getActivity returns when the response arrives.
     */
    private Callback<User> mUserCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Cleared before the check below so that a profile response arriving later sees
                // the user request as finished.
                mRequestingUser = false;
                mUser = user;

                // Stores the fetched user so later reads through LanravoUserPreferences, such as
                // the own-profile check in initProfile, see this user.
                LanravoUserPreferences.instance(activity).updateUser(mUser);
                // Only the later of the two responses initializes the screen; if the profile is
                // still pending, its callback does this instead.
                if (!mRequestingProfile) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Hides the modal and reports the failure with a toast; no retry is made.
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch user info!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Builds a new callback for the profile request, capturing the activity at request time for
     * the failure toast.
     */
    private Callback<UserProfile>mProfileCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mRequestingProfile = false;
                mProfile = userProfile;
                // Example: when viewing one's own profile, mUser came from preferences and
                // mRequestingUser is false, so this branch runs as soon as the profile arrives.
                if (!mRequestingUser) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Hides the modal and shows a toast; the screen is left without profile data.
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch profile!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * With a null userId no arguments are set, so onCreate loads the stored user and the screen
     * shows that user's own profile.
     */
    public static ProfileFragment newInstance(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        if (userId != null) {
            fragment.setArguments(new Bundle());
            fragment.getArguments().putString(ARG_USER_ID, userId);
        }
        return fragment;
    }

    public ProfileFragment() {

    }

    //**********************************************************************************************
    // Abstract Implementations
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: newInstance("42") stores "42" and mUser stays null until the user request
        // returns; newInstance(null) leaves no arguments and takes the else branch.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_ID)) {
            mUserId = getArguments().getString(ARG_USER_ID);
        } else {
            // On the own-profile path mUser comes from stored preferences, and its id later
            // becomes the profile id requested.
            mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_profile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view is stored in mRootView, and the background image is loaded with Picasso
        // and scaled to fit its view.
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);
        ImageView bg = (ImageView) byId(mRootView, R.id.skz_profile_bg);
        Picasso.with(getActivity())
                .load(R.drawable.bg_app).fit().into(bg);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load happens only with a connection; otherwise a dialog offers a retry.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            getUserProfileInfo();
        } else {
            displayNoInternetDialog();
        }
    }

    /**
     * The positive button retries the load and the negative button goes back home. Only the cancel
     * button is shown, because setShowOkButton(false) hides the OK button. The listener and button
     * options are set through static GeneralAlertDialog methods before show is called.
     */
    private void displayNoInternetDialog() {
        final Activity activity = getActivity();

        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                getUserProfileInfo();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                ((HomeActivity) activity).navigateHome();
                dialog.dismiss();
            }
        };

        GeneralAlertDialog fragment = GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem),
                getString(R.string.skz_no_internet_connection), null);
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowCancelButton(true);
        GeneralAlertDialog.setShowOkButton(false);
        fragment.show(getFragmentManager(), GeneralAlertDialog.TAG);
    }

    private void getUserProfileInfo() {
        // Checks connectivity again because this method is also reached from the retry button of
        // the no-internet dialog.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            mRequestingProfile = true;

            // Uses the argument id when one was passed; otherwise the id of the user loaded from
            // preferences in onCreate.
            String userId = (mUserId != null)
                    ? mUserId
                    : mUser.getId();

            mUserApi = ApiClient.getInstance(getActivity()).user();
            mUserApi.getUserProfile(userId, mProfileCallback());
            // The user is fetched only when it was not loaded in onCreate, which happens only when
            // an id argument was passed.
            if (mUser == null) {
                mRequestingUser = true;
                mUserApi.getUser(mUserCallback());
            }
            // Shown after both requests have started; it is hidden by the response that finishes
            // last or by any failure.
            showProgressModal();
        } else {
            displayNoInternetDialog();
        }
    }

    @Override
    public void onPickComplete(User user) {
        // Removes the avatar picker from the back stack first. A null user keeps the previous
        // mUser, and the header is then compared against the loaded profile.
        getFragmentManager().popBackStack();
        if(user != null) {
            mUser = user;
        }

        // Example: if the profile shows "amy" and the picker returns "amy2", the username text
        // changes; an equal name leaves it untouched.
        if(mUser.getUsername() != null && mProfile != null &&
                !mUser.getUsername().equals(mProfile.getUsername())) {
            ((TextView) byId(mRootView, R.id.skz_profile_username)).setText(mUser.getUsername());
        }

        // The else branch logs an error both when the avatar URL is missing and when it matches
        // the profile's URL unchanged.
        if(mUser.getAvatarUrl() != null && mProfile != null &&
                !mUser.getAvatarUrl().equals(mProfile.getAvatarUrl())) {
            ImageView avatar = (ImageView) byId(mRootView, R.id.skz_profile_avatar);
            Picasso.with(getActivity()).load(mUser.getAvatarUrl()).fit().into(avatar);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "e", "Can't set User Avatar!!!");
        }
    }

    //**********************************************************************************************
    // Custom Functions
    //**********************************************************************************************

    private void initProfile() {
        // Guard needed because this runs from network callbacks that can arrive after the fragment
        // is detached.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        TextView username = (TextView) byId(mRootView, R.id.skz_profile_username);
        username.setText(mProfile.getUsername());
        ImageView avatar = (ImageView) byId(mRootView, R.id.skz_profile_avatar);
        ImageView editName = (ImageView) byId(mRootView, R.id.skz_profile_username_edit);

        // The avatar is always loaded; the flag is loaded only when a URL exists, and an
        // unknown-flag icon is shown if loading fails.
        Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).fit().into(avatar);

        ImageView flag = (ImageView) byId(mRootView, R.id.skz_profile_flag);
        if (mProfile.getFlagUrl() != null) {
            Picasso.with(getActivity()).load(mProfile.getFlagUrl())
                    .error(R.drawable.ic_flag_unknown).into(flag);
        }
        TextView joined = (TextView) byId(mRootView, R.id.skz_profile_joined);

        if (getActivity() != null && isAdded()) {
            // The join date is formatted with the system's current date format through DateUtils.
            joined.setText(getString(R.string.skz_profile_joined,
                    DateUtils.toCurrentSystemDateFormat(getActivity(), mProfile.getJoinedDate())));
        }
        TextView taunt = (TextView) byId(mRootView, R.id.skz_profile_taunt_text);
        // A null or empty shoutout shows a placeholder string instead.
        if (mProfile.getShoutout() != null && !mProfile.getShoutout().equals("")) {
            taunt.setText(mProfile.getShoutout());
        } else {
            taunt.setText(R.string.skz_no_shout_out_yet);
        }

        if (getActivity() != null && isAdded()) {
            // Treated as another user's profile only when an id argument exists and differs from
            // the stored user's id; passing one's own id still yields the editable own view. Here
            // the editing controls are hidden, and the avatar opens an enlarged view only if the
            // profile has an avatar URL.
            if ((mUserId != null) && !mUserId.equals(LanravoUserPreferences.instance(getActivity()).getUser().getId())) {
                setViz(View.GONE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus,
                        R.id.skz_profile_username_edit);
                if(mProfile.getAvatarUrl() != null){
                    View.OnClickListener wantToSeeAvatarInBig = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new untitled dialog is built on each tap, with its window
                            // background removed so only the loaded image shows.
                            mAvatarDialog = new Dialog(getActivity());
                            mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mAvatarDialog.setContentView(R.layout.skz_profile_big_avatar);
                            ImageView bigAvatar = (ImageView) mAvatarDialog.findViewById(R.id.skz_profile_big_avatar);
                            // getSelf reaches the outer fragment from inside the anonymous
                            // listener, the same as ProfileFragment.this.
                            Picasso.with(getSelf().getActivity()).load(mProfile.getAvatarUrl()).into(bigAvatar);

                            mAvatarDialog.getWindow().setBackgroundDrawable(null);
                            mAvatarDialog.show();
                        }
                    };
                    byIdWithClick(mRootView, R.id.skz_profile_avatar, wantToSeeAvatarInBig);
                }
            } else {
                // Own profile: the add buttons are shown; the username edit icon is made
                // INVISIBLE, keeping its layout space, when the user may not change the username.
                setViz(View.VISIBLE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus);
                if (!mUser.getCanUpdateUsername()) {
                    editName.setVisibility(View.INVISIBLE);
                }
                // The avatar, the username and the edit icon all open the same picker. It is
                // targeted at this fragment so that onPickComplete receives the result.
                View.OnClickListener wantToGetNewAvatar = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation happens only inside a LanravoInternalActivity; in any other
                        // host the tap does nothing.
                        if (getActivity() instanceof LanravoInternalActivity) {

                            PickAvatarFragment fragment =
                                    PickAvatarFragment.newInstance(
                                            R.layout.fragment_edit_profile, R.drawable.bg_app, false);

                            fragment.setTargetFragment(ProfileFragment.this, 0);
                            ((LanravoInternalActivity) getActivity()).navigateTo(fragment);
                        }
                    }
                };
                avatar.setOnClickListener(wantToGetNewAvatar);
                username.setOnClickListener(wantToGetNewAvatar);
                byIdWithClick(mRootView, R.id.skz_profile_username_edit, wantToGetNewAvatar);

                // Tapping the shoutout bar opens the shoutouts list, again only inside a
                // LanravoInternalActivity.
                View.OnClickListener shoutOutClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof LanravoInternalActivity) {
                            ShoutoutsFragment fragment = ShoutoutsFragment.newInstance();
                            ((LanravoInternalActivity) getActivity()).navigateTo(fragment);
                        }
                    }
                };
                byIdWithClick(mRootView, R.id.skz_profile_taunt_bar, shoutOutClick);
            }
        }

        // Can't see ticketz for other users
        RelativeLayout ticketzLayer = (RelativeLayout) byId(mRootView, R.id.ticketz_layer);
        // Own versus other is decided here by a case-insensitive username match, not by id. Other
        // users get the report link in place of the ticketz layer.
        if ( mUser.getUsername().equalsIgnoreCase(mProfile.getUsername()) ) {
            ticketzLayer.setVisibility(View.VISIBLE);
        } else {
            ticketzLayer.setVisibility(View.GONE);
            initReportLink();
        }

        // The sections are built after the header; each reads the mProfile and mUser values set
        // above.
        initRank();
        initTicketz();
        initTrophies();
        initStreak();
        initRecord();
    }

    private void hideRank() {
        setViz(View.GONE, mRankGroup);
    }

    /**
     * Shows the report section with an underlined link; tapping it starts contactLanravo.
     */
    private void initReportLink(){
        ((LinearLayout) byId(mRootView, R.id.report_layer)).setVisibility(View.VISIBLE);
        final TextView reportLink = ((TextView) byId(mRootView, R.id.skz_profile_report_player));
        reportLink.setText(R.string.skz_report_player);
        reportLink.getPaint().setUnderlineText(true);
        byIdWithClick(mRootView, R.id.skz_profile_report_player, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactLanravo();
            }
        });
    }

    /**
     * Steps the user toward contacting support. With no email, the account dialog opens; with an
     * unverified email, the verify dialog opens; otherwise the contact screen opens for this
     * profile. Both dialogs target this fragment, so onAccountSaved and onEmailVerified call this
     * method again to move to the next step.
     */
    private void contactLanravo() {
        if (TextUtils.isEmpty(mUser.getEmail())) {
            AccountRequiredDialog fragment = new AccountRequiredDialog();
            fragment.setTargetFragment(this, 0);
            showDialog(fragment);
        } else if (!mUser.isEmailVerified()) {
            VerifyEmailDialog fragment = new VerifyEmailDialog();
            fragment.setTargetFragment(this, 0);
            showDialog(fragment);
        } else {
            navigateTo(ContactUsFragment.newInstance(mProfile));
        }
    }

    private void initTicketz() {
        // Fills the ticketz card with the current and next multiplier medals and a progress bar
        // toward the goal.
        final View ticketz = byId(mRootView, R.id.skz_profile_ticketz_group);

        // Indexed directly by multiplier value; for example, a multiplier of 3 selects
        // ic_3x_tier_medal.
        int[] multiplierMap = {
                -1,
                R.drawable.ic_1x_tier_medal,
                R.drawable.ic_2x_tier_medal,
                R.drawable.ic_3x_tier_medal,
                R.drawable.ic_4x_tier_medal,
                -1,
                R.drawable.ic_6x_tier_medal
        };

        ImageView ticketzMultiplierLeft  = (ImageView) byId(mRootView, R.id.skz_profile_ticketz_multiplier_left);
        ImageView ticketzMultiplierRight = (ImageView) byId(mRootView, R.id.skz_profile_ticketz_multiplier_right);
        ProgressBar ticketzProgressBar   = (ProgressBar) byId(mRootView, R.id.skz_profile_ticketz_progressbar);

        User.TicketzInfo ticketzInfo     = mUser.getTicketzInfo();

        int left  = multiplierMap[ticketzInfo.getMultiplier()];
        int right = multiplierMap[ticketzInfo.getNextMultiplier()];
        // Float math avoids integer division; example: progress 30 and goal 120 give 0.25, so the
        // bar is set to 25.
        int progress = (int) (100f * (ticketzInfo.getProgress() * 1f / (1f * ticketzInfo.getGoal())));

        ticketzMultiplierLeft.setImageResource(left);
        // The right medal is set only when a next multiplier exists, meaning the value is not 0.
        if(ticketzInfo.getNextMultiplier()!=0){
            ticketzMultiplierRight.setImageResource(right);
        }

        ticketzProgressBar.setProgress(progress);

        // Inside HomeActivity a tap pops this screen and hands control to
        // LanravoModule.pushTicketzOTA.
        ticketz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof HomeActivity) {
                    getFragmentManager().popBackStack();
                    LanravoModule.pushTicketzOTA();
                }

            }
        });

    }

    private void initRank() {
        // With no user the rank card is hidden.
        if (mUser == null) {
            hideRank();
            return;
        }

        LeaderboardInfo leaderboardInfo = null;
        // Leaderboard info comes from the profile if present; otherwise it comes from the user's
        // own info, but only when the usernames match, so another user's rank is never filled from
        // one's own data.
        if (mProfile.getLeaderboardInfo() != null) { // API gave us some in the profile
            leaderboardInfo = mProfile.getLeaderboardInfo();
        } else if (mUser.getUsername().equalsIgnoreCase(mProfile.getUsername())) {
                leaderboardInfo = mUser.getLeaderboardInfo();
        }

        if (leaderboardInfo == null) {
            setViz(View.GONE, mRankGroup);
            return;
        }

        TextView winningsView = (TextView) byId(mRootView, R.id.skz_leader_winner_user_winnings);

        TextView trophiesTitle = (TextView) byId(mRootView, R.id.skz_profile_rank_header_title);

        int winningsString = R.string.skz_leader_winnings_cash_fmt;
        int rank;
        float winnings;
        // A positive cash rank takes priority over a Z rank. When neither is positive, the card is
        // hidden.
        if (leaderboardInfo.getCashRank() > 0) {
            trophiesTitle.setText(getString(R.string.skz_profile_pro_league));
            rank = leaderboardInfo.getCashRank();
            winnings = (float) leaderboardInfo.getCashWinnings();
            // Clears any compound drawables on the winnings text for the cash league.
            winningsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (leaderboardInfo.getZRank() > 0) {
            LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getContext());

            // The league title depends on the virtual-currency-only preference, and the winnings
            // use the Z format string instead of the cash one.
            trophiesTitle.setText(getString(lanravoPreferences.isVirtualCurrencyOnly() ?
                            R.string.skz_leaderboard_vc_only :
                            R.string.skz_profile_practice_league)
            );
            rank = leaderboardInfo.getZRank();
            winnings = leaderboardInfo.getZWinnings();
            winningsString = R.string.skz_leader_winnings_z_fmt;
        } else {
            setViz(View.GONE, mRankGroup);
            return;
        }

        ImageView rankMedal = (ImageView) byId(mRootView, R.id.skz_profile_rank_medal);
        TextView rankText   = (TextView) byId(mRootView, R.id.skz_profile_rank_text);

        // Only positive ranks reach here, so ranks 1 to 4 get medal images, with rank 1 using the
        // default first-place drawable.
        if (rank < 5) {
            int resId = R.drawable.ic_medal_1st_place;
            switch (rank) {
                case 2: resId = R.drawable.ic_medal_2nd_place; break;
                case 3: resId = R.drawable.ic_medal_3rd_place; break;
                case 4: resId = R.drawable.ic_medal_4th_place; break;
            }
            rankMedal.setImageResource(resId);
        } else {
            // For rank 5 and above, the spans start after the rank's digit count. Example: rank 12
            // has 2 digits, so everything from index 2 of the upper-cased place string is raised
            // as a superscript at one-third size.
            int digits = Integer.toString(rank).length();
            String text = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
            SpannableStringBuilder placeSpan = new SpannableStringBuilder(text);
            placeSpan.setSpan(new SuperscriptSpan(), digits, placeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            placeSpan.setSpan(new RelativeSizeSpan(0.33f), digits, placeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rankText.setText(placeSpan);
        }

        // The chosen format string receives the winnings as a float argument.
        winningsView.setText(getString(winningsString, winnings));

        // The header, the body and the leaderboards button all lead to the leagues tab.
        byIdWithClick(mRootView, R.id.skz_profile_rank_header, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
        byIdWithClick(mRootView, R.id.skz_profile_rank_body, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
        byIdWithClick(mRootView, R.id.skz_profile_view_leaderboards_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToLeagues();
            }
        });
    }

    /**
     * Pops this screen and selects the leagues tab; any host other than HomeActivity only logs a
     * message.
     */
    private void jumpToLeagues(){
        if (getActivity() instanceof HomeActivity) {
            super.getFragmentManager().popBackStack();
            ((HomeActivity) getActivity()).navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "getActivity not HomeActivity, cannot navigate to Tab.RANKINGS !!");
        }
    }

    private void initTrophies() {

        // If user is logged out
        if (mUser == null) {
            setViz(View.GONE, mTrophiesGroup);
            return;
        }
        if (getActivity() != null && isAdded()) {

            // With no trophies earned the card is hidden.
            if (mProfile.getTrophiesEarned() <= 0) {
                setViz(View.GONE, mTrophiesGroup);
                return;
            }

            ((TextView) byId(mRootView, R.id.skz_profile_trophies_progress_text))
                    .setText(getString(R.string.skz_profile_trophies_progress_text,
                            mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal()));

            String[] trophyCase = mProfile.getTrophyCase();

            final int[] views = new int[] {
                    R.id.skz_profile_trophy_1,
                    R.id.skz_profile_trophy_2,
                    R.id.skz_profile_trophy_3,
                    R.id.skz_profile_trophy_4
            };

            // Fills up to four slots from the trophy URLs in order. Example: two URLs load slots 1
            // and 2, and slots 3 and 4 become INVISIBLE so the layout keeps its shape.
            for (int i = 0; i < 4; i++) {
                if (trophyCase.length > i) {
                    ImageView trophy = (ImageView) byId(mRootView, views[i]);
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("Loading Trophy: %s", trophyCase[i]));
                    Picasso.with(getActivity()).load(trophyCase[i]).into(trophy);
                } else {
                    setViz(View.INVISIBLE, views[i]);
                }
            }

            // Example: 3 earned of 12 gives 25 percent.
            int progress = (int) (100f * mProfile.getTrophiesEarned() / mProfile.getTrophiesTotal());
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Trophies Progress: %d / %d => %d%%",
                    mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal(), progress));
            ( (ProgressBar) byId(mRootView, R.id.skz_profile_trophies_progress)).setProgress(progress);
            byIdWithClick(mRootView, R.id.skz_profile_view_trophies_btn, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other user's id opens GeneralTrophiesFragment and one's own id opens
                    // TrophyHomeFragment. Both receive the id under ARG_USER_ID, replace the
                    // contents container, and go on the back stack so Back returns here.
                    String userId = (mUserId != null) ? mUserId : mUser.getId();

                    if (mUserId != null && !mUserId.equals(mUser.getId())) {

                        GeneralTrophiesFragment fragment = new GeneralTrophiesFragment();
                        fragment.setArguments(new Bundle());
                        fragment.getArguments().putString(ARG_USER_ID, userId);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contents_container, fragment, "trophies")
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.none,
                                        R.anim.none, R.anim.slide_out_right)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        TrophyHomeFragment fragment = new TrophyHomeFragment();
                        fragment.setArguments(new Bundle());
                        fragment.getArguments().putString(ARG_USER_ID, userId);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contents_container, fragment, "trophies")
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.none,
                                        R.anim.none, R.anim.slide_out_right)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });
        }
    }

    private void initStreak() {
        // Wins and win streak are shown as plain numbers converted to text.
        if (getActivity() != null && isAdded()) {
            TextView wins = (TextView) byId(mRootView, R.id.skz_profile_wins);
            TextView streak = (TextView) byId(mRootView, R.id.skz_profile_win_streak);
            wins.setText(mProfile.getWins() + "");
            streak.setText(mProfile.getWinStreak() + "");
        }
    }

    private boolean checkPvp(){
        // True when the PvP history holds a w, l or d in either case; callers check the history
        // for null first.
        return mProfile.getPvpMatchHistory().toLowerCase().contains("w")||
               mProfile.getPvpMatchHistory().toLowerCase().contains("l")||
               mProfile.getPvpMatchHistory().toLowerCase().contains("d");
    }

    /**
     * The record view starts with the recent history, leading N characters removed. The vs-you
     * toggle button is offered only on another user's profile that has PvP results; otherwise it
     * is hidden.
     */
    private void initRecord() {
        if (getActivity() != null & isAdded()) {
            final FontTextView title = (FontTextView)byId(mRootView, R.id.skz_profile_record_title);
            final ProfileRecordView record = (ProfileRecordView)byId(mRootView, R.id.skz_profile_record_view);
            final FontButton button = (FontButton) byId(mRootView, R.id.skz_profile_view_vs_you_btn);

            record.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));
            // Ensure we never show the actual user's VsPlayer
            if (mUser != null && mProfile != null && !mProfile.getId().equals(mUser.getId())) {
                if (mProfile.getPvpMatchHistory() != null && checkPvp()) {
                    button.setOnClickListener(new View.OnClickListener() {
                        // This state belongs to the listener and starts true to match the initial
                        // recent-history view, so the first tap switches to the history against
                        // the viewing user.
                        private boolean showingVsEveryone = true;
                        @Override
                        public void onClick(View v) {
                            // toggle
                            showingVsEveryone = !showingVsEveryone;

                            if (showingVsEveryone) {
                                title.setText(R.string.skz_profile_vs_everyone);
                                button.setText(R.string.skz_profile_view_vs_you);
                                record.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));
                            } else {
                                title.setText(R.string.skz_profile_view_vs_you);
                                button.setText(R.string.skz_profile_vs_everyone);
                                if (mProfile.getPvpMatchHistory() != null)
                                    record.setRecord(filterMatchHistory(mProfile.getPvpMatchHistory()));
                            }
                        }
                    });
                } else {
                    button.setVisibility(View.GONE);
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets each listed view to the given visibility; an empty list changes nothing.
     */
    private void setViz(int viz, @IdRes int ... ids) {
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                byId(mRootView, id).setVisibility(viz);
            }
        }
    }

    /**
     * Removes leading N or n characters. Example: "NNwLd" becomes "wLd", "NNN" becomes "", and
     * null returns "".
     */
    private String filterMatchHistory(String matchHistory) {
        if (matchHistory == null) return "";

        String pattern1 = "N";
        String pattern2 = "n";
        boolean firstLetterN = true;
        while (matchHistory.length() > 0 && (firstLetterN)) {
            if (( matchHistory.startsWith(pattern1) || matchHistory.startsWith(pattern2) )) {
                matchHistory = matchHistory.substring(1);
            } else {
                firstLetterN = false;
            }
        }
        return matchHistory;
    }

    //**********************************************************************************************
    // Life-cycles
    //**********************************************************************************************

    @Override
    public void onPause() {
        super.onPause();
        // Calls UserUtils.updateUser with the activity whenever the screen pauses.
        UserUtils.updateUser(getActivity());
    }

    @Override
    public void onAccountSaved() {
        //Notification of successfully saving email
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onEmailVerified() {
        //Notification of successful email address verification
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onClick(View v) {
        // Closes the enlarged avatar dialog opened from another user's profile.
        mAvatarDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Inside HomeActivity, the fragment tagged LEAGUES is asked to reload and a
        // HomeScreenDidAppear event is emitted. The modal is hidden in any case, in case requests
        // were still pending.
        if(getActivity() instanceof HomeActivity) {
            Fragment fragLeaderboard = getFragmentManager().findFragmentByTag("LEAGUES");
            if(fragLeaderboard != null) {
                ((LeaderboardFragment) fragLeaderboard).reloadHomeLeaderboard();
            }
            HomeActivity.emitRCTDeviceEvent("HomeScreenDidAppear");
        }

        hideProgressModal();
    }

    /**
     * Lets anonymous listeners reach this fragment instance.
     */
    private ProfileFragment getSelf() {
        return this;
    }
}
