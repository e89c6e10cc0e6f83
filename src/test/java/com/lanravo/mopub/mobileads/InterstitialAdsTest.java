package com.lanravo.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.LanravoModule;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Interstitial ads: the ad units come from the server (GET /v1/ads/mopub); the ad network's
 * stand-in never fills an ad, so every caller takes its no-ad path.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {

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
     * The home screen stores the server's ad units; JS shows an interstitial (a spinner while it
     * loads) and hears false when none fills, and a preloaded one is not there to display.
     */
    @Test
    public void homeInterstitialsAnswerFalseWhenNoAdFills() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        HomeActivity home = (HomeActivity) host.follow(game);
        // The HOME slot must map to the unit the server sent. The same key is passed to the module
        // below.
        assertEquals("home-interstitial", AdProviderMoPub.getUnitKey("HOME",
                com.lanravo.util.LanravoPreferences.instance(home).getMopubAdUnits(), home));

        ReactApplicationContext context = new ReactApplicationContext(home);
        // The module finds its activity through the context's resumed host. Without this it has no
        // screen to put the spinner on.
        context.onHostResume(home);
        LanravoModule module = new LanravoModule(context);

        Answer shown = new Answer();
        module.showInterstitialForAdUnit("home-interstitial", shown);
        // Showing the spinner only queues a fragment transaction; it is run here so the lookup
        // below can find it.
        home.getSupportFragmentManager().executePendingTransactions();
        assertNotNull("a spinner while the ad loads", spinner(home));
        // Waits because the no-fill answer arrives after the request, not during
        // showInterstitialForAdUnit.
        shown.await();
        assertEquals(Arrays.<Object>asList(false), shown.args);
        assertEquals("home-interstitial", last(MoPubInterstitial.requestedAdUnits()));
        assertNull("the spinner is gone", spinner(home));
        assertNull(AdProviderMoPub.mInterstitial);
        assertFalse(AdProviderMoPub.readyToDisplayAds);

        // Counted first so the check below proves the preload made exactly one new request.
        int requests = MoPubInterstitial.requestedAdUnits().size();
        module.beginLoadingInterstitialForAdUnit("home-interstitial");
        GameHost.settle();
        assertEquals(requests + 1, MoPubInterstitial.requestedAdUnits().size());
        Answer preloaded = new Answer();
        // Nothing was filled, so there is no preloaded ad and the callback gets false instead of
        // an ad being shown.
        module.displayPreloadedInterstitialIfLoaded(preloaded);
        assertEquals(Arrays.<Object>asList(false), preloaded.args);
        assertFalse(AdProviderMoPub.readyToDisplayAds);
    }

    /**
     * A new player's onboarding asks for the intro video of this device's kind (a phone here);
     * with no ad the slides play at once (not after the ad's nine-second time-out) and lead to the
     * avatar screen.
     */
    @Test
    public void onboardingVideoFallsBackToTheSlides() {
        ExampleGameActivity game = host.openGame();
        GameHost.click(game, "Play");
        final WelcomeActivity welcome = (WelcomeActivity) host.follow(game);
        // The onboarding screen requests the video after it starts, not during follow(), so this
        // polls until the request appears.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MoPubInterstitial.requestedAdUnits().contains("ftue-video-phone");
            }
        });
        assertEquals("ftue-video-phone", last(MoPubInterstitial.requestedAdUnits()));
        // The slides run for the setting intro.video.length (30 s), on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertNotNull(welcome.getSupportFragmentManager().findFragmentByTag("SKZ_PICK_AVATAR_FRAGMENT"));
        assertFalse(AdProviderMoPub.readyToDisplayAds);
    }

    private static Object spinner(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName());
    }

    private static String last(List<String> list) {
        // Throws on an empty list; every caller first makes sure a request was made.
        return list.get(list.size() - 1);
    }

    /** A JS callback: keeps the arguments it is invoked with. */
    static class Answer implements Callback {
        /**
         * Volatile because await() polls this field while invoke() may set it from another thread.
         */
        volatile List<Object> args;

        @Override
        public void invoke(Object... args) {
            // Stored only once all arguments are known, so a non-null value always means the
            // callback has finished.
            this.args = Arrays.asList(args);
        }

        void await() {
            GameHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return args != null;
                }
            });
        }
    }
}
