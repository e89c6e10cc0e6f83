/*
 * Drives the live event end to end. A player starts from the example game and reaches the home
 * screen. Three accounts then create and join one match in tournament 203 and report their scores
 * through raw HTTP calls to the host's server. The test fetches the event by its code and the
 * match by its id through the app's own API client. It then shows the rules dialog and a
 * scoreboard on the home screen and checks their visible texts, the stored "don't show again" flag
 * and the player modal. The texts helper reads labels depth first, so each expected list follows
 * view order.
 */
package com.lanravo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The live event's rules (LiveEventRuleDialog) and scoreboard (EventScoreboardItemAdapter and
 * its holder). Nothing in the first commit opens them, so they are shown on the home screen, the
 * activity their replay button returns to, with the live event and its match as the server holds
 * them: the tournament found by its match code, the match that three players' devices played.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveEventTest {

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
    public void theLiveEventsRulesAndScoreboardShowWhatTheServerHolds() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        HomeActivity home = (HomeActivity) host.follow(game);
        // Ann already exists from newPlayer, so only bob and cleo are created. The returned id
        // belongs to the one match that all three joined.
        String matchId = playLiveEvent(game, new String[]{"ann", "bob", "cleo"}, new int[]{700, 500, 900});

        // The rules: the event found by its code, its prizes by place; "don't show again" kept.
        final Tournament[] event = new Tournament[1];
        ApiClient.getInstance(home).api().getTournamentsByCode("application/json", "LIVE42", new Callback<Tournament[]>() {
            @Override
            public void success(Tournament[] tournaments, Response response) {
                // Only the first tournament returned for the code is used.
                event[0] = tournaments[0];
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        // The callback arrives off the test thread, so waitFor polls until it has filled the slot.
        GameHost.waitFor(() -> event[0] != null);
        final List<String> seen = new ArrayList<>();
        LiveEventRuleDialog rules = LiveEventRuleDialog.newInstance();
        rules.setTournament(event[0]);
        // The listener receives the tournament when OK is tapped, so the list records which event
        // the player acknowledged.
        rules.setListener(tournament -> seen.add(tournament.getId()));
        rules.show(home.getSupportFragmentManager(), "rules");
        GameHost.settle();
        assertEquals(Arrays.asList("Friday Night Live", "1st place", "$4.00", "2nd place", "$2.00", "Do not show this again", "OK"),
                texts(GameHost.screen(home)));
        GameHost.click(home, "Do not show this again");
        GameHost.click(home, "OK");
        // A single entry shows that OK called the listener exactly once.
        assertEquals(Arrays.asList("203"), seen);
        // The flag is stored in the settings file under a key built from the tournament id 203.
        assertTrue(home.getSharedPreferences(LanravoPreferences.SETTINGS_FILE_NAME, 0).getBoolean("hasSeenLiveEventRulesSKZ_203", false));
        // Shown again and turned, the rules still show the event.
        rules = LiveEventRuleDialog.newInstance();
        rules.setTournament(event[0]);
        rules.show(home.getSupportFragmentManager(), "rules");
        GameHost.settle();
        // Recreating the activity rebuilds the shown dialog from saved fragment state. The old
        // home instance is replaced, so the new one is fetched before its screen is read.
        home.recreate();
        GameHost.settle();
        home = HomeActivity.getHomeActivity();
        assertEquals("Friday Night Live", texts(GameHost.screen(home)).get(0));
        GameHost.click(home, "OK");

        // The scoreboard: the match's players by place, with their scores and the event's prizes.
        final Match[] match = new Match[1];
        String annId = host.server.user("ann").get("id").getAsString();
        ApiClient.getInstance(home).user().getMatch(annId, matchId, new Callback<Match>() {
            @Override
            public void success(Match m, Response response) {
                match[0] = m;
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        GameHost.waitFor(() -> match[0] != null);
        Player ann = null;
        // Ann's player entry is picked out by user id and passed to the adapter alongside the full
        // player list.
        for (Player player : match[0].getPlayers()) {
            if (player.getUserId().equals(annId)) {
                ann = player;
            }
        }
        RecyclerView scoreboard = new RecyclerView(home);
        scoreboard.setLayoutManager(new LinearLayoutManager(home));
        scoreboard.setAdapter(new EventScoreboardItemAdapter(match[0], match[0].getPlayers(), ann, event[0].getCustomPrizes(),
                event[0].getPrizes(), LanravoUserPreferences.instance(home).getUser(), false, home));
        ViewGroup frame = home.findViewById(R.id.inner_fragment_content);
        // A fixed height of 2000 pixels gives the RecyclerView room to lay out all three rows,
        // since it only creates views for rows that fit.
        frame.addView(scoreboard, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        GameHost.settle();
        // Rows are ordered by score, high to low: cleo 900, ann 700, bob 500. The first two places
        // take the event's $4.00 and $2.00 prizes, and the third place shows No prize.
        assertEquals(Arrays.asList("cleo", "900 Z", "$4.00", "ann", "700 Z", "$2.00", "bob", "500 Z", "No prize"),
                texts(scoreboard));

        // A player's row: their name, score and the match's day; no replays were recorded.
        scoreboard.getChildAt(2).performClick();
        // The row at index 2 is bob's, the third place, so the modal shows bob's name and score.
        GameHost.settle();
        View modal = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("bob", ((TextView) modal.findViewById(R.id.modal_view_username)).getText().toString());
        assertEquals("500 Z", ((TextView) modal.findViewById(R.id.modal_view_medal_count)).getText().toString());
        assertTrue(((TextView) modal.findViewById(R.id.modal_view_match_info)).getText().length() > 0);
        View replay = modal.findViewById(R.id.replayButton);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        // With nothing recorded, tapping replay hides the button instead of opening a replay.
        assertEquals(View.GONE, replay.getVisibility());
    }

    /**
     * The live event played on the players' devices: the first joins by the event, the others
     * join that match, then each reports a score. Returns the match id.
     */
    private String playLiveEvent(ExampleGameActivity game, String[] usernames, int[] scores) throws IOException {
        // The client header is the game id with an empty password. Both user creation and the
        // token request use it.
        String basic = "Basic " + Base64.getEncoder().encodeToString((LanravoPreferences.instance(game).getGameId() + ":").getBytes());
        String matchId = null;
        for (int i = 0; i < usernames.length; i++) {
            // A user already on the server is reused, so players made earlier through the app fit
            // into the loop.
            if (host.server.user(usernames[i]) == null) {
                call("POST", "/v1/users", basic, "{\"username\":\"" + usernames[i] + "\",\"password\":\"" + GameHost.PASSWORD + "\"}");
            }
            String userId = host.server.user(usernames[i]).get("id").getAsString();
            // Each player gets a password-grant token of their own, so every match call below is
            // made as that player.
            String bearer = "Bearer " + call("POST", "/v1/oauth/token", basic, "grant_type=password&username=" + usernames[i]
                    + "&password=" + GameHost.PASSWORD).get("access_token").getAsString();
            // The first player opens a new match in tournament 203. Later players join that match
            // by its id, so all of them end up in the same match.
            JsonObject match = matchId == null
                    ? call("POST", "/v1/users/" + userId + "/matches", bearer, "{\"tournament\":\"203\"}")
                    : call("POST", "/v1/users/" + userId + "/matches/" + matchId + "/players", bearer, "{}");
            matchId = match.get("id").getAsString();
            // The response lists every player in the match, so the caller's own entry is found by
            // user_id before its score is patched.
            for (JsonElement player : match.getAsJsonArray("players")) {
                if (userId.equals(player.getAsJsonObject().get("user_id").getAsString())) {
                    call("PATCH", "/v1/users/" + userId + "/matches/" + matchId + "/players/" + player.getAsJsonObject().get("id").getAsString(),
                            bearer, "{\"score\":" + scores[i] + "}");
                }
            }
        }
        return matchId;
    }

    private JsonObject call(String method, String path, String auth, String body) throws IOException {
        // A JSON body starts with a brace. Anything else, here the token form, is sent
        // form-encoded.
        MediaType type = MediaType.parse(body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        Request request = new Request.Builder().url(host.server.url() + path).header("Authorization", auth)
                .method(method, RequestBody.create(type, body)).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            // A failed call throws with the method, path, status and body, so the test fails with
            // the server's reason.
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + path + ": " + response.code() + " " + text);
            }
            return new JsonParser().parse(text).getAsJsonObject();
        }
    }

    /**
     * Collects the trimmed, non-blank text of visible TextViews, depth first. A view that isn't
     * VISIBLE hides its whole subtree, even children that are marked visible.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
                texts.add(((TextView) view).getText().toString().trim());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
