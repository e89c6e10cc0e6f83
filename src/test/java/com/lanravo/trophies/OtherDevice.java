package com.lanravo.trophies;

import com.google.gson.JsonParser;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.PlayerScreens;
import com.lanravo.util.LanravoPreferences;

import java.io.IOException;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls to the stand-in server as a player's other device makes them (a claim, a purchase), while
 * the SDK under test still shows what it loaded before.
 */
public class OtherDevice {

    /**
     * One client serves all calls, so connections are reused between them.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** PATCH with a JSON body; fails unless the server answers 200. */
    public static void patch(PlayerScreens screens, String path, String authorization, String json) throws IOException {
        // The request carries the caller's authorization, as another device signed in as that
        // player would send it.
        send(new Request.Builder().url(screens.host.server.url() + path).header("Authorization", authorization)
                .patch(RequestBody.create(MediaType.parse("application/json"), json)).build());
    }

    /** Signs another player up and in (password grant); returns their bearer authorization. */
    public static String signUp(PlayerScreens screens, String username) throws IOException {
        // The game id followed by a colon, Base64-encoded, is the Basic authorization for both the
        // sign-up and the token call.
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (LanravoPreferences.instance(screens.game).getGameId() + ":").getBytes());
        screens.call("POST", "/v1/users", basic,
                "{\"username\":\"" + username + "\",\"password\":\"" + GameHost.PASSWORD + "\"}");
        String grant = send(new Request.Builder().url(screens.host.server.url() + "/v1/oauth/token").header("Authorization", basic)
                .post(new FormBody.Builder().add("grant_type", "password").add("username", username)
                        .add("password", GameHost.PASSWORD).build()).build());
        // The token response's access_token becomes the Bearer value for later calls as that
        // player.
        return "Bearer " + new JsonParser().parse(grant).getAsJsonObject().get("access_token").getAsString();
    }

    private static String send(Request request) throws IOException {
        // try-with-resources closes the response, also when a bad status throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            // Only 200 passes. Any other status, 201 included, throws with the method, URL and
            // code.
            if (response.code() != 200) {
                throw new IOException(request.method() + " " + request.url() + " refused: " + response.code());
            }
            return response.body().string();
        }
    }
}
