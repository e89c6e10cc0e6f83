// Stand-in for React Native's ReactContextBaseJavaModule: React Native's native libraries can't run
// under Robolectric; the base of the SDK's native modules, holding the context it was built with.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /**
     * Constants handed to JS; none unless a module overrides this.
     */
    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
