// Stand-in for React Native's DeviceEventManagerModule: React Native's bridge can't run under
// Robolectric and no JS listens; holds the emitter interface. ReactContext.getJSModule hands out an
// emitter that keeps each event (ReactContext.getEmittedEvents).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
