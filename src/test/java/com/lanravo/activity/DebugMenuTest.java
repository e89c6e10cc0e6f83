package com.lanravo.activity;

import static com.lanravo.activity.HomeScreenTest.launchHome;
import static com.lanravo.activity.HomeScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.util.LanravoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The debug menu, opened by a sequence of volume keys (util/KeySequence). */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Presses and releases each key on the activity. */
    private static void press(HomeActivity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        GameHost.settle();
    }

    @Test
    public void theVolumeKeySequenceOpensTheDebugMenu() throws Exception {
        HomeActivity home = launchHome(host);

        // These are eight keys in this exact order. The menu shows only once the last of them is
        // pressed.
        press(home, UP, UP, DOWN, DOWN, UP, DOWN, UP, DOWN);
        assertTrue(shown(home, R.id.contents_container) instanceof DebugMenuFragment);
        String text = ((TextView) home.findViewById(R.id.debug_menu_text)).getText().toString();
        assertTrue(text, text.contains("SDK: 19.0.9.11\n"));
        assertTrue(text, text.contains("App: 1.0\n"));
        assertTrue(text, text.contains("Game ID: 7\n"));
        assertTrue(text, text.contains("User: ann\n"));
        // The expected ID comes from the test server's record for ann, so it is never a fixed
        // number.
        assertTrue(text, text.contains("User ID: " + host.server.user("ann").get("id").getAsString() + "\n"));

        // This reads the starting state first, so the test holds whichever way logging starts. The
        // toast names the new state.
        boolean logging = LanravoPreferences.instance(home).getLoggingStatus();
        GameHost.click(home, "Toggle logging");
        assertEquals(!logging, LanravoPreferences.instance(home).getLoggingStatus());
        assertEquals(logging ? "Logging disabled" : "Logging enabled", ShadowToast.getTextOfLatestToast());

        GameHost.click(home, "OK");
        assertFalse(shown(home, R.id.contents_container) instanceof DebugMenuFragment);
    }

    @Test
    public void onlyTheWholeSequenceJustPressedOpensIt() throws Exception {
        HomeActivity home = launchHome(host);

        press(home, UP, UP, DOWN, DOWN, UP, DOWN, UP);
        assertNull(shown(home, R.id.contents_container));
        // The eighth key here is UP where the sequence ends in DOWN, so the last eight keys don't
        // match and nothing opens.
        press(home, UP);
        assertNull(shown(home, R.id.contents_container));
        // The keys before the sequence don't matter.
        press(home, UP, UP, DOWN, DOWN, UP, DOWN, UP, DOWN);
        assertTrue(shown(home, R.id.contents_container) instanceof DebugMenuFragment);
    }
}
