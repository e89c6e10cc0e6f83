/*
 * Shows either a leaderboard home, with one card for each running cash and Z board, or a single
 * board's ranked player list that pages in both directions. onActivityCreated chooses the mode
 * from whether the arguments hold ARG_LEADERBOARD. In home mode, mLeaderboardsCallback sorts the
 * boards and then shows the unlock overlay, a one-time unlocked dialog, or the cards from
 * setupHome; each card fetches its own players through getPlayersWithUserCallback. In list mode,
 * setupHeader builds the header and getPlayersCallback merges each page of 50 into mPlayers.
 * mEndlessScroller starts further pages from the mFirstPlayerId/mLastPlayerId cursors, and
 * loadingDirection stops a second request while one is pending. mTimeLeftUpdater keeps refreshing
 * the countdown in whichever view mTimeLeft was last bound to.
 */
package com.lanravo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.leaderboard.LeaderboardAdapter;
import com.lanravo.leaderboard.LeaderboardAdapterItem;
import com.lanravo.leaderboard.LeaderboardViewHolder;
import com.lanravo.leaderboard.PlaceholderPlayer;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Shows the leaderboard home (cash and Z leagues) or the scrolling list of players for a single leaderboard.
 */
public class LeaderboardFragment extends RecyclerViewFragment {

    /**
     * Values for loadingDirection. LOAD_NONE means no page request is pending, and
     * mEndlessScroller only starts a request in that state. LOAD_UP and LOAD_DOWN mark which end
     * of the list the pending page belongs to, and sortAndRemoveExtraPlayers uses that to choose
     * the end it trims.
     */
    private static final int LOAD_UP = -1;
    private static final int LOAD_NONE = 0;
    private static final int LOAD_DOWN = 1;
    /**
     * Static, so every instance shares it. onCreate sets it false and onDetach sets it true. The
     * leaderboards callback checks it before showing the unlocked dialog or the congrats fragment.
     */
    private static boolean mIsFragmentDetaching;
    /**
     * Set by the constructor, so it holds the most recently constructed instance, which need not
     * be the one on screen.
     */
    private static LeaderboardFragment mCurrentLeaderboardFragment = null;
    /**
     * Bundle keys. onSaveInstanceState writes ARG_LEADERBOARD, ARG_PLAYERS and ARG_LIST_POS to
     * outState; onActivityCreated reads all three from getArguments().
     */
    private static final String ARG_MATCH = ".matchParcel";
    private static final String ARG_TOURNAMENT = ".tournamentParcel";
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";
    private static final String ARG_PLAYERS = ".playerListParcel";
    private static final String ARG_LIST_POS = ".firstVisiblePos";

    private LanravoApi mLanravoApi;
    /**
     * Rows of the single-board list, deduplicated and sorted after every page. PlaceholderPlayer
     * rows can sit in it to pad empty prize places; getPlayersCallback strips them before each
     * merge.
     */
    private ArrayList<Leaderboard.Player> mPlayers = new ArrayList<>();
    private LayoutInflater mInflater;
    private View mRootView;
    private View mLoading;
    private Leaderboard mLeaderboard;
    private boolean mFirstLoad = true;
    private LanravoUserPreferences userPrefs;
    private LanravoPreferences globalPrefs;
    private User mUser;
    private TextView mTimeLeft;
    /**
     * Paging cursors: the ids of the first and last real (non-placeholder) players. The scroller
     * passes mFirstPlayerId when paging up and mLastPlayerId when paging down.
     */
    private String mFirstPlayerId;
    private String mLastPlayerId;
    private int loadingDirection;
    private LinearLayoutManager mLayoutMgr;
    private boolean mHasSeen;
    /**
     * Number of preview rows on a home card. Placeholders fill the card up to this count, and a
     * board whose top-player list has exactly this many entries is used as is.
     */
    private int itemsInView = 3;
    private int heightOfItem = 49;
    /**
     * Tap guards for the two home-card buttons, so a double tap cannot push two detail fragments.
     * onCreate and onResume clear them, so the button works again after returning.
     */
    private boolean leaderboardCashClicked;
    private boolean leaderboardZClicked;
    private List<Tournament> customEvents;
    private FontTextView mTutorial2Header;
    private Runnable mTimeLeftUpdater;
    // The board whose end mTimeLeft counts down to.
    private Leaderboard mTimeLeftBoard;

