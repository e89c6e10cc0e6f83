/*
 * Plays two match replays side by side, one for the current user and one for the opponent, each
 * with its own media player, surface and tap-to-show controller, plus names, avatars, a prize or
 * versus header, and close and share buttons. onCreate reads the match and optional player list
 * from the arguments. onCreateView binds the views, calls videoSetup to build the players and
 * register surface callbacks, and requests the tournament to fill the header. surfaceCreated
 * attaches each surface to its player and prepares it asynchronously; onPrepared then wires a
 * controller, sizes the surface and starts playback. Switching to full screen releases both
 * players, surfaceCreated rebuilds them when both are null, and onDestroyView releases them.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.MyMediaPlayer;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.VideoControllerView;
import com.lanravo.util.ViewUtils;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.SkillzError;

public class WatchReplayFragment extends Fragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final int START_WATCH_REPLAY_CODE = 2456;
    /**
     * Size given to setTextSize in displayVS when the header shows the versus label instead of a
     * prize amount.
     */
    public static final float VS_TEXT_SIZE = 25;

    /**
     * Fallback source given to a player whose replay URL is null, so each player still gets a data
     * source.
     */
    private final static String NULL_REPLAY_STRING = "https://replay-host.example/no_replay_found.mp4";

    /**
     * Host activity cast in onAttach; it stays null when the activity does not implement the
     * interface, and dismissSelf calls showPLOW on it outside the replay flows.
     */
    onChangeFragmentsListener changeFragmentsListener;

    private SurfaceView myVideoSurfaceView;
    private FrameLayout myVideoFrameLayout;
    private FrameLayout opponentVideoFrameLayout;
    private SurfaceView opponentVideoSurfaceView;

    //My player
    private MyMediaPlayer myPlayer;
    //Opponent player
    private MyMediaPlayer opponentPlayer;
    //My player controller
    private VideoControllerView myVideoController;
    //Opponent player controller
    private VideoControllerView opponentVideoController;
    //My surface view holder
    private SurfaceHolder myVideoHolder;
    //Opponent surface view holder
    private SurfaceHolder opponentVideoHolder;

    private LayoutInflater layoutInflater;
    /**
     * Taken from the match, then replaced by the "players" argument list when one was supplied.
     */
    private List<Player> playersArray;
    /**
     * Set in videoSetup to the last player put on the opponent side; sharing returns early while
     * it is null.
     */
    private Player mOpponent;

    private Match mMatch;
    /**
     * The player treated as the current user's; its id is the middle segment of the share URL.
     */
    private Player mMyPlayer;

    private User mUser;

    private TextView myNameTextView;
    private TextView opponentNameTextView;
    private ImageView myAvatarImage;
    private ImageView opponentAvatarImage;
    private TextView winnerGetValue;

    private View mRootView;

    /**
     * With no player list in the arguments, onCreate reads the players from the match itself.
     */
    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The explicit list passed here takes precedence over the match's own players in onCreate.
     */
    public static WatchReplayFragment newInstance(ArrayList<Player> arrayList, Match match){
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("match", match);
        args.putParcelableArrayList("players", arrayList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only logged, so the fragment still attaches but
            // changeFragmentsListener stays null.
            changeFragmentsListener = (onChangeFragmentsListener) activity;
        } catch (ClassCastException cce) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Must implement onChangeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // playersArray must be filled before hasMainUser runs, because that method iterates it;
        // for example an argument list of two players replaces a match list of three.
        mMatch = (Match) getArguments().getParcelable("match");
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        if (mMatch != null) {
            if (playersArray == null) {
                playersArray = mMatch.getPlayers();
            }
            if (getArguments().getParcelableArrayList("players") != null) {
                playersArray = getArguments().getParcelableArrayList("players");
            }
            // When the current user is not among the players, the first player in the list is
            // treated as the user's side.
            if (hasMainUser()) {
                mMyPlayer = mMatch.getPlayerByUser(mUser);
            }
            else {
                mMyPlayer = playersArray.get(0);
            }
        } else {
            mMyPlayer = playersArray.get(0);
        }
    }


    //region Video setup

    public void videoSetup() {

        ///Create two player objects
        myPlayer = new MyMediaPlayer();
        // Each call builds new players, so a rebuild from surfaceCreated starts from fresh,
        // unprepared objects.
        opponentPlayer = new MyMediaPlayer();

        // Empty strings mean "not yet assigned"; the length check in the loop depends on myUrl
        // staying empty until a player is put on the user's side.
        String myUrl = "";
        String opponentUrl = "";

        //Setting data source for players
        for (Player player : playersArray) {
            // When the user is among the players, the one whose name equals the username goes to
            // the user's side; otherwise the first player does, because myUrl is non-empty after
            // it. Every other player goes to the opponent side, so with three players the last one
            // ends up in mOpponent. Example: players [A, B] and a username matching neither gives
            // A to the user's side and B to the opponent's.
            if ((player.getName() != null && player.getName().equals(mUser.getUsername()) && hasMainUser())
                    || (!hasMainUser() && myUrl.length() == 0)) {
                if (player.getReplayUrl() == null) {
                    myUrl = NULL_REPLAY_STRING;
                } else {
                    myUrl = player.getReplayUrl();
                }
                myPlayer.setVideoURI(myUrl);
            } else {
                mOpponent = player;
                if (player.getReplayUrl() == null) {
                    opponentUrl = NULL_REPLAY_STRING;
                } else {
                    opponentUrl = player.getReplayUrl();
                }
                opponentPlayer.setVideoURI(opponentUrl);
            }
        }

        //Assume a controller for every player
        //Initialize controllers
        myVideoController = new VideoControllerView(myVideoSurfaceView.getContext());
        // Controllers are anchored to their frames later, in setProportionsForPlayers, once the
        // video is prepared.
        opponentVideoController = new VideoControllerView(opponentVideoSurfaceView.getContext());

        //initialize surfaces and holders
        myVideoHolder = myVideoSurfaceView.getHolder();
        // Both holders report to this fragment; surfaceCreated tells them apart by comparing each
        // holder with the stored ones.
        myVideoHolder.addCallback(this);
        opponentVideoHolder = opponentVideoSurfaceView.getHolder();
        opponentVideoHolder.addCallback(this);

        //Initialize players with data source and add listeners
        setDataToPlayer(myPlayer, myUrl);
        // Only the source and listeners are set here; preparation waits for surfaceCreated so each
        // player has a display first.
        setDataToPlayer(opponentPlayer, opponentUrl);

        //When player video screen pressed
        myVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on either frame shows only that side's controller.
                myVideoController.show();
            }
        });
        //When opponent video screen pressed
        opponentVideoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opponentVideoController.show();
            }
        });
    }

    /**
     * Returns true when any player's name equals the current username; players with null names
     * never match, and the whole list is scanned even after a match.
     */
    private boolean hasMainUser() {
        Boolean hasMain = false;
        for (Player player : playersArray) {
            if (player.getName() != null && player.getName().equals(mUser.getUsername())) {
                hasMain = true;
            }
        }
        return hasMain;
    }

    /**
     * If setDataSource throws, for example on an unusable URL, the exception is logged and the
     * listeners below it are not attached, so that player never reports preparation to this
     * fragment.
     */
    private void setDataToPlayer(MyMediaPlayer player, String url) {
        try {
            // Play the video's audio on the music stream
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //Set url for player media
            player.setDataSource(getActivity(), Uri.parse(url));
            //Let media player prepare to play
            player.setOnPreparedListener(this);
            //If error while setting data source
            player.setOnErrorListener(this);
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e.getStackTrace().toString());
        }

    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the fragment's layout
        mRootView = inflater.inflate(R.layout.fragment_watch_replay, null);
        layoutInflater = inflater;
        myVideoSurfaceView = (SurfaceView) ViewUtils.byId(mRootView, R.id.my_video_surface_view);
        myVideoFrameLayout = (FrameLayout) ViewUtils.byId(mRootView, R.id.my_video_frame_layout);
        opponentVideoSurfaceView = (SurfaceView) ViewUtils.byId(mRootView, R.id.opponent_video_surface_view);
        opponentVideoFrameLayout = (FrameLayout) ViewUtils.byId(mRootView, R.id.opponent_video_frame_layout);

        // Runs after the four video views are bound, since videoSetup reads them, and before the
        // name and avatar views, which it does not use.
        videoSetup();
        myNameTextView = (TextView) ViewUtils.byId(mRootView, R.id.myNameTextView);
        opponentNameTextView = (TextView) ViewUtils.byId(mRootView, R.id.opponentNameTextView);
        myAvatarImage = (ImageView) ViewUtils.byId(mRootView, R.id.myAvatarImage);
        opponentAvatarImage = (ImageView) ViewUtils.byId(mRootView, R.id.opponentAvatarImage);
        Button closeButton = (Button) ViewUtils.byId(mRootView, R.id.closeButton);
        Button shareButton = (Button) ViewUtils.byId(mRootView, R.id.shareButton);
        winnerGetValue = (TextView) ViewUtils.byId(mRootView, R.id.winnerGetValue);
        // Stays hidden unless the tournament callback picks a Z or cash prize.
        winnerGetValue.setVisibility(View.GONE);

        // Asynchronous request that needs mMatch to be non-null; on failure the error is only
        // logged and the header keeps its layout defaults.
        ApiClient.getInstance(getActivity()).api().getTournament(mMatch.getTournamentId(), new LanravoCallback<Tournament>(getActivity()) {
            @Override
            public void success(Tournament tournament) {
                updatePrizeAmount(tournament);
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", error, "Get Tournament error");
            }
        });

        closeButton.setOnClickListener(new PLOWListener());
        shareButton.setOnClickListener(new ShareListener());

        return mRootView;
    }

    private void updatePrizeAmount(Tournament tournament) {
        // The checks run in order, so a custom-prize tournament shows the versus label even if its
        // Z or cash flag is also set.
        if (tournament.isCustomPrize()) {
            displayVS();
        } else if (tournament.isZ()) {
            setZPrize(tournament);
        } else if (tournament.isCash()) {
            setCashPrize(tournament);
        } else {
            displayVS();
        }
    }

    /**
     * Reuses the header title view as a large versus label in the secondary font.
     */
    private void displayVS() {
        FontTextView vsTextView = (FontTextView) ViewUtils.byId(mRootView, R.id.winnerGetsTitle);
        vsTextView.setText(R.string.skz_vs);
        vsTextView.setTextSize(VS_TEXT_SIZE);
        vsTextView.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vsTextView.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which centers the label in its parent.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        vsTextView.setLayoutParams(layoutParams);
    }

    private void setZPrize(Tournament tournament) {
        winnerGetValue.setVisibility(TextView.VISIBLE);
        // Produces the practice currency label, a space, then the total Z prize, shown in the
        // theme's Z color.
        String prizeText = String.format(Locale.getDefault(), "%s %s",
                ThemeStyleManager.getPracticeCurrencyString(getContext()), tournament.getTotalZPrize());
        winnerGetValue.setText(prizeText);
        winnerGetValue.setTextColor(ThemeStyleManager.getTextColorZ(getContext()));
    }

    private void setCashPrize(Tournament tournament) {
        winnerGetValue.setVisibility(TextView.VISIBLE);
        // Two decimals in the device locale: a total of 12.5 shows as "$12.50", or "$12,50" where
        // the locale uses a decimal comma.
        winnerGetValue.setText(String.format(Locale.getDefault(), "$%.2f", tournament.getTotalCashPrize()));
    }

    public void cleanupPlayers() {
        if (myPlayer != null) {
            // Nulling the player fields after release is what lets surfaceCreated detect that the
            // players must be rebuilt.
            myPlayer.release();
        }
        if (opponentPlayer != null) {
            opponentPlayer.release();
        }
        myPlayer = null;
        opponentPlayer = null;
        myVideoController = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cleanupPlayers();
    }

    private void setupVideoParameters() {
        // This layout is inflated only to supply a context for Picasso; the names and images set
        // below are the bound views from onCreateView.
        final View mainView = layoutInflater.inflate(R.layout.fragment_watch_replay, null);

        for (Player player : playersArray) {
            // Same side rule as videoSetup, except that without the user in the list the first
            // player is matched by identity with playersArray.get(0).
            if ((player.getName() != null && player.getName().equals(mUser.getUsername()) && hasMainUser())
                    || (!hasMainUser() && player == playersArray.get(0))) {
                myNameTextView.setText(player.getName());
                if (player.getAvatarUrl() != null) {
                    Picasso.with(mainView.getContext()).load(player.getAvatarUrl())
                            .into((ImageView) ViewUtils.byId(myAvatarImage, R.id.myAvatarImage));
                }
            } else {
                if (player.getName() != null) {
                    opponentNameTextView.setText(player.getName());
                } else {
                    // A nameless opponent is shown as "Challenger".
                    opponentNameTextView.setText("Challenger");
                }

                // An empty avatar URL or the generic-avatar marker is skipped, so the layout's own
                // image stays in place.
                if (player.getAvatarUrl() != null && player.getAvatarUrl().length() > 0
                        && !player.getAvatarUrl().equals("lanravo-generic-avatar")) {
                    Picasso.with(mainView.getContext()).load(player.getAvatarUrl())
                            .into((ImageView) ViewUtils.byId(opponentAvatarImage, R.id.opponentAvatarImage));
                }
            }
        }
    }

    public void dismissSelf() {
        Activity activity = getActivity();
        // Does nothing once the fragment is detached from its activity.
        if (activity != null) {

            if (activity instanceof HomeActivity) {
                activity.onBackPressed();
                return;
            }

            // A missing PLOW_TYPE extra reads as CANCEL_MATCH, which falls through to showPLOW and
            // so needs the listener set in onAttach.
            if ((activity.getIntent().getIntExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH) == HomeActivity.SHOW_REPLAY) ||
                    (activity.getIntent().getIntExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH) == HomeActivity.SHOW_CUSTOM_REPLAY)) {
                getActivity().onBackPressed();
            } else {
                changeFragmentsListener.showPLOW();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the players still exist, both full-screen flags are cleared; after a full-screen
        // switch both are null and surfaceCreated rebuilds them instead.
        if (myPlayer != null && opponentPlayer != null) {
            myPlayer.setFullScreen(false);
            opponentPlayer.setFullScreen(false);
        }
        // Runs on every resume, so names are reset and avatars reloaded each time.
        setupVideoParameters();
    }

    //endregion
    //region ISurfaceHolderCallback

    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        //Empty
    }

    public void surfaceCreated(SurfaceHolder holder) {
        //Set player and recreate player objects
        //for switching videos from full screen to small
        if (myPlayer == null && opponentPlayer == null) {
            // Both players are null only after cleanupPlayers or a full-screen switch; videoSetup
            // rebuilds them and re-registers the holder callbacks.
            videoSetup();
        }
        //Attach the surface to its player and prepare it; playback starts once prepared
        if (holder.toString().equalsIgnoreCase(myVideoHolder.toString())) {
            myPlayer.setDisplay(holder);
            try {
                // Errors from prepareAsync are caught and ignored, so a player that fails here
                // simply never reaches onPrepared.
                myPlayer.prepareAsync();
            } catch (Exception e) {
            }
        } else if (holder.toString().equalsIgnoreCase(opponentVideoHolder.toString())) {
            opponentPlayer.setDisplay(holder);
            try {
                opponentPlayer.prepareAsync();
            } catch (Exception e) {
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        //Empty
    }

    //endregion
    //region MediaPlayer listeners

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //If some error occured
        ContraUtils.log(getClass().getSimpleName(), "i", "Load error: " + what + " extra: " + extra);
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call its
        // completion listener if one is set.
        return false;
    }

    //When player is ready
    @Override
    public void onPrepared(final MediaPlayer mp) {
        //Pick the controller and player that belong to the prepared media player
        if (getActivity() != null && mp != null) {
            // Placeholders keep both variables non-null when mp matches neither player, for
            // example after the players were released.
            VideoControllerView currentVideoController = new VideoControllerView(getActivity());
            MyMediaPlayer currentMediaPlayer = new MyMediaPlayer();
            // The prepared player is matched to a field by string form; the matching player is
            // marked prepared.
            if (myPlayer != null && mp.toString().equalsIgnoreCase(myPlayer.toString())) {
                currentVideoController = myVideoController;
                currentMediaPlayer = myPlayer;
                myPlayer.setIsPrepared(true);
            } else if (opponentPlayer != null && mp.toString().equalsIgnoreCase(opponentPlayer.toString())) {
                currentVideoController = opponentVideoController;
                currentMediaPlayer = opponentPlayer;
                opponentPlayer.setIsPrepared(true);
            }
            
            // Captured so the anonymous controller below can read and flip this player's
            // full-screen flag.
            final MyMediaPlayer finalCurrentMediaPlayer = currentMediaPlayer;
            //Set controller for the media player
            currentVideoController.setMediaPlayer(
                    new VideoControllerView.MediaPlayerControl() {
                        //Implemented media player controller
                        @Override
                        public void start() {
                            // Every playback call below goes straight to the prepared MediaPlayer
                            // passed in, not to the fields, which may be nulled later.
                            mp.start();
                        }

                        @Override
                        public void pause() {
                            mp.pause();
                        }

                        @Override
                        public int getDuration() {
                            return mp.getDuration();
                        }

                        @Override
                        public int getCurrentPosition() {
                            try {
                                return mp.getCurrentPosition();
                            } catch (IllegalStateException e) {
                                mp.reset();
                                return mp.getCurrentPosition();
                            }
                        }

                        @Override
                        public void seekTo(int i) {
                            mp.seekTo(i);
                        }

                        @Override
                        public boolean isPlaying() {
                            return mp.isPlaying();
                        }

                        @Override
                        public int getBufferPercentage() {
                            // Reports no buffering progress to the controller.
                            return 0;
                        }

                        @Override
                        public boolean canPause() {
                            return true;
                        }

                        @Override
                        public boolean canSeekBackward() {
                            return true;
                        }

                        @Override
                        public boolean canSeekForward() {
                            return true;
                        }

                        @Override
                        public boolean isFullScreen() {
                            return finalCurrentMediaPlayer.isFullScreen();
                        }

                        @Override
                        public void toggleFullScreen() {
                            // Leaving the small view hands this player's URI to the full-screen
                            // activity, then stops and releases both players here so playback is
                            // not duplicated.
                            if (!isFullScreen()) {
                                FullScreenVideoActivity.showRemoteVideo(getActivity(),
                                        finalCurrentMediaPlayer.getVideoURI());

                                if (myPlayer.isPlaying()) {
                                    myPlayer.stop();
                                }
                                if (opponentPlayer.isPlaying()) {
                                    opponentPlayer.stop();
                                }

                                // The controllers let go of the players before they are released.
                                myVideoController.setMediaPlayer(null);
                                opponentVideoController.setMediaPlayer(null);
                                myPlayer.release();
                                opponentPlayer.release();
                                myPlayer =  null;
                                opponentPlayer = null;
                            }

                            // Flips the flag on the captured player; in the full-screen branch
                            // this sets it to true after release.
                            finalCurrentMediaPlayer.setFullScreen(!finalCurrentMediaPlayer.isFullScreen());
                        }
                    });
            
            // Sizing must follow preparation, because the video's width and height are only known
            // once the player is prepared.
            setProportionsForPlayers(mp);
            //Start playback once setup is done
            mp.start();
        }

    }

    private void setProportionsForPlayers(MediaPlayer mediaPlayer) {
        // Defaults to the user's views and switches to the opponent's when the player matches
        // opponentPlayer, which must be non-null here.
        VideoControllerView videoController = myVideoController;
        FrameLayout videoFrameLayout = myVideoFrameLayout;
        SurfaceView videoSurfaceLayout = myVideoSurfaceView;
        if (mediaPlayer.toString().equalsIgnoreCase(opponentPlayer.toString())) {
            videoController = opponentVideoController;
            videoFrameLayout = opponentVideoFrameLayout;
            videoSurfaceLayout = opponentVideoSurfaceView;
        }
        videoController.setAnchorView(videoFrameLayout);
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoSurfaceLayout.getLayoutParams();
        // Portrait with a tall video makes the surface as tall as the frame and three quarters as
        // wide: a frame height of 800 gives 800/4*3 = 600. Integer division comes first, so 802
        // also gives 600.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT 
        && height > width) {
            params.width = videoFrameLayout.getHeight()/4*3;
            params.height = videoFrameLayout.getHeight();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        && width > height) {
            params.width = videoFrameLayout.getWidth();
            params.height = videoFrameLayout.getWidth()/4*3;
        }
        videoSurfaceLayout.setLayoutParams(params);
    }
    
    /**
     * The close button only delegates to dismissSelf.
     */
    private class PLOWListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissSelf();
        }
    }

    private class ShareListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                ReplaySettings replaySettings = LanravoPreferences.instance(getActivity()).getReplaySettings();
                URI baseUrl = null;

                try {
                    // The base URL comes from stored replay settings; if it is missing or
                    // malformed, baseUrl stays null and the tap does nothing.
                    baseUrl = new URL(replaySettings.getShareBaseUrl()).toURI();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (baseUrl == null || mOpponent == null) return;
                // The appended path starts with "/", so resolve replaces the base path while
                // keeping scheme and host: a base path "/r" with match 7, player 3 and opponent 9
                // gives "/r/7/3/9".
                URI formattedUrl = baseUrl.resolve(baseUrl.getPath() + "/" + mMatch.getId()
                        + "/" + mMyPlayer.getId() + "/" + mOpponent.getId());

                if (formattedUrl == null) return;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = formattedUrl.toString();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, (shareBody != null) ? shareBody : NULL_REPLAY_STRING);
                try {
                    // Shows a chooser titled from resources; when no activity can handle the send
                    // intent, the error is only logged.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.skz_share_title)));
                } catch (ActivityNotFoundException ex) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Sharing error");
                }
            }
        }
    }

    //endregion

    public interface onChangeFragmentsListener {
        /**
         * Called by dismissSelf when the host is not HomeActivity and was not launched to show a
         * replay.
         */
        void showPLOW();
    }
}
