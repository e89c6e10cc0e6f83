/*
 * Drives a signed-in player through the SDK against a local test server and checks each request
 * that server records. setUp opens the example game, creates a player, taps Play and follows it
 * into the home screen, so every test starts with a grant already stored in preferences. tearDown
 * stops the host. The tests read the server's request log through last and indexOf; each logged
 * request is a JSON object with method, path, status, form and lower-cased headers. They wait on
 * Retrofit and React Native answers with GameHost.waitFor, which lets the main looper run, and
 * answer is reused by LocationHeaderTest.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.network.NetworkingModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.model.Match;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.LoginUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The authenticated API session against the stand-in server (game.lanravo.com, a host of the
 * SDK's own domain): the game's Basic credentials for the OAuth calls, the player's Bearer token
 * and the SDK's headers on the other native calls and on JS's calls, the token refresh on a 401
 * with the call retried, and the sign-in prompt when the refresh is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {

    /**
     * Started fresh in each setUp and stopped in tearDown. Its server field holds the request log
     * and the users that the asserts read.
     */
    private GameHost host;
    /**
     * The home screen reached by Play. Its context feeds the preferences, the API client and the
     * React contexts that the tests build.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        // follow returns the activity that the game launched, and the cast fails if Play opened
        // anything other than the home screen.
        home = (HomeActivity) host.follow(game);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signInUsesTheGameCredentialsAndLaterCallsTheBearerTokenAndHeaders() {
        LanravoPreferences prefs = LanravoPreferences.instance(home);
        String gameId = prefs.getGameId();
        // last returns the newest matching request, and the asserts below show that it is the
        // password grant made when the player signed in.
        JsonObject token = last("POST", "/v1/oauth/token");
        // The Basic value is the game id followed by a colon and an empty secret, Base64-encoded
        // without line breaks. For example, a game id of g1 gives "Basic " plus the encoding of
        // "g1:".
        assertEquals("Basic " + Base64.encodeToString((gameId + ":").getBytes(), Base64.NO_WRAP), header(token, "Authorization"));
        assertEquals("password", token.getAsJsonObject("form").get("grant_type").getAsString());
        assertEquals("sdk", token.getAsJsonObject("form").get("scope").getAsString());

        // The home screen's own calls: the settings it stores, the signed-in user.
        assertEquals("5", prefs.getSetting(GameSetting.HEARTBEAT_SECONDS));
        // The stored user must carry the id that the server gave the player, which shows that the
        // user call's answer was saved.
        assertEquals(host.server.user("ann").get("id").getAsString(), LanravoUserPreferences.instance(home).getUser().getId());
        // Built from the stored grant, so the header checks also prove that the grant in
        // preferences is the one in use.
        String bearer = "Bearer " + prefs.getGrant().accessToken;
        // The ads call stands for a native call made by the home screen, and assertSdkHeaders
        // checks every SDK header on it.
        assertSdkHeaders(last("GET", "/v1/ads/mopub"), bearer, gameId);

        // JS's fetch goes through the networking module that HomeActivity registers.
        ReactApplicationContext context = new ReactApplicationContext(home);
        // The loop keeps the last NetworkingModule that the package creates. The package is built
        // on this test's own context, so the module's events land where answer looks for them.
        NetworkingModule networking = null;
        for (NativeModule module : new LanravoMainReactPackage().createNativeModules(context)) {
            if (module instanceof NetworkingModule) {
                networking = (NetworkingModule) module;
            }
        }
        // Request id 7 must match the id passed to answer. No headers and no body are passed, so
        // any Authorization or SDK header on the recorded request was added by the SDK's client.
        networking.sendRequest("GET", prefs.getLanravoGameUrl() + "/v1/user", 7, new WritableNativeArray(), null);
        // Index 1 of the response event is the status, following answer's [id, status, url]
        // layout.
        assertEquals(200, answer(context, 7).getInt(1));
        assertSdkHeaders(last("GET", "/v1/user"), bearer, gameId);
    }

    /** An expired access token: the call gets 401, the SDK refreshes the grant and sends it again. */
    @Test
    public void expiredTokenIsRefreshedAndTheScoreReportRetried() {
        // To report a score, the test needs a real match that holds a player entry. It reads the
        // categories, joins the first tournament of the first category, and waits on each Result
        // in turn.
        ApiClient client = ApiClient.getInstance(home);
        LanravoPreferences prefs = LanravoPreferences.instance(home);
        User me = LanravoUserPreferences.instance(home).getUser();
        Result<TournamentCategory[]> categories = new Result<>();
        client.api().getTournamentCategories(categories);
        Result<Match> joined = new Result<>();
        client.user().joinMatch(me.getId(), "JOIN-1", new UserApi.JoinMatch(home, categories.get()[0].getTournaments().get(0)), joined);
        Match match = joined.get();

        // Kept so that its refresh token can be compared with the one sent, and its access token
        // with the new grant.
        OAuthApi.Grant expired = prefs.getGrant();
        // From here the server answers the old access token with 401, while the refresh token
        // still works.
        host.server.expireAccessTokens("ann");
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = new BigDecimal("1234.5");
        Result<HashMap> reported = new Result<>();
        // The third id is the signed-in user's player entry in that match, and SUBMIT-1 is the
        // transaction id.
        client.user().updateScore(me.getId(), match.getId(), match.getPlayerByUser(me).getId(), "SUBMIT-1", patch, reported);
        // get returns only after the callback has run, and it throws on failure, so reaching this
        // assert means the caller saw the retried call succeed.
        assertNotNull(reported.get().get("players"));

        JsonArray requests = host.server.requests();
        // Each search starts at the previous hit, so the three calls must appear in this order.
        // For example, a refused PATCH at 5, a token call at 6 and a successful PATCH at 7 give 5,
        // 6 and 7.
        int refused = indexOf(requests, "PATCH", "/players/", 401, 0);
        int refresh = indexOf(requests, "POST", "/v1/oauth/token", 200, refused);
        int retried = indexOf(requests, "PATCH", "/players/", 200, refresh);
        // A missing refused call gives -1, which refused >= 0 catches. The later searches clamp a
        // -1 start to 0, and a miss there yields -1, which fails the ordering.
        assertTrue(refused >= 0 && refresh > refused && retried > refresh);
        JsonObject form = requests.get(refresh).getAsJsonObject().getAsJsonObject("form");
        assertEquals("refresh_token", form.get("grant_type").getAsString());
        assertEquals(expired.refreshToken, form.get("refresh_token").getAsString());
        // The refresh answer replaced the grant in preferences.
        assertNotEquals(expired.accessToken, prefs.getGrant().accessToken);
        // The retry carried the new token, not the expired one.
        assertEquals("Bearer " + prefs.getGrant().accessToken, header(requests.get(retried).getAsJsonObject(), "Authorization"));
        // The server's own stored match shows that the score and state were applied, with its
        // first player taken as the signed-in user's entry.
        JsonObject player = host.server.matches().get(0).getAsJsonObject().getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals(new BigDecimal("1234.5"), player.get("score").getAsBigDecimal());
        assertEquals("FINISHED", player.get("state").getAsString());
    }

    /**
     * A refused refresh clears the grant, and a screen's call then asks the player to sign in
     * again; a wrong password at sign-in is refused (400) and told.
     */
    @Test
    public void refusedRefreshAsksToSignInAgain() {
        // Both the access token and the refresh token of the player stop working from here.
        host.server.revokeTokens("ann");
        // The home screen's settings and ad units calls, as on each resume.
        HomeActivity again = (HomeActivity) host.open(home.getIntent());
        // Waits until the screen puts a SwitchAccounts dialog under the tag "dialog", which is the
        // sign-in prompt.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SwitchAccounts;
            }
        });
        // The refused refresh removed the stored grant.
        assertNull(LanravoPreferences.instance(home).getGrant());
        JsonObject refresh = last("POST", "/v1/oauth/token");
        // The server refuses the refresh token with 400, not 401.
        assertEquals(400, refresh.get("status").getAsInt());
        assertEquals("refresh_token", refresh.getAsJsonObject("form").get("grant_type").getAsString());
        assertTrue(GameHost.texts(again).contains(again.getString(com.lanravo.R.string.skz_switch_accounts_sign_in)));

        // A one-element array lets the anonymous Runnable set a flag that the test can then read.
        final boolean[] failed = {false};
        // The first Runnable runs on success and fails the test. The second runs on failure and
        // sets the flag.
        LoginUtil.getInstance(again).login("ann", "not-the-password", new Runnable() {
            @Override
            public void run() {
                throw new AssertionError("signed in with a wrong password");
            }
        }, new Runnable() {
            @Override
            public void run() {
                failed[0] = true;
            }
        }, false);
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed[0];
            }
        });
        // The wrong-password attempt was itself a token call, and the server answered it with 400.
        assertEquals(400, last("POST", "/v1/oauth/token").get("status").getAsInt());
        assertEquals("Please enter the correct user name/password", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that one recorded request succeeded with 200 and carried every header the SDK adds.
     * Each header is compared with the value that the device, the build or the preferences give
     * locally.
     */
    private void assertSdkHeaders(JsonObject request, String bearer, String gameId) {
        assertEquals(200, request.get("status").getAsInt());
        assertEquals(bearer, header(request, "Authorization"));
        assertEquals(gameId, header(request, "X-Lanravo-Game"));
        // Compared with a literal, unlike the other headers, which are read from the device or
        // from preferences.
        assertEquals("19.0.9.11", header(request, "X-Lanravo-Sdk-Version"));
        assertEquals("Android", header(request, "X-Lanravo-Platform"));
        assertEquals(Build.VERSION.RELEASE, header(request, "X-Lanravo-OS-Version"));
        assertEquals(Build.MODEL, header(request, "X-Lanravo-Device"));
        assertEquals(home.getPackageName(), header(request, "X-Lanravo-Android-Package-Id"));
        // A new DeviceUtils is built here, so the assert holds only if the device id is the same
        // on each read.
        assertEquals(new DeviceUtils(home).getDeviceId(), header(request, "X-Lanravo-Device-Id"));
        assertEquals(Fingerprint.fingerprint(home), header(request, "X-Lanravo-Fingerprint"));
        assertEquals(LanravoPreferences.instance(home).getOTAVersion(), header(request, "X-Lanravo-Ota-Version"));
        assertEquals(LanravoPreferences.instance(home).getAcceptLanguage(), header(request, "Accept-Language"));
    }

    /**
     * Walks the log from newest to oldest and returns the first request whose method and path
     * match exactly. If none matches, it throws an AssertionError that lists the whole log, so a
     * failing test shows what was sent.
     */
    private JsonObject last(String method, String path) {
        JsonArray requests = host.server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            JsonObject request = requests.get(i).getAsJsonObject();
            if (method.equals(request.get("method").getAsString()) && path.equals(request.get("path").getAsString())) {
                return request;
            }
        }
        throw new AssertionError("no " + method + " " + path + " in " + requests);
    }

    /**
     * Returns the first request at or after from whose method matches, whose path contains
     * pathPart and whose status equals status, or -1 if there is none. A negative from is treated
     * as 0.
     */
    private static int indexOf(JsonArray requests, String method, String pathPart, int status, int from) {
        for (int i = Math.max(from, 0); i < requests.size(); i++) {
            JsonObject request = requests.get(i).getAsJsonObject();
            if (method.equals(request.get("method").getAsString()) && request.get("path").getAsString().contains(pathPart)
                    && request.get("status").getAsInt() == status) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The log stores header names in lower case, so the name is lower-cased before the lookup. An
     * absent header gives null instead of throwing.
     */
    private static String header(JsonObject request, String name) {
        JsonElement value = request.getAsJsonObject("headers").get(name.toLowerCase());
        return value == null ? null : value.getAsString();
    }

    /** The response event that JS gets for a request: [id, status, url]. */
    static ReadableArray answer(final ReactApplicationContext context, final int requestId) {
        // A one-element array carries the found event out of the Callable. Each poll rescans every
        // emitted event.
        final ReadableArray[] found = new ReadableArray[1];
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds the list's lock while iterating, so that events emitted meanwhile cannot
                // disturb the loop.
                synchronized (context.getEmittedEvents()) {
                    for (Pair<String, Object> event : context.getEmittedEvents()) {
                        ReadableArray data = (ReadableArray) event.second;
                        // Only response events for this request id count, and a later match
                        // overwrites an earlier one.
                        if ("didReceiveNetworkResponse".equals(event.first) && data.getInt(0) == requestId) {
                            found[0] = data;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for a Retrofit callback, letting the main looper run meanwhile. */
    private static class Result<T> implements Callback<T> {
        /**
         * The fields are volatile because the callbacks may write them on a thread other than the
         * one polling in get.
         */
        private volatile boolean done;
        private volatile T value;
        private volatile RetrofitError error;

        @Override
        public void success(T t, Response response) {
            value = t;
            // done is written last, so once a poll sees it, value is already visible.
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            // Set after error for the same reason that success sets done after value.
            done = true;
        }

        /**
         * Waits until either callback has run. It then throws with the Retrofit error as cause, or
         * it returns the value, which may be null.
         */
        T get() {
            GameHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            if (error != null) {
                throw new AssertionError("call failed: " + error.getMessage(), error);
            }
            return value;
        }
    }
}
