package com.lanravo.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * This class handles the registration logic.
 * <p>
 * Once the service starts it checks whether a user is logged in.
 * If the user is logged in it continues and grabs its <code>token</code> and performs the registration
 * calls through the Lanravo API.
 *
 */
public class PushRegistrationService extends IntentService {


    private LanravoPreferences prefGlobal;
    private LanravoUserPreferences prefs;
    private User user;


    public static final String EXTRA_PUSH_TOKEN = "push_token";

    /**
     * Static function that starts the {@link PushRegistrationService}
     * @param context The {@link Context} that will start this service
     */
    public static void register(final Context context) {

        // Checking if Firebase is integrated in the game.
        // this will tell if push is on or off
        try {
            // Class.forName throws when the Firebase library is absent. The token lookup is then
            // skipped and only a debug line is logged.
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            register(context, FirebaseInstanceId.getInstance().getToken());
        } catch (Exception e) {
            ContraUtils.log("PushRegistrationService", "d", "No Firebase integrated");
        }
    }

    public static void register(final Context context, String token) {
        try {
            final Intent subscribeIntent = new Intent(context, PushRegistrationService.class);
            // A null token still starts the service. onHandleIntent then finds no extra and does
            // nothing.
            if (token != null) {
                subscribeIntent.putExtra(EXTRA_PUSH_TOKEN, token);
            }
            // Failures to start the service are caught and logged, and never reach the caller.
            context.startService(subscribeIntent);
        } catch (Exception e) {
            ContraUtils.log("PushRegistrationService", "d", "Cannot register token (Amazon devices)");
        }
    }

    public PushRegistrationService() {
        super("gcm");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefGlobal = LanravoPreferences.instance(this);
        prefs = LanravoUserPreferences.instance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The user is read for each intent, so a login that happens between requests is picked up.
        user = prefs.getUser();

        final String token = intent.hasExtra(EXTRA_PUSH_TOKEN) ? intent.getStringExtra(EXTRA_PUSH_TOKEN) : null;

        // Registration needs both a stored user and a token. Otherwise the intent ends without any
        // call.
        if (user != null) {
            if (token != null) {
                // API errors are only logged; nothing is retried here.
                try {
                    ApiClient.getInstance(this).user()
                            .registerPushToken(user.getId(), new PushToken(token));
                    ContraUtils.log(PushRegistrationService.this.getClass().getSimpleName(), "d",
                            "Push token registered");

                } catch (Exception e) {
                    ContraUtils.log(PushRegistrationService.this.getClass().getSimpleName(), "e",
                            "Failed to register push token");
                }
            }
        }
    }
}
