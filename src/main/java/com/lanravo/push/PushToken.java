package com.lanravo.push;

import com.google.gson.annotations.Expose;

/**
 * The device's push token, registered with the server for the signed-in user.
 */
public class PushToken {

    @Expose
    private String token;

    /**
     * Wraps the token so it is sent as a JSON object with one token field.
     */
    public PushToken(String token) {
        this.token = token;
    }
}
