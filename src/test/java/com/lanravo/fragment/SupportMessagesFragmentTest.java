/*
 * Tests the support inbox and ticket details screens from the Help menu, driving them as a
 * signed-in player would and checking both what the screens show and what the server holds. Each
 * test starts on the Help screen, reached through a fixed setUp sequence: start a host, sign in
 * and store a saved player "ann", click Play, then open the Help row. HelpScreens.tap and
 * GameHost.click drive the UI, and host.server serves as both the backend and the record to check.
 * Server failures are injected one request at a time with failRequests, so each one affects only
 * the next matching call.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.support.SupportMessageAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportMessagesFragmentTest {

    private GameHost host;
    private PlayerScreens player;
    private FragmentActivity home;

    /**
     * ann is signed in and stored before the Play click, so the home screen opens for her; the
     * Help row then leaves every test where HelpScreens.tap can find "Contact Us" and "Support
     * Messages".
     */
    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        player = new PlayerScreens(host);
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
        player.menu(R.id.menu_help);
    }

    @After
    public void tearDown() {
        // Each test gets its own host from GameHost.start, so stopping it here keeps one test's
        // server state out of the next.
        host.stop();
    }

    private RecyclerView list(int id) {
        // Looks up through the current home field, so after rotate reassigns it the lookups follow
        // the recreated activity.
        return (RecyclerView) home.findViewById(id);
    }

    /** The markdown of each comment as the details list shows it (HTML). */
    private String comment(int position) {
        // findViewByPosition returns only rows that are laid out, so the position must be on
        // screen; the WebView's text is read from the Robolectric shadow's last
        // loadDataWithBaseURL, which is the HTML built from the markdown, e.g. "My *deposit* is
        // missing." gives "<p>My <em>deposit</em> is missing.</p>\n".
        View card = list(R.id.skz_support_messages_list).getLayoutManager().findViewByPosition(position);
        return shadowOf((android.webkit.WebView) card.findViewById(R.id.skz_message_details_text))
                .getLastLoadDataWithBaseURL().data;
    }

    /** A ticket as the player's contact form (or the JS one) posts it. */
    private JsonObject postTicket(String subject, String message) throws Exception {
        // Posts straight to the server with ann's bearer token, bypassing the UI, and takes the
        // last entry of the server's ticket list as the ticket just made.
        String userId = host.server.user("ann").get("id").getAsString();
        player.call("POST", "/v1/users/" + userId + "/support_tickets", player.bearer(),
                "{\"subject\":\"" + subject + "\",\"message\":\"" + message + "\"}");
        return host.server.supportTickets().get(host.server.supportTickets().size() - 1).getAsJsonObject();
    }

    @Test
    public void theInboxShowsTheSentTicketWithItsCommentsAndTakesAReply() {
        // No subject is picked on the form, yet the inbox later shows "Account Inquiry", the
        // subject the form sends when none is chosen.
        HelpScreens.tap(home, "Contact Us");
        ((EditText) home.findViewById(R.id.ticket_text)).setText("My *deposit* is missing.");
        GameHost.click(home, "Send");
        GameHost.click(home, "Ok");
        // setUp makes no tickets, so the first ticket on the server is the one just sent.
        JsonObject ticket = host.server.supportTickets().get(0).getAsJsonObject();

        HelpScreens.tap(home, "Support Messages");
        assertTrue(player.content() instanceof SupportMessagesFragment);
        assertEquals(1, list(R.id.skz_messages_holder).getAdapter().getItemCount());
        // Formats with the adapter's own formatDate, so the check matches whatever date format the
        // inbox rows use.
        String date = SupportMessageAdapter.formatDate(ticket.get("created_at").getAsString());
        assertTrue(PlayerScreens.shows(home, "Account Inquiry") && PlayerScreens.shows(home, date));

        list(R.id.skz_messages_holder).getLayoutManager().findViewByPosition(0).performClick();
        GameHost.settle();
        assertTrue(player.content() instanceof SupportMessageDetailsFragment);
        // The details screen shows the subject, date, author's username, the support sender's name
        // and the ticket id.
        for (String text : new String[]{"Account Inquiry", date, "ann", "Lanravo Support", ticket.get("id").getAsString()}) {
            assertTrue(text, PlayerScreens.shows(home, text));
        }
        assertEquals(1, list(R.id.skz_support_messages_list).getAdapter().getItemCount());
        assertEquals("<p>My <em>deposit</em> is missing.</p>\n", comment(0));
        // Turned, the screen still shows the ticket.
        home = player.rotate();
        assertTrue(player.content() instanceof SupportMessageDetailsFragment);
        assertTrue(PlayerScreens.shows(home, "Account Inquiry") && PlayerScreens.shows(home, ticket.get("id").getAsString()));

        EditText reply = (EditText) home.findViewById(R.id.skz_reply_content);
        // The reply field stays hidden until Reply is clicked.
        assertFalse(reply.isShown());
        GameHost.click(home, "Reply");
        assertTrue(reply.isShown());
        reply.setText("Any **news**?");
        GameHost.click(home, "Send");
        assertTrue(PlayerScreens.shows(home, "Message sent"));
        GameHost.click(home, "OK");
        assertTrue(player.content() instanceof SupportMessagesFragment);

        // The server keeps the reply as the ticket's second comment.
        list(R.id.skz_messages_holder).getLayoutManager().findViewByPosition(0).performClick();
        GameHost.settle();
        // Reopening the ticket fetches its comments again; a count of 2 proves the server stored
        // the reply and did not just echo it locally.
        assertEquals(2, list(R.id.skz_support_messages_list).getAdapter().getItemCount());
        assertEquals("<p>Any <strong>news</strong>?</p>\n", comment(1));
    }

    @Test
    public void noTicketsShowAnEmptyInboxAndServerFailuresLeaveNothingHanging() throws Exception {
        // The user id builds the request paths that failRequests matches on.
        String userId = host.server.user("ann").get("id").getAsString();
        HelpScreens.tap(home, "Support Messages");
        // With no tickets, the inbox still gets an adapter, with zero items, and no progress
        // indicator stays up.
        assertEquals(0, list(R.id.skz_messages_holder).getAdapter().getItemCount());
        assertFalse(HelpScreens.busy(home));
        home.onBackPressed();
        GameHost.settle();

        postTicket("Billing Inquiry", "Charged twice");
        // Only the next inbox GET fails, so the later visit in this test loads the ticket posted
        // above.
        host.server.failRequests("GET /v1/users/" + userId + "/support_tickets", 1);
        HelpScreens.tap(home, "Support Messages");
        // After a failed fetch the list never receives an adapter, and the busy state is cleared
        // anyway.
        assertNull(list(R.id.skz_messages_holder).getAdapter());
        assertFalse(HelpScreens.busy(home));
        home.onBackPressed();
        GameHost.settle();

        HelpScreens.tap(home, "Support Messages");
        String ticketId = host.server.supportTickets().get(0).getAsJsonObject().get("id").getAsString();
        String comments = "/v1/users/" + userId + "/support_tickets/" + ticketId + "/comments";
        // Only the next comments GET fails; the details screen still shows the subject from the
        // inbox row but has no comment list.
        host.server.failRequests("GET " + comments, 1);
        list(R.id.skz_messages_holder).getLayoutManager().findViewByPosition(0).performClick();
        GameHost.settle();
        assertTrue(PlayerScreens.shows(home, "Billing Inquiry"));
        assertNull(list(R.id.skz_support_messages_list).getAdapter());
        assertFalse(HelpScreens.busy(home));

        // A reply the server refuses stays in the field, on the ticket's screen.
        GameHost.click(home, "Reply");
        ((EditText) home.findViewById(R.id.skz_reply_content)).setText("Hello?");
        // The reply POST fails once, so Send hits the failure on its first try.
        host.server.failRequests("POST " + comments, 1);
        GameHost.click(home, "Send");
        assertFalse(HelpScreens.busy(home));
        assertTrue(player.content() instanceof SupportMessageDetailsFragment);
        // The refused reply keeps its text and the screen stays on the ticket details.
        assertEquals("Hello?", ((EditText) home.findViewById(R.id.skz_reply_content)).getText().toString());
    }
}
