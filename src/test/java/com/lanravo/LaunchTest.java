package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Lanravo.launch from the example game's Play button: the screen it chooses from the network,
 * first-launch, grant and root state, and the integration-check messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private GameHost host;
    private ExampleGameActivity game;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        game = host.openGame();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Activity play() {
        GameHost.click(game, "Play");
        return host.follow(game);
    }

    @Test
    public void launchOpensWelcomeOrHomeByGrantAndFirstLaunch() throws Exception {
        // A new device has no grant: the welcome (onboarding) screen, for a new player whose
        // account is kept on the device.
        assertTrue(play() instanceof WelcomeActivity);
        String newPlayer = LanravoUserPreferences.instance(game).getUser().getUsername();

        // A returning player, signed in: the home screen.
        host.newPlayer(game, "ann");
        assertTrue(play() instanceof HomeActivity);

        // Onboarding not seen on a first launch: welcome again, grant or not.
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(game);
        userPrefs.setHasSeenFTUE(false);
        userPrefs.setFirstLaunch(true);
        assertTrue(play() instanceof WelcomeActivity);

        // Onboarding seen, but the grant is gone (as when a refresh is refused): the one account
        // kept on the device signs in by itself.
        userPrefs.setHasSeenFTUE(true);
        userPrefs.setFirstLaunch(false);
        LanravoPreferences.instance(game).clearGrant();
        assertTrue(play() instanceof HomeActivity);
        assertEquals(newPlayer, LanravoUserPreferences.instance(game).getUser().getUsername());
    }

    @Test
    public void offlineLaunchWaitsAndRelaunchesWhenTheNetworkReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity waiting = play();
        assertTrue(waiting instanceof NoNetworkActivity);
        assertTrue(GameHost.texts(waiting).contains("No Internet Connection"));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHost.settle();

        assertTrue(waiting.isFinishing());
        assertTrue(host.follow(game) instanceof WelcomeActivity);
    }

    @Test
    public void rootedDeviceIsBlockedEvenForASignedInPlayer() throws Exception {
        host.newPlayer(game, "ann");
        ShadowBuild.setTags("release-keys,test-keys");

        Activity blocked = play();
        assertTrue(blocked instanceof RootedDeviceDetected);
        assertTrue(GameHost.texts(blocked).contains(game.getString(R.string.skz_block_root_device_message)));

        GameHost.click(blocked, "OK");
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void aGameActivityTheAppLacksIsToldOnTheHomeScreen() throws Exception {
        host.newPlayer(game, "ann");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("lanravo_game_activity", ".RemovedGameActivity");

        Activity home = play();
        assertTrue(home instanceof HomeActivity);
        assertTrue(GameHost.texts(home).toString(), GameHost.texts(home).contains(
                "Integration Error:\nLanravo game activity cannot be found in application's manifest file"));
    }

    @Test
    public void wrongMetaDataIsListedAndTheOnlyButtonExits() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.remove("lanravo_game_id");
        info.metaData.remove("lanravo_production");
        info.targetSdkVersion = 23;

        Activity welcome = play();
        assertTrue(welcome instanceof WelcomeActivity);
        List<String> texts = GameHost.texts(welcome);
        String message = texts.get(texts.indexOf(game.getString(R.string.skz_integration_menu_alert)) + 1);
        assertEquals(game.getString(R.string.skz_integration_menu_failure_dialog) + "\n"
                + game.getString(R.string.skz_integration_game_id) + "\n "
                + game.getString(R.string.skz_integration_production) + "\n "
                + game.getString(R.string.skz_integration_sdk_not_22) + "23", message);

        GameHost.click(welcome, "OK");
        assertTrue(welcome.isFinishing());
    }
}
