package com.lanravo.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.react.LanravoModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The leagues, as JS opens them (LanravoModule.gotoLeague, then gotoDestination("Leagues",
 * frame)) on the home screen of a returning player, against the stand-in server's leaderboards.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaguesTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void leaguesShowTheServersBoardsAndPlayers() throws Exception {
        HomeActivity home = openHome(host, "ann");
        ReactApplicationContext js = jsHost(home);
        LanravoModule module = new LanravoModule(js);
        // JS asks for the leagues tab (as a "leaderboard" push does); the tab lays the leagues over
        // its content frame.
        module.gotoLeague();
        assertEquals(Pair.create("switchToTab", (Object) "LEAGUES"), js.getEmittedEvents().get(js.getEmittedEvents().size() - 1));
        module.gotoDestination("Leagues", frame(), null);
        GameHost.settle();

        // A first visit: the one-time "leaderboards unlocked" overlay, with the cash league's prizes.
        assertInOrder(texts(GameHost.screen(home)), "$10.00", "in prizes", "guaranteed", "Next");
        GameHost.click(home, "Next");

        // The league cards: total prizes, the top three players and their prizes.
        assertInOrder(GameHost.texts(home), "$10.00", "Top players", "Ada", "$5", "Bram", "$3", "Cleo", "$2",
                "View all rankings", "Z League", "1000 Z", "Top players", "Cleo", "500 Z", "Ada", "300 Z", "Eli", "200 Z",
                "View all rankings");

        // The cash league's ranking: every player with the prize of their place.
        GameHost.click(home, "View all rankings");
        assertInOrder(GameHost.texts(home), "Cash League", "$10.00", "Top prizes", "$5", "$3", "$2",
                "Ada", "42", "$5", "Bram", "33", "$3", "Cleo", "21", "$2", "Dev", "12", "No prize", "Eli", "5", "No prize");

        // A player's row asks JS to show the player; their avatar opens their profile.
        RecyclerView list = detail(home).getView().findViewById(R.id.skz_leaderboard_list);
        row(list, "Ada").performClick();
        Pair<String, Object> event = js.getEmittedEvents().get(js.getEmittedEvents().size() - 1);
        assertEquals("ShowPlayerDetails", event.first);
        assertEquals("9001", ((ReadableMap) event.second).getString("user_id"));
        row(list, "Bram").findViewById(R.id.skz_leader_avatar).performClick();
        GameHost.settle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        assertTrue(shown instanceof ProfileFragment);
        assertTrue(texts(shown.getView()).contains("Bram"));
    }

    @Test
    public void eachLeagueCardShowsTheEndOfItsOwnBoard() throws Exception {
        JsonObject z = host.server.leaderboardData("302");
        z.addProperty("ends_at", "2031-06-08T00:00:00");
        host.server.putLeaderboard(z);
        HomeActivity home = openHome(host, "ann");
        new LanravoModule(jsHost(home)).gotoDestination("Leagues", frame(), null);
        GameHost.settle();
        GameHost.click(home, "Next");

        ViewGroup cards = home.findViewById(R.id.skz_leaderboard_home_container);
        assertTrue(ends(cards.getChildAt(0)).contains("2030"));
        assertTrue(ends(cards.getChildAt(1)).contains("2031"));
    }

    private static String ends(View card) {
        return ((TextView) card.findViewById(R.id.skz_leaderboard_ends)).getText().toString();
    }

    // Shared with the other leaderboard tests.

    /** Launch from the example game to the home screen of a returning player. */
    static HomeActivity openHome(GameHost host, String username) throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, username);
        GameHost.click(game, "Play");
        Activity home = host.follow(game);
        return (HomeActivity) home;
    }

    /** The JS host's bridge, with the home screen as its current activity. */
    static ReactApplicationContext jsHost(Activity home) {
        ReactApplicationContext js = new ReactApplicationContext(home.getApplication());
        js.onHostResume(home);
        return js;
    }

    /** The content frame that JS hands gotoDestination: tall enough to lay out every row. */
    static WritableNativeMap frame() {
        return frame(3000);
    }

    static WritableNativeMap frame(int height) {
        WritableNativeMap frame = new WritableNativeMap();
        frame.putDouble("x", 0);
        frame.putDouble("y", 0);
        frame.putDouble("width", 360);
        frame.putDouble("height", height);
        return frame;
    }

    static Fragment detail(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("LEAGUESDETAIL");
    }

    /** The list row that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text);
    }

    static List<String> texts(View view) {
        return GameHost.texts(view);
    }

    /** The texts hold the expected ones in this order (others may come between). */
    static void assertInOrder(List<String> texts, String... expected) {
        int at = 0;
        for (String text : texts) {
            if (at < expected.length && text.equals(expected[at])) {
                at++;
            }
        }
        assertTrue("expected " + java.util.Arrays.asList(expected) + " in order, missing from \"" +
                (at < expected.length ? expected[at] : "") + "\": " + texts, at == expected.length);
    }
}
