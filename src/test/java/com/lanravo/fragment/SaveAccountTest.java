package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.SettingsModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Save account (CaptureEmailFragment), forced on the home screen's resume once JS has set
 * needsDepositInfoSKZ. Saving sends the stored account's password as old_password; no account is
 * ever stored (CryptoUtil's key does not decode), so the lookup fails before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAccountTest {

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
    public void forcedSaveOpensOnHomeAndFailsOnTheAccountThatWasNeverStored() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        WritableNativeMap values = new WritableNativeMap();
        values.putBoolean("needsDepositInfoSKZ", true);
        new SettingsModule(new ReactApplicationContext(game.getApplication())).setValues(values);

        GameHost.click(game, "Play");
        FragmentActivity home = (FragmentActivity) host.follow(game);
        DialogFragment save = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SaveAccount");
        assertFalse(save.isCancelable());
        assertTrue(GameHost.texts(home).contains("Save your account to keep your deposit safe."));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.capture_email_email)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.capture_email_password)).setText("newpass123");
        ((EditText) dialog.findViewById(R.id.capture_email_confirm_password)).setText("newpass123");
        try {
            dialog.findViewById(R.id.capture_email_submit).performClick();
            throw new AssertionError("the account was saved");
        } catch (NullPointerException e) {
            assertEquals("getPassword", e.getStackTrace()[0].getMethodName());
            assertEquals("getUserCredential", e.getStackTrace()[1].getMethodName());
        }
        GameHost.settle();
        assertNull(host.server.user("ann").get("email"));
        assertTrue(save.isAdded());
    }
}
