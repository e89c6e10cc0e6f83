/*
 * Registers a view manager that builds a new LabelView for each JS Label element, using the themed
 * React context it is given.
 */
package com.lanravo.react;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes LabelView to JavaScript under the name below.
 */
public class LabelViewManager extends SimpleViewManager<LabelView> {
    @Override
    public String getName() {
        return "Label";
    }

    @Override
    public LabelView createViewInstance(ThemedReactContext reactContext) {
        return new LabelView(reactContext);
    }
}
