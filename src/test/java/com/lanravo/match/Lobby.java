package com.lanravo.match;

import android.app.Activity;
import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.react.ReactVersusManagerModule;
import com.lanravo.util.LanravoUserPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Starts matches as the lobby (the JS bundle, absent here) does: the match is joined on the server
 * (POST /v1/users/{id}/matches, the call JS makes), then handed to the game through the versus
 * module's join hand-off, with the tournament and the match as JS maps, by a test that plays the
 * JS host of the home screen.
 */
final class Lobby {

    final GameHost host;
    /** The home screen a match is handed over from. */
    Activity home;
    /** The last match joined, as the server answered the join. */
    JsonObject match;
    private ReactApplicationContext js;

    Lobby(GameHost host) {
        this.host = host;
    }

    /** A returning player launches the SDK from the example game and reaches the home screen. */
    Activity signIn(String username) throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, username);
        GameHost.click(game, "Play");
        home = host.follow(game);
        return home;
    }

    /** Joins a match of the tournament on the server; returns the match as the server keeps it. */
    JsonObject join(String tournamentId) {
        JsonObject tournamentJson = host.server.tournamentData(tournamentId);
        Tournament tournament = Tournament.createFromReadableMap(map(tournamentJson));
        String userId = LanravoUserPreferences.instance(home).getUser().getId();
        // A one-slot array the callback can write to. It holds a Match on success, a RetrofitError
        // on failure, and null until either arrives.
        final Object[] reply = new Object[1];
        // nanoTime makes this string differ on every join, including two joins in one test.
        ApiClient.getInstance(home).user().joinMatch(userId, "JOIN-" + System.nanoTime(),
                new UserApi.JoinMatch(home, tournament), new Callback<Match>() {
                    @Override
                    public void success(Match match, Response response) {
                        reply[0] = match;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        reply[0] = error;
                    }
                });
        // Blocks until either callback fills the slot.
        GameHost.waitFor(() -> reply[0] != null);
        // A failed join ends the test with the RetrofitError's text.
        if (!(reply[0] instanceof Match)) {
            throw new AssertionError("join failed: " + reply[0]);
        }
        // The match is reread from the server so callers get the server's JSON shape, which map()
        // converts for JS. The client's Match object is not used.
        match = serverMatch(((Match) reply[0]).getId());
        return match;
    }

    /** The match with that id as the server now keeps it. */
    JsonObject serverMatch(String matchId) {
        // A linear search by id. An id the server doesn't hold throws an AssertionError instead of
        // returning null.
        for (JsonElement serverMatch : host.server.matches()) {
            if (matchId.equals(serverMatch.getAsJsonObject().get("id").getAsString())) {
                return serverMatch.getAsJsonObject();
            }
        }
        throw new AssertionError("no match " + matchId + " on the server");
    }

    /** The signed-in player of the last match joined, as the server now keeps it. */
    JsonObject serverPlayer() {
        // Takes the first listed player as the signed-in one.
        return serverMatch(match.get("id").getAsString()).getAsJsonArray("players").get(0).getAsJsonObject();
    }

    /**
     * The JS side of the home screen's React root: started on first use, as if the bundle had
     * loaded (the instance manager builds the modules of the packages HomeActivity registered and
     * makes the context current); it lasts as long as the SDK's process.
     */
    ReactApplicationContext js() {
        // Built once per Lobby, against the home screen current at first use. versusModule resumes
        // it with whichever home is current later.
        if (js == null) {
            js = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            js.onHostResume(home);
            ((HomeActivity) home).getReactInstanceManager().setupReactContext(js);
        }
        return js;
    }

    /** The data of each event of that name emitted to JS so far, oldest first. */
    List<Object> jsEvents(String name) {
        List<Object> events = new ArrayList<>();
        // Holds the list's lock while copying, so an event emitted during the loop cannot break
        // the iteration.
        synchronized (js().getEmittedEvents()) {
            for (Pair<String, Object> event : js().getEmittedEvents()) {
                if (event.first.equals(name)) {
                    events.add(event.second);
                }
            }
        }
        return events;
    }

    /** The versus module of the JS host, with the home screen current. */
    ReactVersusManagerModule versusModule() {
        // lobby.home changes after every match, so the module is pointed at the current one before
        // each call.
        js().onHostResume(home);
        return js().getNativeModule(ReactVersusManagerModule.class);
    }

    /** JS's hand-off of a joined match to the game. */
    void handOver(String tournamentId, JsonObject match) {
        versusModule().passControlToPublisherForJoin(map(host.server.tournamentData(tournamentId)), map(match));
    }

    /** Joins a match, hands it over and returns the game activity that the SDK opened with it. */
    ExampleGameActivity play(String tournamentId) {
        handOver(tournamentId, join(tournamentId));
        return (ExampleGameActivity) host.follow(home);
    }

    /** A JSON object as a JS map (numbers are doubles, as the bridge hands them). */
    static WritableMap map(JsonObject object) {
        WritableMap map = new WritableNativeMap();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                map.putNull(key);
            } else if (value.isJsonObject()) {
                map.putMap(key, map(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                map.putArray(key, array(value.getAsJsonArray()));
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(key, value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                // Every number becomes a double. A long above 2^53, such as 9007199254740993,
                // arrives as 9007199254740992.
                map.putDouble(key, value.getAsDouble());
            } else {
                map.putString(key, value.getAsString());
            }
        }
        return map;
    }

    /**
     * Array elements are taken as objects, numbers or strings. Any other primitive is pushed
     * through getAsString, so a boolean arrives as "true".
     */
    private static WritableArray array(JsonArray values) {
        WritableArray array = new WritableNativeArray();
        for (JsonElement value : values) {
            if (value.isJsonObject()) {
                array.pushMap(map(value.getAsJsonObject()));
            } else if (value.getAsJsonPrimitive().isNumber()) {
                array.pushDouble(value.getAsDouble());
            } else {
                array.pushString(value.getAsString());
            }
        }
        return array;
    }
}
