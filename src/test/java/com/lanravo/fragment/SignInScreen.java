package com.lanravo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.util.LanravoPreferences;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/**
 * The sign-in screen in tests: an account made on the server as another device makes it, and the
 * SDK's sign-in dialog filled in and sent.
 */
public class SignInScreen {

    /** Makes the account on the server (POST /v1/users, the game's Basic credentials); password GameHost.PASSWORD. */
    public static void signUp(GameHost host, Context context, String username) throws IOException {
        // Goes straight to the server as another device would, so the app starts with no record of
        // this account.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + "/v1/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String gameId = LanravoPreferences.instance(context).getGameId();
        // The game id is the user name and the password is empty, hence the trailing colon before
        // Base64.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((gameId + ":").getBytes()));
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            // The name is pasted into the JSON unescaped, so it must hold no quote or backslash.
            out.write(("{\"username\":\"" + username + "\",\"password\":\"" + GameHost.PASSWORD + "\"}").getBytes());
        }
        // Only 200 counts as created; any other code fails the caller's setup.
        if (connection.getResponseCode() != 200) {
            throw new IOException("sign-up refused: " + connection.getResponseCode());
        }
    }

    /** Fills the sign-in dialog on top with the name and password and taps its Sign In button. */
    public static void signIn(String username, String password) {
        // Acts on whichever dialog opened last, so the sign-in dialog must be the newest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sign_in_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.sign_in_password)).setText(password);
        dialog.findViewById(R.id.sign_in).performClick();
        GameHost.settle();
    }

    /** Types into the first text field of the dialog on top. */
    public static void type(String text) {
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
    }

    /**
     * Depth-first, children in order: returns the first EditText, the view itself included, or
     * null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
