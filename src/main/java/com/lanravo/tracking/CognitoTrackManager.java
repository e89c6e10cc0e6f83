package com.lanravo.tracking;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * Analytics events of the SDK and the game, kept per app session and attributed to the player's
 * Cognito identity. Events are logged on the device; no analytics service is part of this SDK.
 * <p/>
 * The Cognito identity needs the pool from the game settings, which arrive from the server after
 * start, so each call with a context tries to connect until it succeeds. Until then, and when the
 * pool can't be reached, events carry no identity.
 */
public class CognitoTrackManager {

    private static final String TAG = "CognitoTrackManager";

    private static CognitoTrackManager sInstance;

    private CognitoCachingCredentialsProvider mCredentialsProvider;
    private String mSessionId;
    private long mSessionStart;

    private CognitoTrackManager() {
    }

    /**
     * The one tracker of the process. A null context just returns it.
     */
    public static synchronized CognitoTrackManager instance(Context context) {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (sInstance == null) {
            sInstance = new CognitoTrackManager();
        }
        // Retried on every call with a context until a provider exists. A failed setup leaves it
        // null, so a later call tries again.
        if (context != null && sInstance.mCredentialsProvider == null) {
            sInstance.connect(context.getApplicationContext());
        }
        return sInstance;
    }

    private void connect(Context context) {
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        String identityPoolId = prefs.getSetting(GameSetting.COGNITO_POOL_ID);
        // The pool id comes with the game settings from the server, so it can be missing early on.
        if (identityPoolId == null || identityPoolId.isEmpty()) {
            ContraUtils.log(TAG, "d", "No Cognito identity pool in the settings yet");
            return;
        }
        try {
            // An unknown region name throws here and is caught below, leaving events without an
            // identity.
            Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
            LanravoIdentityProvider identityProvider =
                    new LanravoIdentityProvider(context, null, identityPoolId, region);
            mCredentialsProvider = new CognitoCachingCredentialsProvider(context, identityProvider, region);
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Could not set up Cognito tracking");
        }
    }

    public void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    /**
     * @param attributes string values describing the event, or null
     * @param metrics numeric values measured by the event, or null
     */
    public synchronized void trackEvent(String eventName, Map<?, ?> attributes, Map<?, ?> metrics) {
        // Only the identity cached on the device is used, so tracking never waits on the network.
        String identityId = mCredentialsProvider != null ? mCredentialsProvider.getCachedIdentityId() : null;
        // mSessionId is null outside a session, so such events log a null session.
        ContraUtils.log(TAG, "i", String.format("Event %s (session %s, identity %s) attributes %s metrics %s",
                eventName, mSessionId, identityId, attributes, metrics));
    }

    /**
     * Starts a session; events until pauseSession belong to it.
     */
    public synchronized void resumeSession() {
        // Every resume starts a new session id, even with no pause before it. The earlier session
        // then ends without an end log.
        mSessionId = UUID.randomUUID().toString();
        mSessionStart = System.currentTimeMillis();
        ContraUtils.log(TAG, "d", "Session " + mSessionId + " started");
    }

    public synchronized void pauseSession() {
        // A pause with no running session logs nothing.
        if (mSessionId == null) {
            return;
        }
        ContraUtils.log(TAG, "d", String.format("Session %s ended after %d ms", mSessionId,
                System.currentTimeMillis() - mSessionStart));
        mSessionId = null;
    }
}
