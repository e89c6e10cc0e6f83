/*
 * Exercises the contact form and the gates in front of it, reaching the form from the help menu,
 * from a player's profile and from the JS host. Each test starts a host and wraps it in
 * PlayerScreens, which saves or creates a player and launches the home screen. The typing helpers
 * fill EditTexts by id, and the server's support ticket list shows what was sent. home is set only
 * once a test launches, so type, typed and verifyEmail must come after that.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.util.LanravoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ContactUsFragmentTest {

    private GameHost host;
    /**
     * Helpers over the host that save a player, launch home and read the current content fragment.
     */
    private PlayerScreens player;
    /**
     * Set by each test from player.launch, and null until then.
     */
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        player = new PlayerScreens(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void type(int field, String text) {
        ((EditText) home.findViewById(field)).setText(text);
    }

    private String typed(int field) {
        return ((EditText) home.findViewById(field)).getText().toString();
    }

    /** Sends the verification link and confirms, in the verify-email dialog (the server verifies at once). */
    private void verifyEmail() {
        // The cast fails if a different dialog sits under the tag "dialog". Settling after each
        // click lets the send request and the check request answer before the next step.
        View dialog = ((VerifyEmailDialog) home.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        dialog.findViewById(R.id.skz_verify_email_send).performClick();
        GameHost.settle();
        dialog.findViewById(R.id.skz_verify_email_check).performClick();
        GameHost.settle();
    }

    /**
     * Returns null both for a missing key and for a JSON null, so the asserts can compare against
     * null.
     */
    private static String str(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    @Test
    public void contactFromTheHelpMenuPostsTheTicketTheServerKeeps() throws Exception {
        // A saved account with an email. In contrast, a newly created player gets the
        // account-required dialog, as the later test shows.
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        player.menu(R.id.menu_help);
        HelpScreens.tap(home, "Contact Us");

        assertTrue(player.content() instanceof ContactUsFragment);
        Spinner subjects = (Spinner) home.findViewById(R.id.skz_contact_us_spinner);
        // Six subjects, where index 3 is the one sent as "Report a Crash".
        assertEquals(6, subjects.getCount());
        subjects.setSelection(3);
        // Lets the selection take effect before the fields are typed.
        GameHost.settle();
        type(R.id.match_id_text, "1042");
        type(R.id.ticket_text, "The game closes after the first round.");
        GameHost.click(home, "Send");

        JsonArray tickets = host.server.supportTickets();
        assertEquals(1, tickets.size());
        JsonObject ticket = tickets.get(0).getAsJsonObject();
        assertEquals(host.server.user("ann").get("id").getAsString(), str(ticket, "user_id"));
        assertEquals("Report a Crash", str(ticket, "subject"));
        assertEquals("The game closes after the first round.", str(ticket, "message"));
        assertEquals("1042", str(ticket, "match_id"));
        // -1 is the value a plain ticket carries when no player is reported.
        assertEquals(-1, ticket.get("reported_player_id").getAsInt());

        assertTrue(PlayerScreens.shows(home, "Message sent"));
        // Dismissing the sent message returns the player to the help screen.
        GameHost.click(home, "Ok");
        assertTrue(player.content() instanceof HelpFragment);
    }

    @Test
    public void reportingAPlayerFromTheirProfileAsksForAVerifiedEmailAndNamesThePlayer() throws Exception {
        String gameId = LanravoPreferences.instance(player.game).getGameId();
        // Creates a second player directly through the API with the game's Basic credentials, and
        // keeps the id that the server returns.
        String bob = new JsonParser().parse(player.call("POST", "/v1/users",
                "Basic " + Base64.getEncoder().encodeToString((gameId + ":").getBytes()),
                "{\"username\":\"bob\",\"password\":\"" + GameHost.PASSWORD + "\"}")).getAsJsonObject().get("id").getAsString();
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        // As a leaderboard row opens a player's profile.
        ((HomeActivity) home).navigateTo(ProfileFragment.newInstance(bob));
        GameHost.settle();
        GameHost.click(home, "Report player");

        // Report player first asks for a verified email, so the form is not open yet.
        assertFalse(player.content() instanceof ContactUsFragment);
        verifyEmail();
        assertTrue(player.content() instanceof ContactUsFragment);
        assertEquals("Report Abuse", ((Spinner) home.findViewById(R.id.skz_contact_us_spinner)).getSelectedItem());
        // The form opens on Report Abuse with a sentence that names the reported player, ready for
        // a reason to be added.
        assertEquals("I want to report the player bob because: ", typed(R.id.ticket_text));

        type(R.id.ticket_text, typed(R.id.ticket_text) + "rude messages");
        GameHost.click(home, "Send");
        JsonObject ticket = host.server.supportTickets().get(0).getAsJsonObject();
        assertEquals("Report Abuse", str(ticket, "subject"));
        assertEquals("I want to report the player bob because: rude messages", str(ticket, "message"));
        // The reported id is the server's id for the second player, compared as an int.
        assertEquals(Integer.parseInt(bob), ticket.get("reported_player_id").getAsInt());
    }

    @Test
    public void theJsHostReportsAChatMessageWithItsMatchAndMessageIds() throws Exception {
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        // Every value is passed as a string, ids included.
        WritableNativeMap report = new WritableNativeMap();
        report.putString("reportedPlayerId", "9002");
        report.putString("matchId", "77");
        report.putString("reportedMessageId", "m-5");
        report.putString("initialText", "Bram wrote insults in the chat.");
        // Opens the form the way JS would, by destination name, with the report map as its data.
        player.module().gotoDestination("ContactUs", null, report);
        GameHost.settle();

        assertEquals("Report Abuse", ((Spinner) home.findViewById(R.id.skz_contact_us_spinner)).getSelectedItem());
        // initialText fills the message exactly, with no naming sentence added.
        assertEquals("Bram wrote insults in the chat.", typed(R.id.ticket_text));
        GameHost.click(home, "Send");
        JsonObject ticket = host.server.supportTickets().get(0).getAsJsonObject();
        // The string id 9002 arrives on the ticket as a number.
        assertEquals(9002, ticket.get("reported_player_id").getAsInt());
        assertEquals("77", str(ticket, "match_id"));
        assertEquals("m-5", str(ticket, "reported_message_id"));
    }

    @Test
    public void contactWithoutASavedAccountAsksToSaveOneFirst() throws Exception {
        host.newPlayer(player.game, "ann");
        home = player.launch();
        player.menu(R.id.menu_help);
        HelpScreens.tap(home, "Contact Us");
        // Without a saved account, the help menu shows the account-required dialog and stays on
        // help.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AccountRequiredDialog);
        assertTrue(PlayerScreens.shows(home, "Save your account"));
        assertTrue(player.content() instanceof HelpFragment);
    }

    @Test
    public void aVerifiedEmailIsAskedForOnlyWhenTheServerRequiresIt() throws Exception {
        // With this setting TRUE, contact from the help menu also needs a verified email, whereas
        // the first test reaches the form directly.
        host.server.setSetting(HelpFragment.EMAIL_REQUIRED, "TRUE");
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        player.menu(R.id.menu_help);
        HelpScreens.tap(home, "Contact Us");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof VerifyEmailDialog);

        verifyEmail();
        assertTrue(player.content() instanceof ContactUsFragment);
    }

    @Test
    public void anEmptyMessageIsRefusedAndAServerFailureKeepsTheMessage() throws Exception {
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        player.menu(R.id.menu_help);
        HelpScreens.tap(home, "Contact Us");

        // Sending with an empty message shows a prompt and posts nothing.
        GameHost.click(home, "Send");
        assertTrue(PlayerScreens.shows(home, "Please write a message first."));
        assertEquals(0, host.server.supportTickets().size());
        GameHost.click(home, "OK");

        type(R.id.ticket_text, "Where is my prize?");
        // Fails the next single request to the player's support ticket path, so the send below
        // fails once.
        host.server.failRequests("POST /v1/users/" + host.server.user("ann").get("id").getAsString() + "/support_tickets", 1);
        GameHost.click(home, "Send");
        assertEquals("Failed to submit request", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.server.supportTickets().size());
        // After the failure, the busy state is cleared, the form stays open and the typed text is
        // kept for another try.
        assertFalse(HelpScreens.busy(home));
        assertTrue(player.content() instanceof ContactUsFragment);
        assertEquals("Where is my prize?", typed(R.id.ticket_text));
    }
}
