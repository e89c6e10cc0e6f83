// Stand-in for React Native's ViewManager: React Native can't run under Robolectric and no JS asks for
// views; makes the native view behind a JS component name.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /**
     * Stand-in only: makes the view, as JS asking for the component would, and registers it under tag
     * with the context's UIManagerModule.
     */
    public T createView(int tag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        reactContext.getNativeModule(UIManagerModule.class).registerView(tag, view);
        return view;
    }
}
