/*
 * Checks the Friends screen and the JS module's device-contacts call under Robolectric, each test
 * with the saved player "ann" and a fresh GameHost. The first test opens Friends from the side
 * menu and follows the invite button to a share chooser whose text carries the server's invite
 * address. The second registers the nested Contacts provider under the contacts authority, calls
 * getDeviceContacts, waits for its callback and checks the maps the module built from the
 * provider's rows.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    private GameHost host;
    private PlayerScreens screens;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        screens = new PlayerScreens(host);
        screens.savedPlayer("ann", "ann@example.com");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void invitationFromTheServerIsSharedFromTheSideMenu() {
        screens.launch();
        screens.menu(R.id.menu_friends);

        assertTrue(screens.content() instanceof FriendsFragment);
        // The invitation comes from the server, so this amount on screen shows the server's answer
        // reached the fragment.
        assertTrue(PlayerScreens.shows(screens.home, "$5.00"));
        screens.content().getView().findViewById(R.id.inviteButton).performClick();

        // The invite button starts a chooser, so the send intent is nested inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screens.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Play with me! Join here: " + host.server.url() + "/invite", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceContactsAreHandedToJs() {
        // The provider is registered before launch, so every contacts query in this test is
        // answered by the nested Contacts class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        screens.launch();
        // A one-slot array lets the anonymous callback hand its arguments back to the test.
        final Object[][] answer = new Object[1][];
        screens.module().getDeviceContacts(new Callback() {
            @Override
            public void invoke(Object... args) {
                answer[0] = args;
            }
        });
        // The callback may come after getDeviceContacts returns, so the test polls until the
        // arguments are stored.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });

        // The contacts array is the callback's second argument; the first is not checked.
        ReadableArray contacts = (ReadableArray) answer[0][1];
        assertEquals(2, contacts.size());
        ReadableMap bea = contacts.getMap(0);
        assertEquals("Bea Ruiz Diaz", bea.getString("full_name"));
        assertEquals("Bea", bea.getString("first_name"));
        // "Bea Ruiz Diaz" gives first name "Bea" and last name "Diaz": the last name is the final
        // word, and the middle word appears in neither.
        assertEquals("Diaz", bea.getString("last_name"));
        assertEquals("555 0101", bea.getArray("phone_numbers").getString(0));
        assertEquals("bea@example.com", bea.getArray("emails").getString(0));
        // A contact named only by its number: the number is no name.
        ReadableMap unnamed = contacts.getMap(1);
        assertEquals("", unnamed.getString("full_name"));
        assertEquals("555 0202", unnamed.getArray("phone_numbers").getString(0));
        assertEquals(0, unnamed.getArray("emails").size());
    }

    /** The device's contacts: two people, their phones and emails. */
    public static class Contacts extends ContentProvider {

        /**
         * Returning true reports the provider as loaded, so the resolver will route queries to it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the path decides the answer; projection, selection and sort order are not read.
            String path = uri.getPath();
            // A query on the contacts table gets both people: id 1 with a full name, and id 2
            // whose display name is its own phone number.
            if (path.startsWith("/contacts")) {
                MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[] {"1", "Bea Ruiz Diaz"});
                cursor.addRow(new Object[] {"2", "555 0202"});
                return cursor;
            }
            // Any other path is a data query for one contact, whose id is the first selection
            // argument; a path under /data/phones gets phone numbers and any other gets emails.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1});
            boolean phones = path.startsWith("/data/phones");
            // Contact 1 has one phone and one email; contact 2 has only a phone, so its email
            // query returns an empty cursor and its emails array comes out empty.
            if ("1".equals(selectionArgs[0])) {
                cursor.addRow(new Object[] {"1", phones ? "555 0101" : "bea@example.com"});
            } else if (phones) {
                cursor.addRow(new Object[] {"2", "555 0202"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No type, insert, delete or update is supported: these return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
