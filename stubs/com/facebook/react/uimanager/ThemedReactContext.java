// Stand-in for React Native's ThemedReactContext: React Native can't run under Robolectric; the
// context views are made with, on a themed (activity) base, sharing the emitter, native modules and
// current activity of its ReactApplicationContext.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ThemedReactContext extends ReactContext {

    private final ReactApplicationContext mReactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        mReactApplicationContext = reactApplicationContext;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return mReactApplicationContext.getJSModule(jsInterface);
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return mReactApplicationContext.getNativeModule(nativeModuleInterface);
    }

    @Override
    public boolean hasActiveCatalystInstance() {
        return mReactApplicationContext.hasActiveCatalystInstance();
    }

    @Override
    public Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    @Override
    public void onHostResume(Activity activity) {
        mReactApplicationContext.onHostResume(activity);
    }

    @Override
    public List<Pair<String, Object>> getEmittedEvents() {
        return mReactApplicationContext.getEmittedEvents();
    }
}
