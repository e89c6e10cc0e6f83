package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Install attribution: links the install to the player's account and records deposits and virtual
 * purchases. No attribution service is part of this SDK, so the events stay on the device: they
 * are logged and handed to {@link CognitoTrackManager}. The counters feed the debug menu.
 */
public class TrackManager {

    private static final String TAG = "TrackManager";

    /**
     * Event names and the attribute key passed on to CognitoTrackManager.
     */
    static final String DEPOSIT_EVENT = "DEPOSIT";
    static final String VIRTUAL_PURCHASE_EVENT = "VIRTUAL_PURCHASE";
    static final String VALUE_ATTRIBUTE = "value";

    private static Context sContext;
    private static String sTrackerId;
    private static int sEventsAttempted;
    private static int sSkippedEvents;
    private static int sIdentityLinksMade;
    private static int sSkippedLinks;
    private static String sLastLinkedId;

    /**
     * Starts the tracker once per process; the install is known by the device id.
     */
    public static synchronized void initTracker(Context context) {
        // Later calls keep the first context and tracker id.
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext();
        // The tracker id is the device UUID, and getKochavaID returns it.
        sTrackerId = LanravoPreferences.instance(sContext).getDeviceUUID();
        ContraUtils.log(TAG, "d", "Tracker started for " + sTrackerId);
    }

    /**
     * Links this install to the player with the given user id. Skipped before initTracker or
     * without an id.
     */
    public static synchronized void sendIdentityLinkEvent(String userId) {
        // Counted as skipped rather than queued, so a link sent before initTracker is lost.
        if (sContext == null || userId == null) {
            sSkippedLinks++;
            ContraUtils.log(TAG, "d", "Identity link skipped");
            return;
        }
        sIdentityLinksMade++;
        sLastLinkedId = userId;
        ContraUtils.log(TAG, "d", "Identity link: " + userId);
    }

    public static void sendDepositAmountEvent(String amount) {
        // The amount is passed on exactly as given, without parsing.
        sendEvent(DEPOSIT_EVENT, amount);
    }

    public static void sendVirtualPurchaseEvent(String value) {
        sendEvent(VIRTUAL_PURCHASE_EVENT, value);
    }

    private static void sendEvent(String eventName, String value) {
        Context context;
        // Only the check and the counters hold this class's lock, so it is never held while
        // CognitoTrackManager takes its own lock.
        synchronized (TrackManager.class) {
            if (sContext == null) {
                sSkippedEvents++;
                ContraUtils.log(TAG, "d", "Event skipped: " + eventName);
                return;
            }
            // Counted when passed on, whether or not the event ends up with an identity.
            sEventsAttempted++;
            context = sContext;
        }
        ContraUtils.log(TAG, "d", String.format("Event %s: %s", eventName, value));
        Map<String, String> attributes = new HashMap<>();
        attributes.put(VALUE_ATTRIBUTE, value);
        // Passing the context also lets CognitoTrackManager retry its Cognito setup.
        CognitoTrackManager.instance(context).trackEvent(eventName, attributes, null);
    }

    public static synchronized boolean getIsKochavaInitialized() {
        // True once initTracker has run.
        return sContext != null;
    }

    public static synchronized String getKochavaID() {
        return sTrackerId;
    }

    public static synchronized int getEventsAttempted() {
        return sEventsAttempted;
    }

    public static synchronized int getSkippedEvents() {
        return sSkippedEvents;
    }

    public static synchronized int getIdentityLinksMade() {
        return sIdentityLinksMade;
    }

    public static synchronized int getSkippedLinks() {
        return sSkippedLinks;
    }

    public static synchronized String getLastLinkedId() {
        return sLastLinkedId;
    }
}
