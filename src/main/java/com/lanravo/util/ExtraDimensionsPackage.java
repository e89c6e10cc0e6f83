/*
 * Each call to createNativeModules builds a fresh ExtraDimensionsModule on the stored activity; no
 * JS modules or view managers are added.
 */
package com.lanravo.util;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ExtraDimensionsModule, measured on the given activity.
 */
public class ExtraDimensionsPackage implements ReactPackage {

    /**
     * Final and never cleared here; only a module's destroy drops its own reference to the
     * activity.
     */
    private final Activity mActivity;

    public ExtraDimensionsPackage(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module per call, so each React context gets its own instance, all sharing this
        // activity.
        return Collections.<NativeModule>singletonList(new ExtraDimensionsModule(reactContext, mActivity));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
