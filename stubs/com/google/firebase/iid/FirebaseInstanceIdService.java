/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (push/PushIDListenerService
 * extends it): Google's push service can't be reached here and the served Firebase versions lack
 * this class, so this is a plain Service with the callback the SDK overrides.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance id token has changed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
