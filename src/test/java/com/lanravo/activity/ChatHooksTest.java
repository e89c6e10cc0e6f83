package com.lanravo.activity;

import static com.lanravo.activity.HomeScreenTest.sideMenuOpen;
import static com.lanravo.activity.SideMenuTest.launchHomeWithSettings;
import static com.lanravo.activity.SideMenuTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.SettingsModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native side of the JS chat (menu row and unread badge). */
@RunWith(RobolectricTestRunner.class)
public class ChatHooksTest {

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
    public void theChatRowOpensTheJsChatAndItsBadgeShowsTheUnreadCount() throws Exception {
        host.server.setSetting("playerChat.enabled", "TRUE");
        HomeActivity home = launchHomeWithSettings(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);
        TextView badge = (TextView) home.findViewById(R.id.chat_badge_text);

        // JS keeps the unread count in the SDK's settings and asks for the badge to follow it.
        WritableMap unread = Arguments.createMap();
        unread.putInt("unreadChatMessagesCountSKZ", 3);
        js.module(SettingsModule.class).setValues(unread);
        module.updateUnreadMessagesCountElements();
        GameHost.settle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        tapRow(home, module, R.id.menu_chat);
        assertFalse(sideMenuOpen(home));
        assertEquals(1, js.events(HomeActivity.SHOW_CHAT_MENU).size());

        unread.putInt("unreadChatMessagesCountSKZ", 0);
        js.module(SettingsModule.class).setValues(unread);
        module.updateUnreadMessagesCountElements();
        GameHost.settle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }
}
