/*
 * End-to-end tests of the My Account screens against the GameHost server. Each test starts a host
 * with a saved player, ann, who has a known email, and most tests open My Account from the home
 * screen's side menu. The test then drives a row's fragment or dialog through PlayerScreens and
 * checks up to three places: the server's copy (host.server), the account stored on the device,
 * and what the screen shows. Server-side setup that the app makes elsewhere, such as joining a
 * match or a change made on another device, is done with direct HTTP calls. The Cognito tests
 * first have the host answer Cognito requests.
 */
package com.lanravo.fragment.MyAccountFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.PlayerScreens;
import com.lanravo.fragment.ProfileInfoFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.Match;
import com.lanravo.react.LanravoModule;
import com.lanravo.server.CognitoServer;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.trophies.OtherDevice;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MyAccountFragmentTest {

    private GameHost host;
    private PlayerScreens screens;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        screens = new PlayerScreens(host);
        // Every test starts from this account. The personal info screen, the empty-email test and
        // the verify dialog all expect this email.
        screens.savedPlayer("ann", "ann@example.com");
    }

    @After
    public void tearDown() {
        // Stopping the host after each test keeps server state from leaking into the next test.
        host.stop();
    }

    /** Launches to the home screen and opens My Account from the side menu. */
    private void openAccount() {
        screens.launch();
        screens.menu(R.id.menu_account);
    }

    /**
     * Formats through the home activity's resources, so expected texts match what the screens
     * render.
     */
    private String string(int id, Object... args) {
        return screens.home.getString(id, args);
    }

    /** Types into a field of the shown dialog of that type. */
    private void typeInDialog(Class<? extends DialogFragment> type, int id, String text) {
        ((EditText) screens.dialog(type).findViewById(id)).setText(text);
    }

    private void clickInDialog(Class<? extends DialogFragment> type, int id) {
        screens.dialog(type).findViewById(id).performClick();
        // Settling after the click lets the request and any alert finish before the test asserts.
        GameHost.settle();
    }

    /**
     * This needs a content fragment with a view, which exists only once an account row has been
     * opened.
     */
    private void typeInContent(int id, String text) {
        ((EditText) screens.content().getView().findViewById(id)).setText(text);
    }

    private String contentText(int id) {
        return ((TextView) screens.content().getView().findViewById(id)).getText().toString();
    }

    /**
     * The user is looked up by username on each call, so this works only while the account is
     * still named ann.
     */
    private String userId() {
        return host.server.user("ann").get("id").getAsString();
    }

    @Test
    public void personalInfoAndEmailReachTheServerAndShowWhenOpenedAgain() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_info);
        assertTrue(screens.content() instanceof ProfileInfoFragment);
        assertEquals("ann@example.com", contentText(R.id.email));
        typeInContent(R.id.first, "Ann");
        typeInContent(R.id.last, "Lee");
        typeInContent(R.id.email, "ann.lee@example.com");
        typeInContent(R.id.street, "1 Main St");
        typeInContent(R.id.city, "Springfield");
        typeInContent(R.id.state, "IL");
        typeInContent(R.id.post, "62701");
        // One button sends both the email and the personal info, and the server keeps the two
        // apart, as the checks below show.
        screens.content().getView().findViewById(R.id.update_personal_info).performClick();
        GameHost.settle();

        assertTrue(PlayerScreens.shows(screens.home, string(R.string.skz_update_successful)));
        assertEquals("ann.lee@example.com", host.server.user("ann").get("email").getAsString());
        // The new email also reaches the stored user, not only the server.
        assertEquals("ann.lee@example.com", LanravoUserPreferences.instance(screens.home).getUser().getEmail());
        JsonObject info = host.server.personalInfo(userId());
        assertEquals("Lee", info.get("last_name").getAsString());
        JsonObject address = info.getAsJsonObject("shipping_address");
        assertEquals("1 Main St", address.get("address_line_one").getAsString());
        assertEquals("62701", address.get("zip").getAsString());
        // The country was never typed in, yet the server holds US.
        assertEquals("US", address.get("country").getAsString());

        // Back in My Account, the screen opened again shows what the server keeps.
        GameHost.click(screens.home, "OK");
        screens.accountRow(R.string.skz_my_account_info);
        assertEquals("Ann", contentText(R.id.first));
        assertEquals("Springfield", contentText(R.id.city));
        assertEquals("ann.lee@example.com", contentText(R.id.email));
    }

    @Test
    public void anEmptyEmailIsRefusedAndNothingIsSaved() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_info);
        typeInContent(R.id.first, "Ann");
        typeInContent(R.id.email, "");
        screens.content().getView().findViewById(R.id.update_personal_info).performClick();
        GameHost.settle();

        assertTrue(PlayerScreens.shows(screens.home, "An email is needed"));
        assertEquals("ann@example.com", host.server.user("ann").get("email").getAsString());
        // Nothing is stored when the email is empty: the server has no personal info record, even
        // though a first name was typed.
        assertNull(host.server.personalInfo(userId()));
        // The form stays open, so the player can correct the email.
        assertTrue(screens.content() instanceof ProfileInfoFragment);
    }

    @Test
    public void accountSettingsSavedUntouchedKeepTheEmailOptIn() throws Exception {
        screens.launch();
        // Another device turns the opt-in on, and the module refreshes the user. The final
        // assertion passes only if the dialog then sees true.
        OtherDevice.patch(screens, "/v1/users/" + userId(), screens.bearer(), "{\"email_opt_in\":true}");
        screens.module().updateNativeUser();
        GameHost.settle();
        // The dialog is opened directly rather than from a menu row.
        new AccountSettingsDialog().show(screens.home.getSupportFragmentManager(), "settings");
        GameHost.settle();
        // Save is tapped without touching the checkbox, so the patch carries the seeded value,
        // true.
        GameHost.click(screens.home, string(R.string.skz_account_settings_save));
        assertTrue(host.server.user("ann").get("email_opt_in").getAsBoolean());
    }

    @Test
    public void usernameChangeReachesTheServerAndTheStoredAccount() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_username);
        typeInDialog(UpdateUsernameDialog.class, R.id.username, "annie");
        clickInDialog(UpdateUsernameDialog.class, R.id.confirm);

        assertTrue(PlayerScreens.shows(screens.home, string(R.string.skz_username_update_successful)));
        // The old name no longer finds a user, so the rename changed the existing account rather
        // than adding one.
        assertNull(host.server.user("ann"));
        assertEquals("annie", host.server.user("annie").get("username").getAsString());
        // The stored credential moves to the new name and keeps the same password.
        assertEquals(GameHost.PASSWORD, AccountAuthController.getInstance(screens.home).getUserCredential("annie"));
    }

    @Test
    public void usernameRules() throws Exception {
        // bob is created first, so there is a taken name to try.
        screens.signUp("bob", null);
        openAccount();
        screens.accountRow(R.string.skz_my_account_username);

        // An empty name and one over 26 characters are refused on the device, each with its
        // message: nothing is sent, the dialog stays.
        typeInDialog(UpdateUsernameDialog.class, R.id.username, "");
        clickInDialog(UpdateUsernameDialog.class, R.id.confirm);
        assertEquals(string(R.string.skz_username_length_null), ShadowToast.getTextOfLatestToast());
        // This name has 27 characters, one over the limit of 26.
        typeInDialog(UpdateUsernameDialog.class, R.id.username, "abcdefghijklmnopqrstuvwxyz1");
        clickInDialog(UpdateUsernameDialog.class, R.id.confirm);
        assertEquals(string(R.string.skz_username_length_exceed_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("ann", host.server.user("ann").get("username").getAsString());
        assertTrue(screens.dialog(UpdateUsernameDialog.class).isShown());

        // A taken name: the server refuses it and the player is told so.
        typeInDialog(UpdateUsernameDialog.class, R.id.username, "Bob");
        // The name is typed as Bob while the existing user is bob, so the server's refusal covers
        // a name that differs only in case.
        clickInDialog(UpdateUsernameDialog.class, R.id.confirm);
        assertTrue(PlayerScreens.shows(screens.home, string(R.string.skz_username_already_exists)));
        assertEquals("ann", host.server.user("ann").get("username").getAsString());
        // After a refusal the stored account keeps the old name.
        assertEquals("ann", LanravoUserPreferences.instance(screens.home).getUser().getUsername());
    }

    @Test
    public void passwordChangeReachesTheServerAndTheStoredAccount() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_password);
        typeInDialog(UpdatePasswordDialog.class, R.id.current_password, GameHost.PASSWORD);
        typeInDialog(UpdatePasswordDialog.class, R.id.updated_password, "newsecret");
        clickInDialog(UpdatePasswordDialog.class, R.id.update);

        assertTrue(PlayerScreens.shows(screens.home, string(R.string.skz_updated_password)));
        // Signing in with both passwords checks that the server now accepts only the new one.
        assertTrue(screens.signsIn("ann", "newsecret"));
        assertFalse(screens.signsIn("ann", GameHost.PASSWORD));
        // The device's stored credential follows the change.
        assertEquals("newsecret", AccountAuthController.getInstance(screens.home).getUserCredential("ann"));
    }

    @Test
    public void passwordRulesAndAWrongCurrentPassword() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_password);

        // Too short: refused on the device, nothing is sent.
        typeInDialog(UpdatePasswordDialog.class, R.id.current_password, GameHost.PASSWORD);
        // A five-letter password is refused before any request is made.
        typeInDialog(UpdatePasswordDialog.class, R.id.updated_password, "short");
        clickInDialog(UpdatePasswordDialog.class, R.id.update);
        assertTrue(PlayerScreens.shows(screens.home, string(R.string.skz_password_too_short)));
        // The alert is closed so the same dialog can be filled in again.
        GameHost.click(screens.home, "OK");

        // A wrong current password: the server refuses the change and says why.
        typeInDialog(UpdatePasswordDialog.class, R.id.current_password, "wrongpass");
        typeInDialog(UpdatePasswordDialog.class, R.id.updated_password, "newsecret");
        clickInDialog(UpdatePasswordDialog.class, R.id.update);
        // This text comes from the server's refusal, shown in the alert.
        assertTrue(PlayerScreens.shows(screens.home, "The current password is wrong"));
        assertTrue(screens.signsIn("ann", GameHost.PASSWORD));
        assertFalse(screens.signsIn("ann", "newsecret"));
    }

    @Test
    public void balanceShowsTheServersBalancesAndTransactions() throws Exception {
        // The JS lobby joins a Z Duel (50 Z entry fee) through its own server calls.
        screens.call("POST", "/v1/users/" + userId() + "/matches", screens.bearer(), "{\"tournament\":\"102\"}");
        // The only match on the server is the one just joined, so it is first in the list.
        String matchId = host.server.matches().get(0).getAsJsonObject().get("id").getAsString();
        // A withdrawal of 5 adds a second, non-fee transaction for the filter to drop.
        screens.call("POST", "/v1/users/" + userId() + "/transactions", screens.bearer(), "{\"type\":\"WITHDRAWAL\",\"amount\":5}");
        openAccount();
        screens.accountRow(R.string.skz_my_account_balance);

        assertTrue(screens.content() instanceof UserTransactionsFragment);
        List<String> texts = GameHost.texts(screens.home);
        // The summary is the balance format filled in with the server's values. 950 matches the Z
        // balance listed after the -50 fee line.
        assertTrue(texts.toString(), texts.contains(string(R.string.skz_transactions_balance_format, 20.0, 950, "0")));
        assertTrue(texts.toString(), texts.contains("TOURNAMENT_ENTRY_FEE " + matchId));
        assertTrue(texts.toString(), texts.contains("-50"));
        assertTrue(texts.toString(), texts.contains("950"));
        assertTrue(texts.toString(), texts.contains("WITHDRAWAL"));
        assertFalse(texts.contains(string(R.string.skz_transactions_empty)));

        // The server's categories filter the list: only the entry fees remain.
        Spinner categories = (Spinner) screens.home.findViewById(R.id.skz_transactions_category);
        assertEquals(7, categories.getCount());
        assertEquals("Entry fees", categories.getItemAtPosition(1));
        // Selecting position 1 narrows the list to entry fees, so the withdrawal row disappears.
        categories.setSelection(1);
        GameHost.settle();
        texts = GameHost.texts(screens.home);
        assertTrue(texts.toString(), texts.contains("TOURNAMENT_ENTRY_FEE " + matchId));
        assertFalse(texts.toString(), texts.contains("WITHDRAWAL"));
    }

    /** The player's Cognito identity id, as the game server gives it. */
    private String cognitoIdentity() throws IOException {
        String identities = screens.call("GET", "/v1/users/" + userId() + "/cognito_identities", screens.bearer(), null);
        // The first identity in the returned array is used.
        return new JsonParser().parse(identities).getAsJsonArray().get(0).getAsJsonObject().get("identity_id").getAsString();
    }

    /** Waits until the notification option's radio button is checked (each change is synced first). */
    private void waitForChecked(final int radioButtonId) {
        // A missing button counts as not checked, so polling also covers the time before the
        // notifications view exists.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadioButton button = (RadioButton) screens.home.findViewById(radioButtonId);
                return button != null && button.isChecked();
            }
        });
    }

    @Test
    public void notificationPreferencesAreSyncedWithCognito() throws Exception {
        // Port 443 lets the host answer the HTTPS requests addressed to Cognito.
        CognitoServer cognito = host.server.serveCognito(443);
        // The player chat setting is turned on before My Account opens, and the chat option is
        // used below.
        host.server.setSetting("playerChat.enabled", "TRUE");
        openAccount();
        // The dropdown syncs the dataset; a new one gets the defaults.
        screens.accountRow(R.string.skz_my_account_notifications);
        waitForChecked(R.id.match_item_auto_radio_button);
        // Each tap waits for its check, so the next change starts only after the previous one.
        screens.home.findViewById(R.id.match_item_never_cell).performClick();
        waitForChecked(R.id.match_item_never_radio_button);
        screens.home.findViewById(R.id.chat_item_notify_cell).performClick();
        waitForChecked(R.id.chat_item_notify_radio_button);

        JsonObject held = new JsonObject();
        // Records are gathered into key-value pairs, so each preference can be checked by its key.
        for (JsonElement record : cognito.records(cognitoIdentity(), "user.preferences")) {
            held.add(record.getAsJsonObject().get("Key").getAsString(), record.getAsJsonObject().get("Value"));
        }
        // The Never option is stored as NONE and the Notify option as INDIVIDUAL.
        assertEquals("NONE", held.get("notifications.batch.match.conclude").getAsString());
        assertEquals("INDIVIDUAL", held.get("notifications.batch.chat.message").getAsString());

        // My Account opened again: the dropdown shows what Cognito holds.
        screens.home.onBackPressed();
        GameHost.settle();
        // The radio button is gone after Back, so what follows is read from a freshly built view.
        assertNull(screens.home.findViewById(R.id.match_item_never_radio_button));
        screens.menu(R.id.menu_account);
        screens.accountRow(R.string.skz_my_account_notifications);
        waitForChecked(R.id.match_item_never_radio_button);
        // Only the synced choice is checked, not the default.
        assertFalse(((RadioButton) screens.home.findViewById(R.id.match_item_auto_radio_button)).isChecked());
        assertTrue(((RadioButton) screens.home.findViewById(R.id.chat_item_notify_radio_button)).isChecked());
    }

    @Test
    public void jsReadsAPreferenceThatAnotherDeviceSynced() throws Exception {
        host.server.serveCognito(443);
        openAccount();
        // The player's other device updates the dataset at Cognito Sync, as the AWS SDK sends it.
        String path = "/identitypools/" + LanravoPreferences.instance(screens.home).getSetting(GameSetting.COGNITO_POOL_ID)
                + "/identities/" + cognitoIdentity() + "/datasets/user.preferences";
        // The request goes to the public Cognito Sync host name, which the host's Cognito server
        // answers.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://cognito-sync.us-east-1.amazonaws.com" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // A single replace patch at sync count 0, from a different session token, sets the
        // match-conclude option to INDIVIDUAL.
        connection.getOutputStream().write(("{\"RecordPatches\":[{\"Op\":\"replace\",\"Key\":\"notifications.batch.match.conclude\","
                + "\"Value\":\"INDIVIDUAL\",\"SyncCount\":0}],\"SyncSessionToken\":\"other\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());

        final LanravoModule module = screens.module();
        // After the sync starts, the value is asked for again on each poll until the module
        // reports the other device's value.
        module.syncCognitoValues();
        final Object[] value = new Object[1];
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                module.getCognitoValueForKey("notifications.batch.match.conclude", new com.facebook.react.bridge.Callback() {
                    @Override
                    public void invoke(Object... args) {
                        value[0] = args[0];
                    }
                });
                return "INDIVIDUAL".equals(value[0]);
            }
        });
    }

    @Test
    public void logOutLeavesNoUserGrantMatchOrPushTokenAndExitsToTheGame() {
        openAccount();
        // The push token is read before logout, so a new token can be told apart afterwards.
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        Match pending = Lanravo.GSON.fromJson("{\"id\":\"42\",\"name\":\"Practice\",\"category\":\"PENDING\","
                + "\"tournament_id\":101,\"players\":[]}", Match.class);
        // A locally saved pending match lets the test see logout empty the match table.
        LanravoDBHelper.getInstance(screens.home).save(pending);

        screens.accountRow(R.string.skz_my_account_logout);
        GameHost.click(screens.home, string(R.string.skz_logout_dialog_confirm));
        // Advancing the main looper's clock by a second runs tasks posted with a delay before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameHost.settle();

        assertTrue(screens.home.isFinishing());
        assertNull(LanravoPreferences.instance(screens.game).getGrant());
        assertNull(LanravoUserPreferences.instance(screens.game).getUser());
        assertTrue(LanravoDBHelper.getInstance(screens.game).query(Match.class).list().isEmpty());
        // A different token shows the old one was dropped.
        assertNotEquals(pushToken, FirebaseInstanceId.getInstance().getToken());
        // Back in the game, Play now opens the welcome screen (no grant is left).
        GameHost.click(screens.game, "Play");
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(screens.game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withdrawAsksToVerifyTheEmailThenGoesOn() {
        openAccount();
        screens.accountRow(R.string.skz_my_account_withdraw);
        // Withdraw opens the verify dialog first, since ann's email is not yet verified.
        assertTrue(screens.dialog(VerifyEmailDialog.class).isShown());

        // Not verified yet: the dialog says so and stays.
        clickInDialog(VerifyEmailDialog.class, R.id.skz_verify_email_check);
        // The message names the stored email.
        assertTrue(screens.dialogTexts(VerifyEmailDialog.class).contains(string(R.string.skz_verify_email_not_yet, "ann@example.com")));

        // The link is sent (the stand-in verifies the email as the player's click on it would).
        clickInDialog(VerifyEmailDialog.class, R.id.skz_verify_email_send);
        // Exactly one verification request reached the server.
        assertEquals(1, host.server.emailVerifications().size());
        assertTrue(screens.dialogTexts(VerifyEmailDialog.class).contains(string(R.string.skz_verify_email_sent, "ann@example.com")));
        clickInDialog(VerifyEmailDialog.class, R.id.skz_verify_email_check);

        // Once the email is verified, the dialog closes, the stored user is marked verified and
        // the withdrawal screen opens.
        assertNull(screens.dialog(VerifyEmailDialog.class));
        assertTrue(LanravoUserPreferences.instance(screens.home).getUser().isEmailVerified());
        assertTrue(screens.content() instanceof WithdrawalCashOutFragment);
    }
}
