// Stand-in for React Native's ReactContext: React Native's bridge loads Android-only native libraries
// that can't run under Robolectric, and the JS bundle is not part of the project. This context runs no
// JS: the device event emitter it hands out keeps what is emitted (getEmittedEvents), and its native
// modules are the UI manager and those its instance manager built for it (addNativeModules).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private final List<Pair<String, Object>> mEmittedEvents = Collections.synchronizedList(new ArrayList<Pair<String, Object>>());
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = new DeviceEventManagerModule.RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            mEmittedEvents.add(new Pair<>(eventName, data));
        }
    };
    private UIManagerModule mUIManagerModule;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Only the device event emitter exists here.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName() + " in the stand-in");
        }
        return jsInterface.cast(mEmitter);
    }

    /**
     * The UI manager, or a module added with addNativeModules; any other module is absent (null).
     */
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        if (nativeModuleInterface != UIManagerModule.class) {
            for (NativeModule module : mNativeModules) {
                if (nativeModuleInterface.isInstance(module)) {
                    return nativeModuleInterface.cast(module);
                }
            }
            return null;
        }
        if (mUIManagerModule == null) {
            mUIManagerModule = new UIManagerModule();
        }
        return nativeModuleInterface.cast(mUIManagerModule);
    }

    /**
     * Stand-in only: registers the native modules its instance manager built from its packages.
     */
    public synchronized void addNativeModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    /**
     * The context stands for a live bridge whose JS side is whoever reads the emitted events.
     */
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Makes activity the current one, as the host's resume does.
     */
    public void onHostResume(Activity activity) {
        // Only stores the activity; React Native's onHostResume also tells its lifecycle
        // listeners.
        mCurrentActivity = activity;
    }

    /**
     * Stand-in only: the events emitted through the device event emitter, oldest first, as
     * (event name, data).
     */
    public List<Pair<String, Object>> getEmittedEvents() {
        return mEmittedEvents;
    }
}
