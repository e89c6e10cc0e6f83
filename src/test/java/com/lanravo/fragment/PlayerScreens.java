package com.lanravo.fragment;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.LoginUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player's own screens in tests: a returning player with a saved account (an email), the home
 * screen reached from the example game, its side menu rows, the My Account list, and the JS
 * module as the home screen's React package makes it.
 */
public class PlayerScreens {

    public final GameHost host;
    public final ExampleGameActivity game;
    public FragmentActivity home;

    public PlayerScreens(GameHost host) {
        this.host = host;
        this.game = host.openGame();
    }

    /**
     * A returning player whose account was saved with an email on another device (POST /v1/users
     * with the email, as the game's sign-up sends it), signed in through the SDK's own sign-in.
     */
    public void savedPlayer(String username, String email) throws IOException {
        signUp(username, email);
        final boolean[] signedIn = {false};
        LoginUtil.getInstance(game).login(username, GameHost.PASSWORD, new Runnable() {
            @Override
            public void run() {
                signedIn[0] = true;
            }
        }, new Runnable() {
            @Override
            public void run() {
                throw new AssertionError("sign-in failed");
            }
        }, false);
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signedIn[0];
            }
        });
        // The sign-in screen keeps the account on the device, as it does after a sign-in.
        AccountAuthController.getInstance(game).addAccount(LanravoUserPreferences.instance(game).getUser(), GameHost.PASSWORD);
    }

    /** Makes an account on the server (password GameHost.PASSWORD) as the game's sign-up does; email may be null. */
    public void signUp(String username, String email) throws IOException {
        String gameId = LanravoPreferences.instance(game).getGameId();
        call("POST", "/v1/users", "Basic " + Base64.getEncoder().encodeToString((gameId + ":").getBytes()),
                "{\"username\":\"" + username + "\",\"password\":\"" + GameHost.PASSWORD + "\""
                        + (email == null ? "" : ",\"email\":\"" + email + "\"") + "}");
    }

    /** Launches from the game's Play button to the home screen. */
    public FragmentActivity launch() {
        GameHost.click(game, "Play");
        home = (FragmentActivity) host.follow(game);
        return home;
    }

    /** Turns the device: the home screen is recreated from its saved state. */
    public FragmentActivity rotate() {
        home.recreate();
        GameHost.settle();
        home = HomeActivity.getHomeActivity();
        return home;
    }

    /** Clicks a row of the side menu (e.g. R.id.menu_account). */
    public void menu(int rowId) {
        home.findViewById(rowId).performClick();
        GameHost.settle();
    }

    /** The screen shown in the home screen's content area. */
    public Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    /** The view of the shown dialog fragment of that type. */
    public View dialog(Class<? extends DialogFragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Taps the My Account row with that label, as a finger would (the list takes touches). */
    public void accountRow(int labelId) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.account_menu_recycler);
        String label = home.getString(labelId);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            GameHost.settle();
            View row = list.getLayoutManager().findViewByPosition(position);
            if (label.contentEquals(((TextView) row.findViewById(R.id.account_menu_button_text)).getText())) {
                tap(list, row);
                return;
            }
        }
        throw new AssertionError("no row " + label + " in My Account");
    }

    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        GameHost.settle();
    }

    /** The JS module as HomeActivity's React package makes it, with the home screen current. */
    public LanravoModule module() {
        ReactApplicationContext context = new ReactApplicationContext(home.getApplication());
        context.onHostResume(home);
        for (NativeModule module : new LanravoReactPackage().createNativeModules(context)) {
            if (module instanceof LanravoModule) {
                return (LanravoModule) module;
            }
        }
        throw new AssertionError("no LanravoModule");
    }

    /** A call to the server as another client would make it; returns the answer's body. */
    public String call(String method, String path, String authorization, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(method + " " + path + " refused: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Whether the server grants a token for this username and password (the OAuth password grant). */
    public boolean signsIn(String username, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + "/v1/oauth/token").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String gameId = LanravoPreferences.instance(game).getGameId();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((gameId + ":").getBytes()));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("grant_type=password&username=" + URLEncoder.encode(username, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
            }
            return connection.getResponseCode() == 200;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in player's bearer authorization, from the grant the SDK stored. */
    public String bearer() {
        return "Bearer " + LanravoPreferences.instance(game).getGrant().accessToken;
    }

    public static boolean shows(Activity activity, String text) {
        return GameHost.texts(activity).contains(text);
    }

    /** The texts shown in the dialog of that type, or none when it is not shown. */
    public List<String> dialogTexts(Class<? extends DialogFragment> type) {
        View dialog = dialog(type);
        return dialog == null ? new ArrayList<String>() : GameHost.texts(dialog);
    }
}
