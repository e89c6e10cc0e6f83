/*
 * Lets JavaScript read the current user's id and stored credential and send analytics events. Each
 * getter answers its callback in (error, value) form, always with a null error. Tracking calls are
 * forwarded to the tracking managers with their maps converted to Java HashMaps.
 */
package com.lanravo.react;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;

public class ReactUserManagerModule extends ReactContextBaseJavaModule {

    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The user id comes from app preferences and is passed as the second callback argument, after
     * the null error.
     */
    @ReactMethod
    public void getUserId(Callback callback) {
        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        callback.invoke(null, prefs.getCurrentUserId());
    }

    /**
     * Takes the username of the stored user and asks the auth controller for the credential saved
     * under that name. That credential is returned as the callback's second argument.
     */
    @ReactMethod
    public void getUserPass(Callback callback) {
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(getReactApplicationContext());
        String username = userPreferences.getUser().getUsername();

        AccountAuthController authController = AccountAuthController.getInstance(getReactApplicationContext());
        String deviceKey = authController.getUserCredential(username);

        callback.invoke(null, deviceKey);
    }

    /**
     * A null attributes or values map is replaced by an empty HashMap, so trackEvent always
     * receives two maps. The casts assume the bridge passes ReadableNativeMap instances; any other
     * ReadableMap would throw ClassCastException.
     */
    @ReactMethod
    public void trackEventForUser(String identifier, ReadableMap attributes, ReadableMap values) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", identifier));
        HashMap attributeMap = attributes == null ? new HashMap<String, String>() :
                ((ReadableNativeMap) attributes).toHashMap();
        HashMap metricsMap = values == null ? new HashMap<String, Double>() : ((ReadableNativeMap) values).toHashMap();
        CognitoTrackManager.instance(getReactApplicationContext()).trackEvent(identifier, attributeMap, metricsMap);
    }

    @ReactMethod
    public void updateDefaultAnalyticsAttributes(ReadableMap attributes) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsAttributes");
    }

    @ReactMethod
    public void updateDefaultAnalyticsMetrics(ReadableMap metrics) {
        ContraUtils.log(getClass().getSimpleName(), "d", "updateDefaultAnalyticsMetrics");
    }

    /**
     * JavaScript reaches this module under this name.
     */
    @Override
    public String getName() {
        return "SKZReactUserManager";
    }

    /**
     * Passes the event string to TrackManager unchanged.
     */
    @ReactMethod
    public static void sendIdentityLinkEvent(String event) {
        TrackManager.sendIdentityLinkEvent(event);
    }

    /**
     * Passes the identifier string to TrackManager as a deposit-amount event.
     */
    @ReactMethod
    public void sendDepositAmountEvent(String identifier){
        TrackManager.sendDepositAmountEvent(identifier);
    }
}
