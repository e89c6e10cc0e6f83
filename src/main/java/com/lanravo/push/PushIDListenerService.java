package com.lanravo.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanravo.util.ContraUtils;

/**
 * This class is responsible to transmit the newly generated
 * token to Lanravo backend.
 * It uses Firebase Instance ID to grab the token.
 *
 */

public class PushIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get update InstanceID token.
        super.onTokenRefresh();
        ContraUtils.log(this.getClass().getSimpleName(), "i", "Token refreshed...");
        // The token can be null before Firebase has produced one; register() then starts the
        // service without the token extra, and no API call is made.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PushRegistrationService.register(this, refreshedToken);
    }
}