    /**
     * Starts another page of 50 when the list scrolls within threshold rows of either end.
     */
    private RecyclerView.OnScrollListener mEndlessScroller = new RecyclerView.OnScrollListener() {
        private final int threshold = 10;
        private int total = 0;
        private int more = 0;

        // Decides the direction from the sign of dy: negative dy means an upward scroll, which can
        // start a page above the list. Any other dy can start a page below it.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs only while no request is pending, so at most one page is in flight; both player
            // callbacks set LOAD_NONE again when they finish.
            if (loadingDirection == LOAD_NONE) {
                if (dy < 0) {
                    // Example: if the first fully visible row is position 7, then 7 < 10, so the
                    // page before mFirstPlayerId is requested.
                    more = mLayoutMgr.findFirstCompletelyVisibleItemPosition();
                    if (more < threshold) {
                        loadingDirection = LOAD_UP;
                        mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, mFirstPlayerId, null, getPlayersCallback());
                    }
                } else {
                    // Example: with 100 items and last visible position 93, more = 7, which is
                    // under 10, so the page after mLastPlayerId is requested.
                    total = mLayoutMgr.getItemCount();
                    more = total - mLayoutMgr.findLastVisibleItemPosition();
                    if ((more < threshold) && (mPlayers.size() > 0)) {
                        // When the last row is a PlaceholderPlayer, no page below is requested.
                        if (!(mPlayers.get(mPlayers.size() - 1) instanceof PlaceholderPlayer)) {
                            loadingDirection = LOAD_DOWN;
                            mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, mLastPlayerId, null, null, getPlayersCallback());
                        }
                    }
                }
            }
        }
    };

    public LeaderboardFragment() {
        super();
        // Built in the constructor because it reads instance fields and resources. Each run
        // redraws the countdown text and, depending on how close the end is, posts itself again on
        // mTimeLeft at a fitting interval.
        mTimeLeftUpdater = new Runnable() {
            @Override
            public void run() {
                // Ends the repost chain when no view is bound or the fragment is hidden; onResume
                // and the setup methods start it again.
                if (mTimeLeft == null || !isVisible())
                    return;

                // mTimeLeftBoard must be non-null whenever mTimeLeft is; setupHome and setupHeader
                // always assign the two together.
                long endMillis = mTimeLeftBoard.getEndsAt().getTime();
                long relMillis = endMillis - System.currentTimeMillis();

                String ends = getString(R.string.skz_leaderboard_ends);
                String time = DateUtils.getRelativeTimeSpanString(endMillis).toString();

                // After the end: during the first minute it shows the "ended now" text and reposts
                // every 333 ms. Up to an hour it reposts every 10 s. After that it stops
                // reposting, so the text stays fixed.
                if (relMillis < 0) {
                    ends = getString(R.string.skz_leaderboard_ended);
                    long absMillis = -relMillis;
                    if (absMillis < 60000) {
                        time = getString(R.string.skz_leaderboard_ended_now);
                        mTimeLeft.postDelayed(this, 333);
                    } else if (absMillis < 3600000) {
                        mTimeLeft.postDelayed(this, 10000);
                    }
                } else if (relMillis < 60000) {
                    // Under one minute left: below one second it shows the "ending" text;
                    // otherwise it builds the span at one-second resolution (minResolution 1000
                    // ms). Either way it reposts every 100 ms so the seconds keep moving.
                    if (relMillis < 1000) {
                        time = getString(R.string.skz_leaderboard_ending);
                    } else {
                        long now = System.currentTimeMillis();
                        time = DateUtils.getRelativeTimeSpanString(endMillis, now, 1000).toString();
                    }
                    mTimeLeft.postDelayed(this, 100);
                } else if (relMillis < 3600000) {
                    // Under an hour left: keeps the default relative span and refreshes it every 6
                    // s.
                    mTimeLeft.postDelayed(this, 6000);
                } else if (relMillis < 86400000) {
                    // Under a day left: appends the minutes past the whole hours. Example: 2 h 15
                    // min is 8,100,000 ms, so remainder = 900,000 ms (15 minutes), which is over
                    // 60,000, and the span of 900,000 ms measured from time 0 is appended after
                    // its preposition is chopped.
                    long remainder = relMillis % 3600000;
                    if (remainder > 60000) {
                        time += ", " + chopPreposition(DateUtils.getRelativeTimeSpanString(remainder, 0, 60000).toString());
                    }
                    mTimeLeft.postDelayed(this, 30000);
                } else {
                    // A day or more: remainder holds the hours past whole days. Example: 1 day 5 h
                    // gives relMillis - remainder = 86,400,000, so the one-day text is used, and
                    // the 5 h remainder (over 3,600,000) is appended. Nothing is reposted here, so
                    // the text only changes on the next explicit run.
                    long remainder = relMillis % 86400000;
                    if (relMillis - remainder == 86400000) {
                        time = getString(R.string.skz_leaderboard_ends_1_day);
                    }
                    if (remainder > 3600000) {
                        time += ", " + chopPreposition(DateUtils.getRelativeTimeSpanString(remainder, 0, 3600000).toString());
                    }
                }
                // The combined text may still begin with the preposition, which would double it
                // after the "ends" prefix.
                time = chopPreposition(time);

                mTimeLeft.setText(ends + " " + time);
                long now = System.currentTimeMillis();
                ContraUtils.log(getClass().getSimpleName(), "v", String.format("Now: %s", new Date(now).toGMTString()));
            }

            // Strips the localized preposition and the one character after it, but only when the
            // string starts with it. Any other string passes through unchanged.
            private String chopPreposition(String string) {
                String prep = getString(R.string.skz_leaderboard_ends_preposition);
                return string.startsWith(prep) ? string.substring(prep.length() + 1) : string;
            }
        };
        mCurrentLeaderboardFragment = this;
    }

    /**
     * Every factory goes through newInstance(Bundle). That method always installs a fresh,
     * non-null argument bundle, which onActivityCreated depends on. A bundle without
     * ARG_LEADERBOARD opens home mode.
     */
    public static LeaderboardFragment newInstance() {
        return newInstance(new Bundle());
    }

    /**
     * Neither the match nor the tournament selects the single-board mode; only ARG_LEADERBOARD
     * does that, in onActivityCreated.
     */
    public static LeaderboardFragment newInstance(Match match, Tournament aTournament) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        args.putParcelable(ARG_TOURNAMENT, aTournament);
        return newInstance(args);
    }

    public static LeaderboardFragment newInstance(Leaderboard aLeaderboard) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_LEADERBOARD, aLeaderboard);
        return newInstance(args);
    }

    public static LeaderboardFragment newInstance(Bundle args) {
        LeaderboardFragment fragment = new LeaderboardFragment();

        // Copies into a new bundle rather than adopting the caller's, so later changes the caller
        // makes to its own bundle do not reach the fragment.
        fragment.setArguments(new Bundle());
        if (args != null) fragment.getArguments().putAll(args);

        return fragment;
    }

    /**
     * Does nothing unless the fragment is attached to a HomeActivity. Otherwise it removes this
     * fragment and asks ReactHomeFragment to show the LEAGUES tab, with the board in the args, or
     * with null args when aLeaderboard is null.
     */
    public void reloadLeaderboard(Leaderboard aLeaderboard) {
        if (getActivity() == null || !(getActivity() instanceof HomeActivity))
            return;

        Bundle args = null;
        if (aLeaderboard != null) {
            args = new Bundle();
            args.putParcelable(ARG_LEADERBOARD, aLeaderboard);
        }

        HomeActivity activity = (HomeActivity) getActivity();
        activity.getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

        ReactHomeFragment.showTab(ReactHomeFragment.Tab.LEAGUES, args, false);
    }

    public void reloadHomeLeaderboard() {
        // Clears the old cards before the new fetch, because setupHome adds cards to this
        // container and never removes any. mLanravoApi must already be set by onActivityCreated.
        ViewGroup list = byId(mRootView, R.id.skz_leaderboard_home_container);
        if (list != null)
            list.removeAllViews();

        mLanravoApi.getLeaderboards(mLeaderboardsCallback());
    }

    /**
     * Clears the detaching flag and both tap guards each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFragmentDetaching = false;
        leaderboardZClicked = false;
        leaderboardCashClicked = false;
    }

    /**
     * Inflates the layout, wires the RecyclerView to a linear layout manager and the endless
     * scroller, and resets customEvents to an empty list. mLayoutMgr must exist before any scroll
     * or player callback uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mRootView = mInflater.inflate(R.layout.fragment_leaderboard, container, false);
        mLoading = byId(mRootView, R.id.skz_leaderboard_loading);
        setRecyclerView((RecyclerView) byId(mRootView, R.id.skz_leaderboard_list));
        // False because the item count changes as pages arrive and are trimmed.
        getRecyclerView().setHasFixedSize(false);
        mLayoutMgr = new LinearLayoutManager(getActivity());
        getRecyclerView().setLayoutManager(mLayoutMgr);
        getRecyclerView().setOnScrollListener(mEndlessScroller);

        customEvents = new ArrayList<Tournament>();
        return mRootView;
    }

    /**
     * Needs the activity for the preferences and the API client, so this work sits here rather
     * than in onCreateView. mHasSeen keeps a copy of the seen flag as it was at startup.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userPrefs = LanravoUserPreferences.instance(getActivity());
        globalPrefs = LanravoPreferences.instance(getActivity());
        mUser = userPrefs.getUser();
        mLanravoApi = ApiClient.getInstance(getActivity()).api();
        mHasSeen = userPrefs.hasSeenLeaderboard();

        if (getArguments().containsKey(ARG_LEADERBOARD)) {
            mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
            setupHeader();
            // With a saved player list, the fetch is skipped: the adapter is rebuilt from the
            // saved rows and the list scrolls back to the saved first visible row.
            if (getArguments().containsKey(ARG_PLAYERS)) {
                mPlayers = getArguments().getParcelableArrayList(ARG_PLAYERS);
                if (mPlayers != null) {
                    mLastPlayerId = mPlayers.get(mPlayers.size() - 1).getId();
                }
                int firstVisiblePos = getArguments().getInt(ARG_LIST_POS, 0);
                setAdapter(new LeaderboardAdapter(getActivity(), mLeaderboard, mPlayers));
                getRecyclerView().scrollToPosition(firstVisiblePos);
            } else {
                // Fresh load: requests the first 50 players with no cursor. loadingDirection is
                // still LOAD_NONE, so getPlayersCallback takes the append branch and the
                // first-load centring.
                mPlayers.clear();
                mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, null, null, getPlayersCallback());
            }
        } else {
            mLanravoApi.getLeaderboards(mLeaderboardsCallback());
        }
    }

    /**
     * Captures the activity and fragment manager when the callback is built, so success uses those
     * references rather than looking them up after the response arrives.
     */
    private Callback<Leaderboard[]> mLeaderboardsCallback() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<Leaderboard[]>() {
            @Override
            public void success(Leaderboard[] aLeaderboards, Response response) {
                // Drops the response if the fragment is no longer added, since the views and
                // resources below need it.
                if (!isAdded()) return;

                Leaderboard cash = null;
                Leaderboard z = null;
                Leaderboard zNonCurrent = null;
                // Sorts the boards by kind and state. A STARTED cash board becomes cash, and a
                // STARTED Z board becomes z; a later match overwrites an earlier one. A cash board
                // in any other state always overwrites zNonCurrent, while a non-started Z board
                // fills it only if it is still empty.
                for (Leaderboard board : aLeaderboards) {
                    if (board.isCash()) {
                        if ("STARTED".equals(board.getState())) {
                            cash = board;
                        } else {
                            zNonCurrent = board;
                        }
                    } else if (board.isZ()) {
                        if ("STARTED".equals(board.getState())) {
                            z = board;
                        } else {
                            if (zNonCurrent == null) {
                                zNonCurrent = board;
                            }
                        }
                    }
                }

                mLoading.setVisibility(View.GONE);

                // The cash board wins over the Z board for display. The unlock board is that same
                // board, unless it has zero total prizes and a started Z board exists. Example: a
                // cash board with 0 in prizes plus a started Z board means the unlock screen and
                // dialog describe the Z board.
                mLeaderboard = (cash != null) ? cash : z;
                Leaderboard unlockLeaderboard = (mLeaderboard == null || mLeaderboard.getTotalPrizes() != 0 || z == null) ? mLeaderboard : z;

                // With no started board, only the spinner is hidden and nothing else is shown.
                if (mLeaderboard != null) {
                    if (mLeaderboard.isLocked()) {
                        // The games-to-unlock count always comes from mLeaderboard, even when
                        // unlockLeaderboard is the Z board.
                        showUnlock(unlockLeaderboard, mLeaderboard.getGamesToUnlock());
                    } else {
                        // The dialog only shows once, while neither the stored preference nor this
                        // fragment's copy from startup reports the board as seen.
                        if (!mHasSeen && !userPrefs.hasSeenLeaderboard()) {
                            // Both the field and the stored preference are set before the dialog
                            // shows, so a reload cannot show it again. Home cards are not built on
                            // this path.
                            mHasSeen = true;
                            userPrefs.setSeenLeaderboards(true);
                            final LeaderboardsUnlockedFragment fragment = LeaderboardsUnlockedFragment.newInstance(unlockLeaderboard);
                            fragment.setTargetFragment(LeaderboardFragment.this, 0);
                            if (!mIsFragmentDetaching){
                                fragment.show(fragmentManager, "tutorial");
                            }
                        } else {
                            setupHome(cash, z);
                            // The congrats screen shows at most once per board id, because the id
                            // is recorded as seen before the fragment is added.
                            if (zNonCurrent != null) {
                                LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
                                if (!prefs.hasSeenLeaderboardComplete(zNonCurrent.getId())) {
                                    prefs.setSeenLeaderboardComplete(zNonCurrent.getId());
                                    final LeaderboardCongratsFragment congrats = LeaderboardCongratsFragment.newInstance(zNonCurrent);
                                    if (!mIsFragmentDetaching) {
                                        // commitAllowingStateLoss avoids the IllegalStateException
                                        // that commit throws once the activity's state has been
                                        // saved.
                                        fragmentManager.beginTransaction()
                                                .add(R.id.inner_fragment_content, congrats).addToBackStack(null).commitAllowingStateLoss();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // On failure only the toast appears; the loading view is left as it is.
            @Override
            public void failure(RetrofitError error) {
                placeholderToast("Error retrieving leaderboards");
            }
        };
    }

    /**
     * Fills one home card's container with three preview rows around the current user, drawn from
     * that board's players, or with placeholders when there are no players.
     */
    private Callback<Leaderboard.Player[]> getPlayersWithUserCallback(final ViewGroup view, final Leaderboard leaderboard) {
        final FragmentActivity activity = getActivity();
        return new LanravoCallback<Leaderboard.Player[]>(activity) {
            @Override
            public void success(Leaderboard.Player[] players) {
                int numLeaders = players.length;
                int place = 1;
                boolean isUserFound = false;
                List<Leaderboard.Player> tempPlayers = new ArrayList<>();
                //find the player who is the current user
                List<Leaderboard.Player> allPlayers = new ArrayList<>(Math.max(numLeaders, 0));
                allPlayers.addAll(Arrays.asList(players));
                if (numLeaders != 0) {
                    for (int i = 0; i < allPlayers.size(); i++) {
                        // The user is matched by display name, ignoring case, against the stored
                        // username. The loop keeps going after a match.
                        if (allPlayers.get(i).getName().equalsIgnoreCase(mUser.getUsername())) {
                            //fewer than three players: show them all and pad with placeholders
                            if (allPlayers.size() < 3) {
                                // Fewer than three players: shows them all, then pads with
                                // placeholders. Example: with 2 players, j runs once with j = 1,
                                // adding place 3 (4 - 1); with 1 player, places 2 and 3 are added.
                                for (Leaderboard.Player iterator : allPlayers) {
                                    tempPlayers.add(iterator);
                                }
                                for (int j = 3 - allPlayers.size(); j > 0; j--) {
                                    tempPlayers.add(new PlaceholderPlayer(activity, 4 - j));
                                }
                            } else if (i == 0) {
                                //first place
                                ContraUtils.log(this.getClass().getSimpleName(), "d", "FIRST PLACE!");
                                // The user is first, so the rows are the user and the next two
                                // players.
                                tempPlayers.add(allPlayers.get(i));
                                tempPlayers.add(allPlayers.get(i + 1));
                                tempPlayers.add(allPlayers.get(i + 2));
                            } else if (i == allPlayers.size() - 1) {
                                //last place
                                ContraUtils.log(this.getClass().getSimpleName(), "d", "LAST PLACE!");
                                // The user is last, so the rows are the two players above the user
                                // and the user.
                                tempPlayers.add(allPlayers.get(i - 2));
                                tempPlayers.add(allPlayers.get(i - 1));
                                tempPlayers.add(allPlayers.get(i));

                            } else {
                                // Otherwise the user is centred between the players directly above
                                // and below.
                                ContraUtils.log(this.getClass().getSimpleName(), "d", "ANOTHER PLACE!");
                                tempPlayers.add(allPlayers.get(i - 1));
                                tempPlayers.add(allPlayers.get(i));
                                tempPlayers.add(allPlayers.get(i + 1));
                            }
                            isUserFound = true;
                        }
                    }
                    // The user is not in the response: the board's own top players are shown.
                    // Exactly three are used as is. Fewer are copied and padded with placeholders;
                    // with more than three, all are copied because the padding loop does not run.
                    if (!isUserFound) {
                        if (leaderboard.getTopPlayers().size() == itemsInView) {
                            tempPlayers = leaderboard.getTopPlayers();
                        } else {
                            for (int i = 0; i < leaderboard.getTopPlayers().size(); i++) {
                                tempPlayers.add(leaderboard.getTopPlayers().get(i));
                            }
                            for (int j = 3 - leaderboard.getTopPlayers().size(); j > 0; j--) {
                                tempPlayers.add(new PlaceholderPlayer(activity, 4 - j));
                            }
                        }
                    }
                } else {
                    // An empty response becomes placeholders for places 1 to itemsInView.
                    while (place <= itemsInView) {
                        allPlayers.add(new PlaceholderPlayer(activity, place));
                        place++;
                    }
                    tempPlayers = allPlayers;
                }

                List<LeaderboardAdapterItem> adapterItems = LeaderboardAdapter.getItems(tempPlayers);
                List<Leaderboard.Prize> prizes = leaderboard.getPrizes();

                // When the board has no prizes, the prizes title in the card's parent view is
                // hidden.
                if (prizes.size() == 0) {
                    TextView title = byId((View) view.getParent(), R.id.prizes_title);
                    title.setVisibility(View.GONE);
                }

                for (int i = 0; i < adapterItems.size(); i++) {
                    LeaderboardAdapterItem item = adapterItems.get(i);
                    // Each row gets its own view holder, switched to home layout and bound with
                    // the user's id. The holder's itemView is added straight to the card
                    // container, outside any RecyclerView.
                    LeaderboardViewHolder viewHolder = item.getViewHolder(mInflater, view, leaderboard);
                    viewHolder.prepForHome();
                    viewHolder.bind(item, mUser.getId(), R.string.skz_leader_winnings_cash_fmt, prizes);
                    view.addView(viewHolder.itemView);
                }
            }

            // A failure leaves the card's preview empty; only the paging direction flag is
            // cleared.
            @Override
            public void failure(SkillzError error) {
                loadingDirection = LOAD_NONE;
            }
        };
    }

    /**
     * Merges one page of players into mPlayers, refreshes the list, keeps the scroll position
     * anchored, and moves the paging cursors.
     */
    private Callback<Leaderboard.Player[]> getPlayersCallback() {
        final FragmentActivity activity = getActivity();
        return new LanravoCallback<Leaderboard.Player[]>(activity) {
            @Override
            public void success(Leaderboard.Player[] players) {
                mLoading.setVisibility(View.GONE);
                List<Leaderboard.Player> lstPlayers = new ArrayList<>(Arrays.asList(players));

                //If there are more prizes than players and the list starts at first place (or is empty), pad the unfilled prize places with placeholders
                if (mLeaderboard.getNumPlayers() < mLeaderboard.getPrizes().size()
                        && (lstPlayers.size() == 0 || lstPlayers.get(0).getPlace() == 1)) {
                    // Pads only when prizes outnumber players and the page starts at place 1 or is
                    // empty. Example: 2 players and 5 prizes give emptyPlaces = 3 and firstEmpty =
                    // 3, so placeholders for places 3, 4 and 5 are added.
                    int emptyPlaces = mLeaderboard.getPrizes().size() - mLeaderboard.getNumPlayers();
                    int firstEmpty = mLeaderboard.getNumPlayers() + 1;
                    for (int i = 0; i < emptyPlaces; ++i) {
                        lstPlayers.add(new PlaceholderPlayer(activity, i + firstEmpty));
                    }
                }

                // Old placeholders are removed before merging, so padding from an earlier page
                // cannot end up in the middle of real rows.
                mPlayers = removePlaceholders(mPlayers);
                Leaderboard.Player anchorPlayer = null;
                // Page above: the rows are prepended, merged, and trimmed at the bottom, and the
                // existing adapter's items are replaced. The view then jumps back to the former
                // first row at a 20 px offset, so the newly inserted rows do not push the user's
                // place away.
                if (loadingDirection == LOAD_UP) {
                    if (mPlayers.size() > 0) {
                        anchorPlayer = mPlayers.get(0);
                    }
                    mPlayers.addAll(0, lstPlayers);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, loadingDirection);
                    ((LeaderboardAdapter) getAdapter()).setItems(LeaderboardAdapter.getItems(mPlayers));
                    getAdapter().notifyDataSetChanged();
                    if (anchorPlayer != null && anchorPlayer.getId() != null) {
                        int pos = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(anchorPlayer);
                        mLayoutMgr.scrollToPositionWithOffset(pos, 20);
                    }
                } else {
                    //if paginating, anchor off of the last player
                    if (mPlayers.size() > 0) {
                        // Down page or first load: the rows are appended and the adapter is
                        // swapped. The former last row is kept near the bottom (height minus 70
                        // px), but only if this page added rows; the first load has no anchor.
                        anchorPlayer = mPlayers.get(mPlayers.size() - 1);
                    }
                    mPlayers.addAll(lstPlayers);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, loadingDirection);
                    LeaderboardAdapter adapter = new LeaderboardAdapter(activity, mLeaderboard, mPlayers);
                    swapAdapter(adapter);
                    if (anchorPlayer != null && anchorPlayer.getId() != null && lstPlayers.size() > 0) {
                        int pos = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(anchorPlayer);
                        mLayoutMgr.scrollToPositionWithOffset(pos, mLayoutMgr.getHeight() - 70);
                    }

                }
                //if it is first load, anchor off of user's position if it's available
                if (mFirstLoad && mLeaderboard.getPlayer() != null) {
                    // First load only: if the user's own row is not at position 0, it is centred
                    // by offsetting it half the list height from the top.
                    int pos = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(mLeaderboard.getPlayer());
                    //dont auto scroll if the user is at the top
                    if (pos > 0) {
                        mLayoutMgr.scrollToPositionWithOffset(pos, mLayoutMgr.getHeight() / 2);
                    }
                }
                mFirstLoad = false;
                // Cursors come from real players only, so a placeholder id never becomes a cursor.
                // An empty merged list leaves the old cursors in place.
                List<Leaderboard.Player> playerList = removePlaceholders(mPlayers);
                if (playerList.size() > 0) {
                    mFirstPlayerId = playerList.get(0).getId();
                    mLastPlayerId = playerList.get(playerList.size() - 1).getId();
                }
                // Cleared last, after the list and cursors are consistent, so the scroller can
                // start the next page.
                loadingDirection = LOAD_NONE;
            }

            @Override
            public void failure(SkillzError error) {
                // Clearing the direction on failure lets the next scroll retry the same page.
                mLoading.setVisibility(View.GONE);
                loadingDirection = LOAD_NONE;
            }
        };
    }

    private void showUnlock(Leaderboard aLeaderboard, int aGamesToUnlock) {
        // Builds the locked overlay: the bonus area styled for cash or Z, plus the unlock sentence
        // with the games count emphasised. It also hides the spinner.
        ContraUtils.log(this.getClass().getSimpleName(), "d", "Showing Unlock Leaderboards..." + aLeaderboard);

        TextView tv = byId(mRootView, R.id.skz_leaderboard_unlock);
        ImageView z = byId(mRootView, R.id.skz_leaderboard_z_img);
        FontTextView bonus = byId(mRootView, R.id.skz_leaderboard_locked_total_prizes);
        FontTextView title = byId(mRootView, R.id.leaderboard_locked_title_in_prizes);
        FontTextView guaranteed = byId(mRootView, R.id.leaderboard_locked_title_guaranteed);

        // The Z image only applies to Z boards, so cash boards hide it.
        if(aLeaderboard.isCash() && z != null){
            z.setVisibility(View.GONE);
        }

        // Cash and Z boards with nonzero prizes get their own bonus format, and Z also gets
        // gradient text and the large Z icon.
        if(aLeaderboard.isCash() && aLeaderboard.getTotalPrizes() != 0){
            bonus.setText(getString(R.string.skz_cash_bonus_format, aLeaderboard.getTotalPrizes()));
        } else if (aLeaderboard.isZ() && aLeaderboard.getTotalPrizes() != 0) {
            bonus.setText(getString(R.string.skz_z_bonus_format, aLeaderboard.getTotalPrizes()));
            bonus.setGradient(R.array.z_gradient_colors);
            title.setGradient(R.array.z_gradient_colors);
            guaranteed.setGradient(R.array.z_gradient_colors);
            if(z != null){
                z.setImageResource(R.drawable.icon_zgames_large);
            }
        } else {
            // Zero total prizes, or a board that is neither cash nor Z, hides the whole bonus
            // area.
            LinearLayout bonusArea = byId(mRootView, R.id.skz_leaderboard_locked_prizes_area);
            if (bonusArea != null) {
                bonusArea.setVisibility(View.GONE);
            }
        }

        LinearLayout unlockLayer = byId(mRootView, R.id.unlock_layer);

        // The first occurrence of the count's digits in the formatted sentence is styled bold and
        // white. Example: with 5 games, the span covers the first "5" found in the text.
        String textWithGames = getString(R.string.skz_leaderboard_unlock_a, aGamesToUnlock);
        String formattedGamesToUnlock = Integer.toString(aGamesToUnlock);
        int index = textWithGames.indexOf(formattedGamesToUnlock);
        SpannableStringBuilder str = new SpannableStringBuilder(textWithGames);
        str.setSpan(new RelativeSizeSpan(1f), index, index + formattedGamesToUnlock.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(
                new ForegroundColorSpan(this.getResources().getColor(R.color.balance_item_white)),
                index, index + formattedGamesToUnlock.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new StyleSpan(Typeface.BOLD), index, index + formattedGamesToUnlock.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String textOne = getString(R.string.skz_leaderboard_unlock_b);

        // The + 1 skips the single space appended next, so the bold span starts exactly at textOne
        // and runs for its length.
        int i = str.length() + 1;
        str.append(" ").append(textOne);
        str.setSpan(new StyleSpan(Typeface.BOLD), i, i + textOne.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(str);

        unlockLayer.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);

        mLoading.setVisibility(View.GONE);
    }

    /**
     * Adds a cash card and then a Z card, each with prize header, ranking button, preview fetch
     * and countdown. When both boards exist, the countdown ends up bound to the Z card.
     */
    private void setupHome(Leaderboard aLeaderboardCash, Leaderboard aLeaderboardZ) {
        byId(mRootView, R.id.skz_leaderboard_home_scrollview).setVisibility(View.VISIBLE);
        ViewGroup container = byId(mRootView, R.id.skz_leaderboard_home_container);

        if (aLeaderboardCash != null) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Setting up Leaderboard CASH Home...");
            final Leaderboard finalLeaderboardCash = aLeaderboardCash;
            float bonus = finalLeaderboardCash.getTotalPrizes();
            View item = mInflater.inflate(R.layout.skz_leaderboard_home_cash, container, false);
            container.addView(item);
            RelativeLayout prizesInfo = byId(item, R.id.prizes_info_layout);
            // A card whose board has zero total prizes hides its prize info block.
            if (bonus == 0) {
                prizesInfo.setVisibility(View.GONE);
            }
            Button rank = (Button) byId(item, R.id.leader_home_all_ranking_cash);
            rank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                ContraUtils.log(getClass().getSimpleName(), "d", "showLeaderboard(CASH)");
                // Only the first tap pushes a detail fragment; the guard is cleared again in
                // onResume.
                if (!leaderboardCashClicked) {
                    leaderboardCashClicked = true;
                    showLeaderboard(finalLeaderboardCash);
                }
                }
            });
            ViewGroup viewGroup = (ViewGroup) byId(item, R.id.skz_leaders_home_container);
            TextView text = (TextView) byId(item, R.id.leader_header_prize);
            text.setText(getString(R.string.skz_leader_winnings_cash_new_fmt, bonus));
            // Passes null for the count and cursors, so the preview gets whatever the server
            // returns by default; getPlayersWithUserCallback then picks the three rows.
            mLanravoApi.getLeaderboard(finalLeaderboardCash.getId(), null, null, null, null, getPlayersWithUserCallback(viewGroup, finalLeaderboardCash));

            // mTimeLeft is reassigned for each card, so when both boards exist, only the last card
            // built gets a live countdown; each card's text is drawn from its own board.
            mTimeLeft = byId(item, R.id.skz_leaderboard_ends);
            mTimeLeftBoard = finalLeaderboardCash;
            // Any pending post of the updater is removed before the direct run, so only one repost
            // chain runs.
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
            mTimeLeftUpdater.run();
        }

        if (aLeaderboardZ != null) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Setting up Leaderboard Z Home...");
            final Leaderboard finalLeaderboardZ = aLeaderboardZ;
            float winnings = finalLeaderboardZ.getTotalPrizes();
            View item = mInflater.inflate(R.layout.skz_leaderboard_home_z, container, false);
            // For virtual-currency-only users, the Z card's league label is replaced.
            if(globalPrefs.isVirtualCurrencyOnly()){
                TextView leagueType = (TextView) item.findViewById(R.id.skz_leaderboard_league);
                leagueType.setText(R.string.skz_leaderboard_vc_only);
            }
            container.addView(item);
            RelativeLayout prizesInfo = byId(item, R.id.prizes_info_layout);
            if (winnings == 0) {
                prizesInfo.setVisibility(View.GONE);
            }
            // The Z layout reuses the cash button id; lookups stay inside this card's own inflated
            // item, so the two cards do not clash.
            Button rank = (Button) byId(item, R.id.leader_home_all_ranking_cash);
            rank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                ContraUtils.log(getClass().getSimpleName(), "d", "showLeaderboard(Z)");
                if (!leaderboardZClicked) {
                    leaderboardZClicked = true;
                    showLeaderboard(finalLeaderboardZ);
                }
                }
            });
            ViewGroup viewGroup = (ViewGroup) byId(item, R.id.skz_leaders_home_container);
            TextView text = (TextView) byId(item, R.id.leader_header_prize);
            text.setText(getString(R.string.skz_leader_winnings_z_fmt, winnings));
            mLanravoApi.getLeaderboard(finalLeaderboardZ.getId(), null, null, null, null, getPlayersWithUserCallback(viewGroup, finalLeaderboardZ));
            mTimeLeft = byId(item, R.id.skz_leaderboard_ends);
            mTimeLeftBoard = finalLeaderboardZ;
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
            mTimeLeftUpdater.run();
        }
    }

    private void showLeaderboard(Leaderboard aLeaderboard) {
        ContraUtils.log(this.getClass().getSimpleName(), "i", String.format("Showing Leaderboard: %s", aLeaderboard));

        // Pushes a single-board fragment over the fragment tagged LEAGUES and hides it, so back
        // pops to the home cards.
        FragmentManager mgr = HomeActivity.getHomeActivity().getSupportFragmentManager();

        LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(aLeaderboard);

        Fragment home = mgr.findFragmentByTag("LEAGUES");

        // The fragment is registered with the activity before the transaction is committed.
        HomeActivity.getHomeActivity().addPushedFragment(leaderboardFragment);
        // Custom animations: slide up on enter, none on the exit of the hidden home, no pop-enter
        // animation, and slide down when popped.
        mgr.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_up, R.anim.none, 0, R.anim.slide_out_down)
                .add(R.id.inner_fragment_content, leaderboardFragment, "LEAGUESDETAIL")
                .hide(home)
                .addToBackStack("LEAGUESDETAIL").commit();
    }

    private void setupHeader() {
        ViewGroup container = byId(mRootView, R.id.skz_leaderboard_header);
        // attachToRoot is true, so inflate returns the container itself; the lookups below search
        // the whole container.
        View header = mInflater.inflate(R.layout.header_leaderboard, container, true);

        ImageView leagueImage = byId(header, R.id.skz_leaderboard_league_icon);
        TextView league = byId(header, R.id.skz_leaderboard_league);
        ImageView headerLogo = byId(header, R.id.leader_header_z_logo);
        FontTextView winnings = byId(header, R.id.leader_header_prize);
        FontTextView inPrizes = byId(header, R.id.leader_header_in_prizes);
        FontTextView guaranteed = byId(header, R.id.leader_header_guaranteed);
        RelativeLayout prizeArea = byId(header, R.id.leader_header_prize_area);
        TextView prizesTitle = byId(header, R.id.prizes_title);

        // if there is no prize, we don't want to show the prize area
        if (mLeaderboard.getTotalPrizes() == 0) {
            prizeArea.setVisibility(View.GONE);
        }

        float bonus = mLeaderboard.getTotalPrizes();
        // Z boards get the rank icon, a league label that depends on virtual-currency-only mode,
        // and the Z gradient. Cash boards hide the Z logo, hide the prizes title when there are no
        // prizes, and use the cash gradient.
        if (mLeaderboard.isZ()) {
            leagueImage.setImageResource(R.drawable.ic_streamtype_rank);
            if (globalPrefs.isVirtualCurrencyOnly()) {
                league.setText(R.string.skz_leaderboard_vc_only);
            } else {
                league.setText(R.string.skz_leaderboard_z_type);
            }
            winnings.setText(getString(R.string.skz_leader_winnings_z_fmt, bonus));
            int gradient = R.array.z_gradient_colors;
            winnings.setGradient(gradient);
            inPrizes.setGradient(gradient);
            guaranteed.setGradient(gradient);
        } else {
            league.setText(R.string.skz_leaderboard_cash_type);
            headerLogo.setVisibility(View.GONE);
            winnings.setText(getString(R.string.skz_leader_winnings_cash_new_fmt, bonus));
            if (mLeaderboard.getPrizes().size() == 0) {
                prizesTitle.setVisibility(View.GONE);
            }
            int gradient = R.array.cash_gradient_colors;
            winnings.setGradient(gradient);
            inPrizes.setGradient(gradient);
            guaranteed.setGradient(gradient);
        }

        List<Leaderboard.Prize> prizes = mLeaderboard.getPrizes();
        // The top-three strip appears only when exactly three prizes exist. They are sorted by
        // ascending place so that indexes 0 to 2 map to 1st, 2nd and 3rd.
        if (prizes.size() == 3) {
            Collections.sort(prizes, new Comparator<Leaderboard.Prize>() {
                @Override
                public int compare(Leaderboard.Prize lhs, Leaderboard.Prize rhs) {
                    return lhs.getPlace() - rhs.getPlace();
                }
            });
            FontTextView first = byId(header, R.id.skz_leaderboard_prize_1st);
            FontTextView second = byId(header, R.id.skz_leaderboard_prize_2nd);
            FontTextView third = byId(header, R.id.skz_leaderboard_prize_3rd);

            int gradient;
            if (mLeaderboard.isZ()) {
                gradient = R.array.z_gradient_colors;
                first.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(0).getAmount()));
                second.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(1).getAmount()));
                third.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(2).getAmount()));
                byId(header, R.id.skz_leaderboard_prize_z1).setVisibility(View.VISIBLE);
                byId(header, R.id.skz_leaderboard_prize_z2).setVisibility(View.VISIBLE);
                byId(header, R.id.skz_leaderboard_prize_z3).setVisibility(View.VISIBLE);
            } else {
                gradient = R.array.cash_gradient_colors;

                first.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(0).getAmount()));
                second.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(1).getAmount()));
                third.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(2).getAmount()));
            }
            first.setGradient(gradient);
            second.setGradient(gradient);
            third.setGradient(gradient);
        } else {
            // Any other prize count hides the strip.
            final View topThreeList = byId(header, R.id.skz_leaderboard_header_prizes);
            topThreeList.setVisibility(View.GONE);
        }

        // Rebinds the countdown to the header; removing pending posts first keeps a single repost
        // chain.
        mTimeLeft = byId(header, R.id.skz_leaderboard_ends);
        mTimeLeftBoard = mLeaderboard;
        mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        mTimeLeftUpdater.run();
    }

    /**
     * Reopens the tap guards and restarts the countdown. The run returns at once if no view is
     * bound or the fragment is not visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        leaderboardCashClicked = false;
        leaderboardZClicked = false;
        mTimeLeftUpdater.run();
    }

    /**
     * Removes pending posts, so the countdown does not keep rescheduling while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mTimeLeft != null) {
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        }
    }

    /**
     * Saves the board and, when rows exist, the rows and the first visible position, so the list
     * can be rebuilt without a fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mLeaderboard != null) {
            outState.putParcelable(ARG_LEADERBOARD, mLeaderboard);
        }
        if (mPlayers.size() > 0) {
            outState.putParcelableArrayList(ARG_PLAYERS, mPlayers);
            outState.putInt(ARG_LIST_POS, mLayoutMgr.findFirstVisibleItemPosition());
        }
    }

    private ArrayList<Leaderboard.Player> sortAndRemoveExtraPlayers(List<Leaderboard.Player> aPlayers, int aDir) {
        // The LinkedHashSet drops duplicates according to the player class's own equals and
        // hashCode, keeping the first copy. The survivors are then sorted by their natural order.
        Set<Leaderboard.Player> userSet = new LinkedHashSet<>();//removes duplicate players
        userSet.addAll(aPlayers);

        ArrayList<Leaderboard.Player> userList = new ArrayList<>();
        userList.addAll(userSet);

        Collections.sort(userList);

        // Caps the list after a page. Up trims to the first 100, keeping the top. Down drops the
        // first 50. Example: 130 rows after a down page leaves 80 (indexes 50 to 129). With
        // LOAD_NONE no trim happens.
        if (userList.size() > 100) {
            if (aDir == LOAD_UP) {//delete bottom stuff
                userList = new ArrayList<>(userList.subList(0, 100));
            } else if (aDir == LOAD_DOWN) {//delete top stuff
                userList = new ArrayList<>(userList.subList(50, userList.size()));
            }
        }

        return userList;
    }

    private ArrayList<Leaderboard.Player> removePlaceholders(List<Leaderboard.Player> aPlayers) {
        // Builds a new list and leaves the input untouched.
        ArrayList<Leaderboard.Player> retList = new ArrayList<>();
        for (Leaderboard.Player curPlayer : aPlayers) {
            if (!(curPlayer instanceof PlaceholderPlayer)) {
                retList.add(curPlayer);
            }
        }
        return retList;
    }

    /**
     * Sets the shared static flag before the superclass detaches, so callbacks that arrive later
     * skip showing dialogs.
     */
    @Override
    public void onDetach() {
        mIsFragmentDetaching = true;
        super.onDetach();
    }

    /**
     * Reports the shared detach flag that onCreate clears and onDetach sets.
     */
    public static boolean isFragmentDetaching(){
        return mIsFragmentDetaching;
    }

    /**
     * Returns the instance recorded by the most recent constructor call, or null if none was ever
     * constructed.
     */
    public static LeaderboardFragment getLeaderboardFragment(){
        return mCurrentLeaderboardFragment;
    }
}
