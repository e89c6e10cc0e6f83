/*
 * Tests the profile screen: one's own from the side menu, another player's opened from JS through
 * gotoDestination, editing avatar and username on PickAvatarFragment, and reporting a player,
 * which first needs a verified email or a saved account. Each test builds PlayerScreens on a fresh
 * GameHost; all but the last sign in the saved player "ann" with an email, while the last makes a
 * player through newPlayer instead. View lookups go through the current content fragment, so they
 * follow whichever screen is shown.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private GameHost host;
    private PlayerScreens screens;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        screens = new PlayerScreens(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Needs a content fragment with a view; the lookup is limited to that fragment, so same-id
     * views elsewhere are not found.
     */
    private View view(int id) {
        return screens.content().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** JS opens another player's profile, as from a leaderboard row of the React home. */
    private void openProfileOf(String userId) {
        WritableNativeMap args = new WritableNativeMap();
        args.putString("user_id", userId);
        // The same call JS makes; the destination's options are null and its arguments carry only
        // the user id.
        screens.module().gotoDestination("Profile", null, args);
        // Settling lets the fragment change and the profile's server fetch finish before views are
        // read.
        GameHost.settle();
    }

    @Test
    public void ownProfileFromTheSideMenuShowsWhatTheServerKeeps() throws Exception {
        screens.savedPlayer("ann", "ann@example.com");
        screens.launch();
        screens.menu(R.id.menu_profile);

        assertTrue(screens.content() instanceof ProfileFragment);
        assertEquals("ann", text(R.id.skz_profile_username));
        assertEquals("Good game!", text(R.id.skz_profile_taunt_text));
        // The progress text is formatted with 1 and 2, the trophy counts the server keeps for ann.
        assertEquals(screens.home.getString(R.string.skz_profile_trophies_progress_text, 1, 2),
                text(R.id.skz_profile_trophies_progress_text));
        // One's own profile: the avatar can be changed, Ticketz show, no report link.
        assertEquals(View.VISIBLE, view(R.id.skz_profile_avatar_add_btn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ticketz_layer).getVisibility());
        // isShown is false if the link or any parent is hidden, so this holds however the report
        // layer is hidden.
        assertFalse(view(R.id.report_layer).isShown());
    }

    @Test
    public void anotherPlayersProfileFromJsHasTheReportLinkAndNoEditing() throws Exception {
        screens.savedPlayer("ann", "ann@example.com");
        screens.launch();
        openProfileOf("9001");

        assertTrue(screens.content() instanceof ProfileFragment);
        assertEquals("Ada", text(R.id.skz_profile_username));
        assertEquals(View.GONE, view(R.id.skz_profile_avatar_add_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.skz_profile_username_edit).getVisibility());
        assertEquals(View.GONE, view(R.id.ticketz_layer).getVisibility());
        assertEquals(screens.home.getString(R.string.skz_report_player), text(R.id.skz_profile_report_player));
    }

    /** Opens one's own profile from the side menu, then the edit screen by a tap on the given view. */
    private void openEditScreen(int tapped) throws Exception {
        screens.savedPlayer("ann", "ann@example.com");
        screens.launch();
        screens.menu(R.id.menu_profile);
        // Tapping the avatar or the username both lead to PickAvatarFragment, which the tests then
        // drive.
        view(tapped).performClick();
        GameHost.settle();
        assertTrue(screens.content() instanceof PickAvatarFragment);
    }

    @Test
    public void newAvatarReachesTheServer() throws Exception {
        openEditScreen(R.id.skz_profile_avatar);

        // The player picks a picture from the device's gallery.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A small opaque bitmap compressed as PNG supplies the bytes of the picked picture.
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://com.lanravo.test.gallery/pictures/7");
        // The content resolver returns these bytes for the uri, so reading the picked picture
        // yields this PNG.
        shadowOf(screens.home.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        view(R.id.skz_avatar_choose).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screens.home).getNextStartedActivityForResult();
        // The chooser wraps an ACTION_GET_CONTENT intent, the gallery pick.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivering RESULT_OK with the uri as data is the answer a gallery gives.
        shadowOf(screens.home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Picasso batches its results on its own thread for 200 ms of the (paused) clock.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the paused clock 100 ms, so two polls cover Picasso's 200 ms
                // batch; the loop ends once the avatar view has a drawable.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ((ImageView) view(R.id.skz_avatar)).getDrawable() != null;
            }
        });
        view(R.id.skz_btn_next).performClick();
        GameHost.settle();

        // The JPEG the device made is on the server, and the stored user has its address.
        JsonObject user = host.server.user("ann");
        byte[] avatar = host.server.avatar(user.get("id").getAsString());
        // A JPEG begins with the bytes FF D8, so the server got a JPEG made on the device from the
        // picked PNG.
        assertEquals((byte) 0xFF, avatar[0]);
        assertEquals((byte) 0xD8, avatar[1]);
        // The stored user's avatar address is the one the server records.
        assertEquals(user.get("avatar_url").getAsString(), LanravoUserPreferences.instance(screens.home).getUser().getAvatarUrl());
        assertTrue(screens.content() instanceof ProfileFragment);
    }

    @Test
    public void newUsernameUnderTwoCharactersIsRefusedAndAnotherReachesTheServer() throws Exception {
        openEditScreen(R.id.skz_profile_username);

        ((EditText) view(R.id.skz_username)).setText("a");
        view(R.id.skz_btn_next).performClick();
        GameHost.settle();
        assertTrue(PlayerScreens.shows(screens.home, screens.home.getString(R.string.skz_username_length_too_short)));
        // The refused name never reached the server: ann keeps her name.
        assertEquals("ann", host.server.user("ann").get("username").getAsString());
        // The error dialog is dismissed before the second try.
        GameHost.click(screens.home, "OK");

        // The server takes "annie", and the account stored on the device goes by it.
        ((EditText) view(R.id.skz_username)).setText("annie");
        view(R.id.skz_btn_next).performClick();
        GameHost.settle();
        assertEquals("annie", host.server.user("annie").get("username").getAsString());
        // The device account is now under the new name with the same password.
        assertEquals(GameHost.PASSWORD, AccountAuthController.getInstance(screens.home).getUserCredential("annie"));
        assertTrue(screens.content() instanceof ProfileFragment);
        assertEquals("annie", text(R.id.skz_profile_username));
    }

    @Test
    public void reportingAPlayerAsksToVerifyTheEmailThenOpensContactUs() throws Exception {
        screens.savedPlayer("ann", "ann@example.com");
        screens.launch();
        openProfileOf("9001");
        view(R.id.skz_profile_report_player).performClick();
        GameHost.settle();

        // ann's email is not yet verified, so reporting first shows the verify-email dialog.
        assertNotNull(screens.dialog(VerifyEmailDialog.class));
        screens.dialog(VerifyEmailDialog.class).findViewById(R.id.skz_verify_email_send).performClick();
        GameHost.settle();
        // Send asks the server to verify ann's email; it is the first verification the server
        // recorded.
        assertEquals("ann@example.com", host.server.emailVerifications().get(0).getAsJsonObject().get("email").getAsString());
        // Check, after the verification, lets the report go on to Contact Us.
        screens.dialog(VerifyEmailDialog.class).findViewById(R.id.skz_verify_email_check).performClick();
        GameHost.settle();

        assertTrue(screens.content() instanceof ContactUsFragment);
    }

    @Test
    public void reportingAPlayerWithoutASavedAccountOffersToSaveIt() throws Exception {
        // newPlayer makes a player with no saved account or email, so reporting needs one saved
        // first.
        host.newPlayer(screens.game, "ann");
        screens.launch();
        openProfileOf("9001");
        view(R.id.skz_profile_report_player).performClick();
        GameHost.settle();

        assertNotNull(screens.dialog(AccountRequiredDialog.class));
        // Choosing save opens CaptureEmailFragment to collect an email for the account.
        GameHost.click(screens.home, screens.home.getString(R.string.skz_account_required_save));
        assertNotNull(screens.dialog(CaptureEmailFragment.class));
    }
}
