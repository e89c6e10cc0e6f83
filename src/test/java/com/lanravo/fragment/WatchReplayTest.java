/*
 * Tests the replay screen driven from JS calls. home() opens the game, makes player "ann", follows
 * Play to HomeActivity and installs a resumed ReactApplicationContext for the JS calls. match()
 * builds the finished-match map JS would pass. It also registers each player's replay URL with
 * ShadowMediaPlayer as a 30-second clip with no preparation delay. gotoReplay calls LanravoModule
 * and advances the main looper 300 ms, so the delayed opening runs. The tests then read views, the
 * shadow video player and started intents to check names, prize text, playback, full screen and
 * the shared link.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.activity.FullScreenVideoActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.VideoControllerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WatchReplayTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds a player entry with the keys the match's "players" list and gotoReplay both use.
     */
    private static WritableMap player(String id, String userId, String name, String replayUrl) {
        WritableMap player = Arguments.createMap();
        player.putString("id", id);
        player.putString("user_id", userId);
        player.putString("name", name);
        player.putString("replay_url", replayUrl);
        return player;
    }

    /**
     * Depth-first, checking the view before its children, so it returns the first match in layout
     * order; null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The controller's buttons: play/pause first, full screen last. */
    private static ImageButton button(VideoControllerView controller, boolean first) {
        // Assumes the controller's first child is a ViewGroup holding ImageButtons at both ends;
        // any other layout throws ClassCastException here.
        ViewGroup bar = (ViewGroup) controller.getChildAt(0);
        return (ImageButton) bar.getChildAt(first ? 0 : bar.getChildCount() - 1);
    }

    /** Ann on the home screen, its JS running (the bundle's load made its React context current). */
    private HomeActivity home() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        HomeActivity home = (HomeActivity) host.follow(game);
        ReactApplicationContext js = new ReactApplicationContext(home.getApplication());
        // Resumed with the home activity before it is handed to the instance manager, so the
        // context already has a current activity when it becomes current.
        js.onHostResume(home);
        home.getReactInstanceManager().setupReactContext(js);
        return home;
    }

    /** A finished match as the server lists it to JS; the players' videos are known to the media player. */
    private static WritableMap match(HomeActivity home, String id, int tournamentId, WritableMap... players) {
        WritableMap match = Arguments.createMap();
        match.putString("id", id);
        // Marks the match COMPLETED, matching the finished match these tests replay.
        match.putString("category", "COMPLETED");
        match.putInt("tournament_id", tournamentId);
        WritableArray list = Arguments.createArray();
        for (WritableMap player : players) {
            list.pushMap(player);
            // MediaInfo takes a duration of 30000 ms and a preparation delay of 0. The shadow
            // player only knows sources registered this way, under the same Uri the replay will
            // open.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, Uri.parse(player.getString("replay_url"))),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        match.putArray("players", list);
        return match;
    }

    /** JS's gotoReplay; the replay opens 300 ms later. */
    private static void gotoReplay(WritableMap match, WritableMap playerOne, WritableMap playerTwo) {
        LanravoModule.getInstance().gotoReplay(match, playerOne, playerTwo);
        // Runs the task posted 300 ms ahead, then settles whatever it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GameHost.settle();
    }

    /**
     * JS opens the replay of a finished cash match: both players' videos play side by side with
     * the prize from the match's tournament; the opponent's video goes full screen; Share sends
     * the replay's link.
     */
    @Test
    public void replayOfAMatchPlaysBothVideosAndSharesItsLink() throws Exception {
        HomeActivity home = home();
        String annId = host.server.user("ann").get("id").getAsString();
        String annVideo = host.server.url() + "/videos/ann-5001.mp4";
        String bobVideo = host.server.url() + "/videos/bob-5001.mp4";
        // Match 5001 in tournament 201, with ann (player 11) as the left player and bob (player
        // 12, user 2042) as the opponent.
        WritableMap match = match(home, "5001", 201, player("11", annId, "ann", annVideo), player("12", "2042", "bob", bobVideo));

        gotoReplay(match, player("11", annId, "ann", annVideo), player("12", "2042", "bob", bobVideo));

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof WatchReplayFragment);
        // "$1.80" is the prize text expected for tournament 201.
        assertTrue(GameHost.texts(home).containsAll(Arrays.asList("ann", "bob", "$1.80")));

        // the video surfaces come up: each player's video is prepared and plays
        for (int id : new int[]{R.id.my_video_surface_view, R.id.opponent_video_surface_view}) {
            SurfaceView surface = home.findViewById(id);
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
        GameHost.settle();
        ViewGroup opponentFrame = home.findViewById(R.id.opponent_video_frame_layout);
        // Tapping the frame brings up its VideoControllerView, which find then locates inside the
        // frame.
        opponentFrame.performClick();
        ImageButton playPause = button(find(opponentFrame, VideoControllerView.class), true);
        // The play/pause button shows the pause icon, which means the opponent's video is playing.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        button(find(opponentFrame, VideoControllerView.class), false).performClick();
        // The last controller button opens full screen, and the activity it starts must be
        // FullScreenVideoActivity.
        Activity fullScreen = host.follow(home);
        assertEquals(FullScreenVideoActivity.class, fullScreen.getClass());
        VideoView video = find(fullScreen.getWindow().getDecorView(), VideoView.class);
        ShadowVideoView shadowVideo = shadowOf(video);
        // Full screen plays the opponent's URL, bob's, not ann's.
        assertEquals(bobVideo, shadowVideo.getVideoURIString());
        // Preparation is fired by hand; START means the activity called start() once prepared.
        shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        home.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share goes through a chooser, so the SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link is built from the match id followed by the left and right player ids: 5001,
        // then 11, then 12.
        assertEquals(host.server.url() + "/replays/5001/11/12", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * JS passes the match alone, of two other players (as from a scoreboard): the first player's
     * video is the left one and the link shares it against the second; a Z tournament's prize is in Z.
     */
    @Test
    public void replayOfOtherPlayersZMatch() throws Exception {
        HomeActivity home = home();
        String url = host.server.url() + "/videos/";
        WritableMap match = match(home, "5002", 102, player("21", "3001", "cat", url + "cat-5002.mp4"),
                player("22", "3002", "dan", url + "dan-5002.mp4"));

        // With both players null, the players' order comes from the match's own list: cat (21) on
        // the left, dan (22) on the right.
        gotoReplay(match, null, null);
        // "Z 90" is the prize text expected for tournament 102, shown in Z.
        assertTrue(GameHost.texts(home).containsAll(Arrays.asList("cat", "dan", "Z 90")));
        home.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link follows the list order, so cat's id 21 comes before dan's id 22.
        assertEquals(host.server.url() + "/replays/5002/21/22", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
