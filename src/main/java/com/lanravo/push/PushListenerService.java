package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.Map;

/**
 * This Class is responsible to receive the pushes sent by Firebase cloud messaging.
 * It is watching for pushes made to this app only.
 * All the pushes that have <code>sender</code> value set as <code>lanravo-*</code>, will be
 * handled internally by Lanravo SDK.
 * All the other ones will be broadcasted to other apps within the same device.
 *
 */
public class PushListenerService extends FirebaseMessagingService {

    public static final String GAME_ID = "gameId";
    public static final String SENDER = "sender";
    public static final String LANRAVO = "lanravo";

    private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(this);
        LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        // With no stored user or with push disabled, the push is dropped entirely. It is neither
        // handled nor broadcast.
        if (prefs.getUser() == null || !prefGlobal.isPushEnabled()) {
            return;
        }
        handleMessageReceived(remoteMessage.getFrom(), remoteMessage.getData());
    }

    private void handleMessageReceived(String from, Map<String, String> data) {
        ContraUtils.log(this.getClass().getSimpleName(), "d",
                String.format("Message from :%s", from));
        final String sender = data.get(SENDER);

        // Lanravo Push
        if (sender != null && sender.startsWith(LANRAVO)) {
            contraLog(data);
            handleLanravoPush(this, data);
            return;
        }

        // Broadcast to Other App
        broadcast(data);
    }

    /**
     * Broadcast the push to other apps in the device..
     * @param data
     */
    private void broadcast(Map<String, String> data) {
        Intent sendIntent = new Intent(PUSH_ACTION);

        // Every payload entry is copied as a string extra. An empty payload still sends the
        // broadcast, just with no extras.
        for (String key : data.keySet()) {
            sendIntent.putExtra(key, data.get(key));
        }
        sendBroadcast(sendIntent);
    }

    /**
     * Simple function that logs the payload.
     * @param data
     */
    private void contraLog(Map<String, String> data) {
        for (String key : data.keySet()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d",
                    String.format("%s: %s", key, data.get(key)));
        }
    }

    /**
     * This function calls the main job, starts now the {@link com.lanravo.push.PushRoutingService} in order to
     * process the data.
     * @param context
     * @param data
     */
    public static void handleLanravoPush(Context context, Map<String, String> data) {
        // A push with no gameId, or one that differs from the stored game, is dropped before
        // anything is parsed.
        if (context == null || data == null || getGameId(context, data) == null) return;
        PushMessage push = PushMessage.parsePush(context, data);
        handlePushTitle(context, push);
        handlePushIcon(context, push);
        // This check runs after handlePushTitle, which may have promoted the message to the title.
        // Only a push with neither a title nor a message stops here.
        if (push.title == null) return;
        startPushRouting(context, push);
    }

    /**
     * Checks the state of the game, if it's null or different from the current game,
     * the app will drop the message.
     * @param context
     * @param Payload
     * @return
     */
    private static String getGameId(@NonNull final Context context, @NonNull final Map<String, String> Payload) {
        LanravoPreferences prefGlobal = LanravoPreferences.instance(context);
        String gameId = "";
        try {
            gameId = Payload.get(PushListenerService.GAME_ID);
            if (gameId == null || !gameId.equals(prefGlobal.getGameId())) {
                // The throw only sends control to the shared warning log below. This method
                // returns null and never throws to its caller.
                throw new IllegalStateException("Wrong gameId: " + gameId);
            }
            return gameId;
        } catch (Exception e) {
            ContraUtils.log("PushListenerService", "w",
                    String.format("Push received for wrong game: %s != %s",
                            gameId,
                            prefGlobal.getGameId()));
        }
        return null;
    }

    /**
     * Handles the title
     * @param context
     * @param push
     */
    private static void handlePushTitle(Context context, PushMessage push) {
        if (push.title == null) {
            if (push.message != null) {
                ContraUtils.log("PushListenerService", "d",
                        String.format("Promoting message to title: %s", push.message));
                // The message becomes the title so the notification has a heading, and the body
                // falls back to the default text resource.
                push.title = push.message;
                push.message = context.getString(R.string.skz_notification_default_text);
            } else {
                ContraUtils.log("PushListenerService", "w",
                        String.format("No notification title or message, ignoring this push: %s", push));
            }
        }
    }

    /**
     * Handles the icon
     * @param context
     * @param push
     */
    private static void handlePushIcon(Context context, PushMessage push) {
        // An icon of 0 means no icon was set, so both the large and small icon fall back to the
        // application icon.
        if (push.icon == 0) {
            push.icon = context.getApplicationInfo().icon;
            push.smallIcon = context.getApplicationInfo().icon;
        }
    }

    /**
     * Simply starts the {@link com.lanravo.push.PushRoutingService}
     * with the required {@link com.lanravo.push.PushMessage}
     * @param context
     * @param push
     */
    private static void startPushRouting(Context context, PushMessage push) {
        Intent pushIntent = new Intent(context, PushRoutingService.class);
        pushIntent.putExtra(PushRoutingService.EXTRA_PUSH_MSG, push);
        context.startService(pushIntent);
    }
}
