/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId: Google's push service can't be reached
 * here (and the served Firebase versions lack FirebaseInstanceIdService, which the SDK extends).
 * The instance id is made on the device: a random token kept in the app's SharedPreferences until
 * deleteInstanceId removes it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            // Never null here, unlike Firebase's getToken, which returns null until a token has
            // been fetched.
            token = UUID.randomUUID().toString();
            prefs.edit().putString(TOKEN, token).apply();
        }
        return token;
    }

    public synchronized void deleteInstanceId() {
        prefs().edit().remove(TOKEN).apply();
    }

    /**
     * getInstance takes no context, so the token is kept in the running application's prefs.
     */
    private static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentApplication").invoke(null);
            return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }
}
