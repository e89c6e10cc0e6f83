package com.lanravo.react;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * Exposes the masked view to JavaScript as a plain container for the views it masks.
 */
public class MaskedViewManager extends ViewGroupManager<FrameLayout> {
    @Override
    public String getName() {
        // The JavaScript side must use this exact string.
        return "Masked";
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        // A plain FrameLayout: React lays out the children, and no masking is applied on this
        // side.
        return new FrameLayout(reactContext);
    }
}
