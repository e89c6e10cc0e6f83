package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.activity.UnityGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.LanravoPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Unity game: its manifest says lanravo_is_unity and names neither the game id nor the game
 * activity; its C# scripts give the SDK the game id and environment, and the SDK calls the
 * scripts' LanravoDelegate object through UnitySendMessage (which the engine's stand-in logs).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /** The game's Unity activity. */
    public static class UnityGame extends UnityGameActivity {
    }

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // The SDK reads this metadata from the application's package info, which this edits in
        // place. Dropping the game id and the game activity leaves the scripts' static calls as
        // their only source.
        metaData.putString("lanravo_is_unity", "true");
        metaData.remove("lanravo_game_id");
        metaData.remove("lanravo_game_activity");
    }

    @After
    public void tearDown() {
        host.stop();
        // The engine and the scripts' settings live as long as the process.
        UnityPlayer.currentActivity = null;
        LanravoPreferences.setUnityGameId("");
        LanravoPreferences.setUnityGameEnvironment("false");
    }

    /** The messages sent to the game's scripts, as "object.method(message)". */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void scriptsConfigureTheSdkAndHearOfTheMatchAndTheExit() throws Exception {
        // setup() takes the activity through create, start and resume, so the SDK calls below see
        // a live foreground activity.
        UnityGame unity = Robolectric.buildActivity(UnityGame.class).setup().get();
        Lanravo.setUnityGameId(unity, "7");
        Lanravo.setUnityGameEnvironment(unity, "true");
        LanravoPreferences prefs = LanravoPreferences.instance(unity);
        assertEquals("7", prefs.getGameId());
        assertEquals("true", prefs.getProductionValue());

        // The player signs in to the game the scripts named.
        host.newPlayer(unity, "ann");
        Lanravo.launch(unity);
        Lobby lobby = new Lobby(host);
        lobby.home = host.follow(unity);
        lobby.handOver("101", lobby.join("101"));

        // The SDK closes and restarts the Unity activity with the match.
        assertTrue(lobby.home.isFinishing());
        // The finishing home screen started this intent, so the restart is read from it and not
        // from the Unity activity.
        Intent restart = shadowOf(lobby.home).getNextStartedActivity();
        assertEquals(UnityGame.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, false));
        List<String> messages = unityMessages();
        assertEquals(2, messages.size());
        String willBegin = "LanravoDelegate.OnMatchWillBegin(";
        assertTrue(messages.get(0).startsWith(willBegin));
        // Drops the prefix and the closing ")", leaving only the JSON argument. For example,
        // "LanravoDelegate.OnMatchWillBegin({\"id\":\"5\"})" becomes "{\"id\":\"5\"}".
        JsonObject matchInfo = new JsonParser().parse(messages.get(0).substring(willBegin.length(),
                messages.get(0).length() - 1)).getAsJsonObject();
        assertEquals(lobby.match.get("id").getAsString(), matchInfo.get("id").getAsString());
        assertEquals("Practice", matchInfo.get("name").getAsString());
        assertEquals("LanravoDelegate.LanravoMatchStarted()", messages.get(1));

        // The scripts report the score through the same static call.
        Lanravo.reportScore(unity, new BigDecimal(9));
        // Reporting the score starts an SDK screen; following it gives the activity whose Back
        // press exits below.
        Activity home = host.follow(unity);
        assertEquals(9, lobby.serverPlayer().get("score").getAsInt());

        // Leaving the SDK (Back on its home screen) tells the scripts.
        home.onBackPressed();
        // The exit messages are posted to the main looper and are not sent inline; 300 ms lets
        // them run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        messages = unityMessages();
        // subList(2, ...) skips the two match messages checked above, so only the exit pair is
        // compared.
        assertEquals(Arrays.asList("LanravoDelegate.OnLanravoWillExit()", "LanravoDelegate.LanravoExited()"),
                messages.subList(2, messages.size()));
        assertTrue(home.isFinishing());
    }
}
