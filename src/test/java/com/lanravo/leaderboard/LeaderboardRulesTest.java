/*
 * Tests the rules of the leagues through the home screen of a returning player. Each test starts a
 * GameHost and opens the home screen with LeaguesTest's helpers. It then edits a leaderboard's
 * JSON on host.server (leaderboardData, then putLeaderboard) before opening the "Leagues"
 * destination through LanravoModule. After that it settles and compares the screen's texts.
 * Setting setSeenLeaderboards(true) skips the one-time unlocked overlay. Tests that leave it unset
 * see that overlay first and click Next past it. The server's recorded requests let one test check
 * how the ranking pages.
 */
package com.lanravo.leaderboard;

import static com.lanravo.leaderboard.LeaguesTest.assertInOrder;
import static com.lanravo.leaderboard.LeaguesTest.frame;
import static com.lanravo.leaderboard.LeaguesTest.jsHost;
import static com.lanravo.leaderboard.LeaguesTest.openHome;
import static com.lanravo.leaderboard.LeaguesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.LeaderboardCongratsFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the leagues rest on, against the stand-in server's leaderboards. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardRulesTest {

    /**
     * A fresh host for every test, started in setUp and stopped in tearDown, so server edits never
     * leak between tests.
     */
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
    public void rankOrdinals() {
        // Paired by index with places. Places 11 to 13 take "th" while 21 to 23 take "st", "nd"
        // and "rd", and 101 and 111 come back as bare numbers with no suffix.
        String[] expected = {"1st", "2nd", "3rd", "4th", "10th", "11th", "12th", "13th", "21st", "22nd", "23rd", "99th", "101", "111"};
        int[] places = {1, 2, 3, 4, 10, 11, 12, 13, 21, 22, 23, 99, 101, 111};
        for (int i = 0; i < places.length; i++) {
            assertEquals(expected[i], Leaderboard.getPlaceString(RuntimeEnvironment.getApplication(), places[i]));
        }
    }

    @Test
    public void aFinishedSeasonCongratulatesOnceThenShowsTheWinners() throws Exception {
        HomeActivity home = openHome(host, "ann");
        // Starts from board 302's JSON and gives it id 299 and state ENDED, so the finished season
        // sits beside the current Z league, which still shows after Done.
        JsonObject ended = host.server.leaderboardData("302");
        ended.addProperty("id", "299");
        ended.addProperty("state", "ENDED");
        // Ann at place 12 with 40 winnings appears later as "12TH", "ann", "40 Z" on the winners
        // screen.
        ended.getAsJsonArray("players").add(player("2999", annId(), "ann", 12, 40));
        host.server.putLeaderboard(ended);
        // With the overlay marked as seen, the first thing shown is the congratulation for the
        // ended board.
        LanravoUserPreferences.instance(home).setSeenLeaderboards(true);
        LanravoModule module = new LanravoModule(jsHost(home));
        module.gotoDestination("Leagues", frame(), null);
        GameHost.settle();

        // The player's place with its ordinal; no prize below third place.
        assertEquals(Arrays.asList("12TH", "Next"), texts(congrats(home).getView()));
        // Next moves from the congratulation to the winners screen.
        GameHost.click(home, "Next");
        // The winners: the top three with their prizes and medals, and the player's own place.
        assertEquals(Arrays.asList("Z League Results", "Cleo", "500 Z", "2400 Z", "Ada", "300 Z", "1800 Z",
                "Eli", "200 Z", "950 Z", "12TH", "ann", "40 Z", "Share", "Done"), texts(GameHost.screen(home)));
        // Share: a picture of the winners, offered to the apps that send.
        GameHost.click(home, "Share");
        // The Share click starts a chooser, and the send intent itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out the league winners!", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture must have been written to a file that is not empty.
        assertTrue(new File(picture.getPath()).length() > 0);
        GameHost.click(home, "Done");
        assertNull(congrats(home));
        assertInOrder(GameHost.texts(home), "$10.00", "Ada", "View all rankings", "Z League", "Cleo", "View all rankings");

        // Once per season: the leagues opened again don't congratulate again.
        module.gotoDestination("Stream", null, null);
        // Each navigation is settled before the next one, so the destination is in place when the
        // following step acts on it.
        GameHost.settle();
        module.gotoDestination("Leagues", frame(), null);
        GameHost.settle();
        assertInOrder(GameHost.texts(home), "$10.00", "Ada", "View all rankings", "Z League", "Cleo", "View all rankings");
        assertNull(congrats(home));

        // A finished cash season: each winner's winnings in dollars, as the prizes beside them.
        JsonObject cashEnded = host.server.leaderboardData("301");
        // A new id, 300, makes this a different finished season, so the congratulation comes once
        // more. Ann's 2 in winnings shows as "$2" in the cash format.
        cashEnded.addProperty("id", "300");
        cashEnded.addProperty("state", "ENDED");
        cashEnded.getAsJsonArray("players").add(player("3009", annId(), "ann", 12, 2));
        host.server.putLeaderboard(cashEnded);
        module.gotoDestination("Stream", null, null);
        GameHost.settle();
        module.gotoDestination("Leagues", frame(), null);
        GameHost.settle();
        GameHost.click(home, "Next");
        // The cash winners show whole dollars ("$5", "$42") with no Z sign.
        assertEquals(Arrays.asList("Cash League Results", "Ada", "$5", "$42", "Bram", "$3", "$33", "Cleo", "$2", "$20",
                "12TH", "ann", "$2", "Share", "Done"), texts(GameHost.screen(home)));
    }

    @Test
    public void theRankingPagesForwardAndBackFiftyAtATime() throws Exception {
        HomeActivity home = openHome(host, "ann");
        JsonObject cash = host.server.leaderboardData("301");
        JsonArray players = new JsonArray();
        // 160 players, where place p gets id "p" + p, user id "u" + p and winnings 200 - p. The
        // order is therefore the same by place and by winnings.
        for (int place = 1; place <= 160; place++) {
            players.add(player("p" + place, "u" + place, "Player " + place, place, 200 - place));
        }
        cash.add("players", players);
        host.server.putLeaderboard(cash);
        LanravoUserPreferences.instance(home).setSeenLeaderboards(true);
        // A short 480-high frame lays out only a few rows, so scrolling can reach the list's edges
        // and trigger paging.
        new LanravoModule(jsHost(home)).gotoDestination("Leagues", frame(480), null);
        GameHost.settle();
        GameHost.click(home, "View all rankings");
        RecyclerView list = LeaguesTest.detail(home).getView().findViewById(R.id.skz_leaderboard_list);
        assertEquals(places(1, 50), places(list));

        // Near the bottom, the next 50; the list keeps about 100, dropping the top.
        list.scrollBy(0, 100000);
        GameHost.settle();
        // The first scroll adds places 51 to 100 to the first 50.
        assertEquals(places(1, 100), places(list));
        list.scrollBy(0, 100000);
        GameHost.settle();
        // The second scroll loads 101 to 150 and drops 1 to 50, so 100 players stay in the list.
        assertEquals(places(51, 150), places(list));
        // Near the top, the 50 before; the bottom is dropped.
        list.scrollBy(0, -100000);
        GameHost.settle();
        // Scrolling up loads 1 to 50 again and drops 101 to 150.
        assertEquals(places(1, 100), places(list));

        // The card asked for the whole list; the ranking pages by the edge players' ids.
        List<String> queries = new ArrayList<>();
        // Only the requests for board 301's players count here, in the order the server received
        // them.
        for (JsonElement request : host.server.requests()) {
            if ("/v1/leaderboards/301/players".equals(request.getAsJsonObject().get("path").getAsString())) {
                queries.add(request.getAsJsonObject().get("query").toString());
            }
        }
        // Traced: the card's unpaged "{}", then the first 50, then starting_after p50 (the last
        // player loaded) for 51 to 100, then starting_after p100 for 101 to 150. Last comes
        // ending_before p51, the first player kept, which loads 1 to 50.
        assertEquals(Arrays.asList("{}", "{\"limit\":\"50\"}", "{\"limit\":\"50\",\"starting_after\":\"p50\"}",
                "{\"limit\":\"50\",\"starting_after\":\"p100\"}", "{\"ending_before\":\"p51\",\"limit\":\"50\"}"), queries);
    }

    @Test
    public void cashAndZLeaguesShowTheirOwnPrizes() throws Exception {
        HomeActivity home = openHome(host, "ann");
        JsonObject cash = host.server.leaderboardData("301");
        // The third cash prize becomes 0.50, and the total 8.50 is 5 + 3 + 0.50.
        cash.getAsJsonArray("prizes").get(2).getAsJsonObject().addProperty("amount", 0.50);
        cash.addProperty("total_prizes", 8.50);
        host.server.putLeaderboard(cash);
        JsonObject z = host.server.leaderboardData("302");
        // A fourth Z prize of 100 gives a paid place with no fourth player, and the total 1100 is
        // 500 + 300 + 200 + 100.
        z.getAsJsonArray("prizes").add(new JsonParser().parse("{\"place\": 4, \"amount\": 100}"));
        z.addProperty("total_prizes", 1100);
        host.server.putLeaderboard(z);
        LanravoUserPreferences.instance(home).setSeenLeaderboards(true);
        new LanravoModule(jsHost(home)).gotoDestination("Leagues", frame(), null);
        GameHost.settle();
        // Amounts under a dollar and the total keep their cents ("$0.50", "$8.50"), while
        // whole-dollar prizes show as "$5".
        assertInOrder(GameHost.texts(home), "$8.50", "Ada", "$5", "Bram", "$3", "Cleo", "$0.50", "View all rankings",
                "Z League", "1100 Z", "Cleo", "500 Z", "Ada", "300 Z", "Eli", "200 Z", "View all rankings");

        // Cash: dollars, whole above one dollar, and no Z sign.
        GameHost.click(home, "View all rankings");
        List<String> ranking = GameHost.texts(home);
        assertInOrder(ranking, "Cash League", "$8.50", "Ada", "$5", "Bram", "$3", "Cleo", "$0.50", "Dev", "No prize", "Eli", "No prize");
        // The Z sign string must not appear anywhere in the cash ranking.
        assertFalse(ranking.contains("\uD83C\uDD69"));

        // Z: Z prizes with their sign; a prize place nobody holds yet shows as an open spot.
        home.onBackPressed();
        GameHost.settle();
        // Index 1 is the Z card's "View all rankings", since the cards are laid out cash first, as
        // the order checks above show.
        viewAllRankings(home).get(1).performClick();
        GameHost.settle();
        // Every Z prize is followed by the Z sign, and place 4, which nobody holds, shows "OPEN"
        // with its 100 Z.
        assertInOrder(GameHost.texts(home), "Z League", "1100 Z", "Cleo", "500 Z", "\uD83C\uDD69", "Ada", "300 Z", "\uD83C\uDD69",
                "Eli", "200 Z", "\uD83C\uDD69", "OPEN", "100 Z", "\uD83C\uDD69");
    }

    @Test
    public void leaguesWithoutPrizesLeaveThemOut() throws Exception {
        HomeActivity home = openHome(host, "ann");
        JsonObject cash = host.server.leaderboardData("301");
        // An empty prizes array and a zero total make the cash league one without prizes.
        cash.add("prizes", new JsonArray());
        cash.addProperty("total_prizes", 0);
        host.server.putLeaderboard(cash);
        JsonObject ended = host.server.leaderboardData("302");
        // Id 298 makes a finished board from the Z league's data, with no prizes and ann at place
        // 2.
        ended.addProperty("id", "298");
        ended.addProperty("state", "ENDED");
        ended.add("prizes", new JsonArray());
        ended.addProperty("total_prizes", 0);
        JsonArray players = new JsonArray();
        players.add(player("2981", "9003", "Cleo", 1, 30));
        players.add(player("2982", annId(), "ann", 2, 20));
        ended.add("players", players);
        host.server.putLeaderboard(ended);
        // setSeenLeaderboards is not called here, so the unlocked overlay comes before the
        // congratulation.
        LanravoModule module = new LanravoModule(jsHost(home));
        module.gotoDestination("Leagues", frame(), null);
        GameHost.settle();

        // The unlocked overlay tells of the Z league's prizes, the cash league having none.
        assertInOrder(texts(GameHost.screen(home)), "1000 Z", "in prizes", "guaranteed", "Earn one Z medal to take part.");
        GameHost.click(home, "Next");
        // The finished season without prizes: a place, no winnings; winners without prizes.
        assertEquals(Arrays.asList("Congratulations!", "Next"), texts(congrats(home).getView()));
        GameHost.click(home, "Next");
        // The winners screen has no title or prize rows, only each player's winnings in Z.
        assertEquals(Arrays.asList("Cleo", "30 Z", "ann", "20 Z", "Share", "Done"), texts(GameHost.screen(home)));
        GameHost.click(home, "Done");

        // The cash card and ranking show players, no prizes.
        List<String> cards = GameHost.texts(home);
        assertInOrder(cards, "Ada", "42", "Bram", "33", "Cleo", "21", "View all rankings", "Z League", "1000 Z", "Top players");
        // "Top players" appears once because only the Z card, which has prizes, keeps that
        // heading.
        assertEquals(1, Collections.frequency(cards, "Top players"));
        assertFalse(cards.contains("$0.00"));
        GameHost.click(home, "View all rankings");
        List<String> ranking = GameHost.texts(home);
        assertInOrder(ranking, "Cash League", "Ada", "42", "Bram", "33", "Cleo", "21", "Dev", "12", "Eli", "5");
        for (String text : ranking) {
            // The failing text is the assertion's message, so a failure names the offending text.
            assertFalse(text, text.startsWith("$") || text.equals("No prize") || text.contains("prizes"));
        }
    }

    @Test
    public void aLockedLeagueTellsHowManyGamesUnlockIt() throws Exception {
        HomeActivity home = openHome(host, "ann");
        JsonObject cash = host.server.leaderboardData("301");
        // A locked board with games_to_unlock 3 gives the "Play 3 more games" message in place of
        // Next.
        cash.addProperty("locked", true);
        cash.addProperty("games_to_unlock", 3);
        host.server.putLeaderboard(cash);
        new LanravoModule(jsHost(home)).gotoDestination("Leagues", frame(), null);
        GameHost.settle();
        // An exact match: the locked overlay is all that the home screen shows, with no cards
        // behind it.
        assertEquals(Arrays.asList("$10.00", "in prizes", "guaranteed", "Play 3 more games to unlock this league."),
                GameHost.texts(home));
    }

    /**
     * Both ends are included, so places(1, 50) holds 50 numbers.
     */
    private static List<Integer> places(int first, int last) {
        List<Integer> places = new ArrayList<>();
        for (int place = first; place <= last; place++) {
            places.add(place);
        }
        return places;
    }

    /** The places of the players in the ranking's list (the stand-in's u1..u160). */
    private static List<Integer> places(RecyclerView list) {
        LeaderboardAdapter adapter = (LeaderboardAdapter) list.getAdapter();
        List<Integer> places = new ArrayList<>();
        for (int place = 1; place <= 160; place++) {
            // A player carrying only user_id is enough for the adapter lookup, and a negative
            // position counts as not in the list.
            Leaderboard.Player player = Lanravo.GSON.fromJson("{\"user_id\": \"u" + place + "\"}", Leaderboard.Player.class);
            if (adapter.getPositionOfPlayer(player) >= 0) {
                places.add(place);
            }
        }
        return places;
    }

    private static List<View> viewAllRankings(HomeActivity home) {
        ArrayList<View> found = new ArrayList<>();
        // The card order on screen gives the order of the found views, which the Z test relies on.
        home.getWindow().getDecorView().findViewsWithText(found, "View all rankings", View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private String annId() {
        // Ann's server-side id, so the players added to ended boards match the signed-in user.
        return host.server.user("ann").get("id").getAsString();
    }

    private static JsonObject player(String id, String userId, String name, int place, float winnings) {
        JsonObject player = new JsonObject();
        player.addProperty("id", id);
        player.addProperty("user_id", userId);
        player.addProperty("name", name);
        player.addProperty("place", place);
        player.addProperty("winnings", winnings);
        player.addProperty("updated_at", "2030-01-03T10:00:00Z");
        return player;
    }

    /**
     * Returns the first congratulation fragment held by the home screen, or null when none is
     * left, which is how the tests check that it has closed.
     */
    private static Fragment congrats(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LeaderboardCongratsFragment) {
                return fragment;
            }
        }
        return null;
    }
}
