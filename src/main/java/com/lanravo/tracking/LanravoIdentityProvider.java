package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.api.ApiClient;
import com.lanravo.model.CognitoIdentity;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;

/**
 * The player's Cognito identity, authenticated by the game server: the server obtains the Cognito
 * identity id and its OpenID token for the signed-in player (GET /v1/users/{id}/cognito_identities),
 * so the device never asks Cognito itself for an id. The AWS SDK calls this off the main thread.
 * <p/>
 * When the server can't be reached the failure is logged and no identity is returned; the AWS SDK
 * then fails its own request, which its callers report.
 */
public class LanravoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final String TAG = "LanravoIdentityProvider";
    /**
     * Sent with the logins. It must match the developer provider name set up for the identity
     * pool.
     */
    private static final String PROVIDER_NAME = "login.lanravo";

    private final Context mContext;

    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId, region);
        // Keeps the application context because the provider lives as long as the credentials
        // provider that holds it.
        mContext = context.getApplicationContext();
    }

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Fetches a fresh identity id and token from the game server.
     *
     * @return the token, or null when none could be had
     */
    @Override
    public String refresh() {
        // Cleared first, so a failed fetch leaves no stale token behind.
        setToken(null);
        CognitoIdentity identity = fetchIdentity();
        if (identity == null) {
            return null;
        }
        // Sets both the identity id and the token in the base class.
        update(identity.getIdentityId(), identity.getToken());
        return identity.getToken();
    }

    /**
     * The identity id known so far, else the one the game server gives.
     */
    @Override
    public String getIdentityId() {
        // Asks the server only when no id is known. A failure leaves it null, so the next call
        // retries.
        if (identityId == null) {
            CognitoIdentity identity = fetchIdentity();
            if (identity != null) {
                update(identity.getIdentityId(), identity.getToken());
            }
        }
        return identityId;
    }

    private CognitoIdentity fetchIdentity() {
        // Without a signed-in user there is no one to ask the server about.
        User user = LanravoUserPreferences.instance(mContext).getUser();
        if (user == null) {
            ContraUtils.log(TAG, "d", "No signed-in user for a Cognito identity");
            return null;
        }
        try {
            // A blocking network request, which is why this must run off the main thread.
            CognitoIdentity[] identities = ApiClient.getInstance(mContext).user().getUserIdentity(user.getId());
            if (identities == null || identities.length == 0) {
                ContraUtils.log(TAG, "e", "The server gave no Cognito identity for user " + user.getId());
                return null;
            }
            // When the server returns several identities, only the first is used.
            return identities[0];
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Could not get the Cognito identity of user " + user.getId());
            return null;
        }
    }
}
