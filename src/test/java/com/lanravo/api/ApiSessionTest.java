package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.server.GameServer;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Signs in to the stand-in game server through the SDK's own API client, then reads the user and
 * the settings and reports a score.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        // The example game is a test-shell package, so a stored server URL points the SDK here.
        LanravoPreferences.instance(RuntimeEnvironment.getApplication()).setServerUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInReadsUserAndSettingsAndReportsAScore() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiClient client = ApiClient.getInstance(activity);

        Result<Object> login = new Result<>();
        client.createUserAndLogIn(login.lanravo(activity), activity);
        login.get();

        Result<User> user = new Result<>();
        client.user().getUser(user);
        User me = user.get();
        JsonObject stored = server.user(me.getUsername());
        assertEquals(stored.get("id").getAsString(), me.getId());
        assertTrue(me.getCashBalance() > 0);

        Result<SettingCell[]> settings = new Result<>();
        client.api().getSettings(settings);
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        prefs.updateSettings(settings.get());
        assertEquals("5", prefs.getSetting(GameSetting.HEARTBEAT_SECONDS));

        Result<TournamentCategory[]> categories = new Result<>();
        client.api().getTournamentCategories(categories);
        Tournament tournament = categories.get()[0].getTournaments().get(0);
        Result<Match> joined = new Result<>();
        client.user().joinMatch(me.getId(), "JOIN-1", new UserApi.JoinMatch(activity, tournament), joined);
        Match match = joined.get();

        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = new BigDecimal("1234.5");
        Result<HashMap> reported = new Result<>();
        client.user().updateScore(me.getId(), match.getId(), match.getPlayerByUser(me).getId(), "SUBMIT-1", patch, reported);
        assertNotNull(reported.get().get("players"));
        JsonObject player = server.matches().get(0).getAsJsonObject().getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals(new BigDecimal("1234.5"), player.get("score").getAsBigDecimal());
        assertEquals("FINISHED", player.get("state").getAsString());

        // The server refuses a wrong password with 400, which the sign-in screen reports.
        Result<Object> wrong = new Result<>();
        client.login(me.getUsername(), "not-the-password", wrong.lanravo(null));
        assertEquals(400, wrong.error().getResponse().getStatus());
    }

    /** Waits for a callback, letting the main looper run the posted callbacks meanwhile. */
    private static class Result<T> implements Callback<T> {
        private volatile boolean done;
        private volatile T value;
        private volatile RetrofitError error;

        @Override
        public void success(T t, Response response) {
            value = t;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        LanravoCallback<T> lanravo(FragmentActivity activity) {
            return new LanravoCallback<T>(activity, false, false) {
                @Override
                public void success(T t) {
                    Result.this.success(t, null);
                }

                @Override
                public void failure(SkillzError e) {
                    Result.this.failure(e);
                }
            };
        }

        private void await() {
            long end = System.currentTimeMillis() + 20000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("no answer from the server", done);
        }

        T get() {
            await();
            if (error != null) {
                throw new AssertionError("call failed: " + error.getMessage(), error);
            }
            return value;
        }

        RetrofitError error() {
            await();
            assertNotNull("call should have failed", error);
            return error;
        }
    }
}
