/*
 * Drives the FAQ screen of the home screen under Robolectric, against the GameHost's server,
 * through three paths: picking FAQ in the help menu, opening it from the JS module at a named
 * page, and opening it while a server request fails. Each test starts a fresh GameHost, signs in
 * the saved player "ann", launches to the home screen and stops the host afterwards. The page is
 * read back from the WebView's last loadDataWithBaseURL call, so the assertions check the HTML the
 * fragment built rather than anything drawn.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FAQFragmentTest {

    private GameHost host;
    private PlayerScreens player;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        player = new PlayerScreens(host);
        player.savedPlayer("ann", "ann@example.com");
        home = player.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the HTML last handed to the FAQ WebView through loadDataWithBaseURL, read from the
     * WebView's shadow, so after a new selection it gives that subject's page.
     */
    private String page() {
        WebView body = (WebView) home.findViewById(R.id.skz_faq_context_body);
        return shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void faqShowsTheSubjectsOfTheServersFaqFileAndTheirSections() {
        player.menu(R.id.menu_help);
        HelpScreens.tap(home, "FAQ");

        assertTrue(player.content() instanceof FAQFragment);
        Spinner subjects = (Spinner) home.findViewById(R.id.skz_faq_spinner);
        assertEquals(2, subjects.getCount());
        assertEquals("Getting started", subjects.getSelectedItem());
        // The page is also the assertion message, so a failure prints the HTML that was shown.
        assertTrue(page(), page().contains("<h3>How do I play?</h3>"));

        subjects.setSelection(1);
        // Settling lets the spinner's selection reach the fragment and reload the page before it
        // is read.
        GameHost.settle();
        assertTrue(page(), page().contains("<h3>What is Z?</h3>") && page().contains("<h3>How do I withdraw?</h3>"));

        // The home page opens in the browser once the player agrees to leave.
        GameHost.click(home, "Visit our home page");
        // The first click only opens the prompt to leave the app; no activity starts until its OK
        // is clicked.
        GameHost.click(home, home.getString(R.string.skz_ok));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.skz_home_page_url), browser.getDataString());

        // From the help menu the FAQ leads on to contacting support.
        GameHost.click(home, "Contact Us");
        assertTrue(player.content() instanceof HelpFragment);
        // Idling the paused main looper for a second runs work the help screen posted with a
        // delay; only after it does Contact Us replace the help screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameHost.settle();
        assertTrue(player.content() instanceof ContactUsFragment);
    }

    @Test
    public void theJsHostOpensTheFaqAtAPageWithoutTheContactButton() {
        // The help menu is skipped: the JS module asks for the FAQ opened at the subject titled
        // "Cash and Z".
        player.module().showFAQWithPageTitle("Cash and Z");
        GameHost.settle();

        assertTrue(player.content() instanceof FAQFragment);
        assertEquals("Cash and Z", ((Spinner) home.findViewById(R.id.skz_faq_spinner)).getSelectedItem());
        assertTrue(page(), page().contains("<h3>What is Z?</h3>"));
        // Opened from JS, the contact section is GONE, unlike the menu path, which leads on to
        // Contact Us.
        assertEquals(View.GONE, home.findViewById(R.id.contact_lanravo_layout).getVisibility());
    }

    @Test
    public void aServerFailureOrAMissingFaqFileLeavesNoSubjects() {
        player.menu(R.id.menu_help);
        // The next single GET /v1/support request fails, so the FAQ's first server call fails and
        // the spinner is left with no adapter.
        host.server.failRequests("GET /v1/support", 1);
        HelpScreens.tap(home, "FAQ");
        Spinner subjects = (Spinner) home.findViewById(R.id.skz_faq_spinner);
        assertNull(subjects.getAdapter());
        assertFalse(PlayerScreens.shows(home, "Getting started"));

        // Going back and settling returns to the help menu, so FAQ can be tapped again for the
        // second failure.
        home.onBackPressed();
        GameHost.settle();
        // This time the support request succeeds but one FAQ categories request fails, which also
        // leaves the spinner without an adapter.
        host.server.failRequests("GET /faq/categories", 1);
        HelpScreens.tap(home, "FAQ");
        subjects = (Spinner) home.findViewById(R.id.skz_faq_spinner);
        assertNull(subjects.getAdapter());
    }
}
