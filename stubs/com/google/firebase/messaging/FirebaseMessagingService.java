/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (push/PushListenerService
 * extends it): Google's push service can't be reached here, so this is a plain Service with the
 * callback the SDK overrides; a test hands a RemoteMessage to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called for each push that arrives.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
