/*
 * Runs the forced save-account flow under Robolectric, with a fresh host started before and
 * stopped after the test. The player is saved without an email, the needsDepositInfoSKZ flag is
 * written through the React settings module, and only then is the home screen launched. The test
 * fills the dialog tagged "SaveAccount" with an email and matching passwords and submits it. It
 * then checks four results: the email on the server, a sign-in with the new password, the
 * credential stored for "ann", and that the fragment is no longer added.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.SettingsModule;
import com.lanravo.sso.AccountAuthController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Save account (CaptureEmailFragment), forced on the home screen's resume once JS has set
 * needsDepositInfoSKZ. Saving sends the stored account's password as old_password, and the new
 * password is kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAccountTest {

    /**
     * A new host for each test, so server state does not carry over between tests.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After whether the test passes or fails, so the host is stopped either way.
        host.stop();
    }

    @Test
    public void forcedSaveOpensOnHomeAndKeepsTheEmailAndPassword() throws Exception {
        PlayerScreens screens = new PlayerScreens(host);
        // The email is null here, so the email later read from the server can only have come from
        // the dialog.
        screens.savedPlayer("ann", null);
        WritableNativeMap values = new WritableNativeMap();
        values.putBoolean("needsDepositInfoSKZ", true);
        // The flag is written before launch() because the test expects the dialog as soon as the
        // home screen comes up.
        new SettingsModule(new ReactApplicationContext(screens.game.getApplication())).setValues(values);

        FragmentActivity home = screens.launch();
        // findFragmentByTag gives null when no fragment has the tag, so a missing dialog fails
        // this test with a NullPointerException on the next line.
        DialogFragment save = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SaveAccount");
        assertFalse(save.isCancelable());
        assertTrue(GameHost.texts(home).contains("Save your account to keep your deposit safe."));

        // Assumes the save dialog is the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.capture_email_email)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.capture_email_password)).setText("newpass123");
        ((EditText) dialog.findViewById(R.id.capture_email_confirm_password)).setText("newpass123");
        dialog.findViewById(R.id.capture_email_submit).performClick();
        // The checks below read what the submit caused, so pending work is settled first.
        GameHost.settle();

        assertEquals("ann@example.com", host.server.user("ann").get("email").getAsString());
        assertTrue(screens.signsIn("ann", "newpass123"));
        // The credential is looked up by username, and it must be the new password, not the old
        // one.
        assertEquals("newpass123", AccountAuthController.getInstance(home).getUserCredential("ann"));
        // isAdded false means the dialog was dismissed after a successful save.
        assertFalse(save.isAdded());
    }
}
