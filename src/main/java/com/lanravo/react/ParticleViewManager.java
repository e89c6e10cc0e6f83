package com.lanravo.react;

import android.widget.FrameLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * Exposes the particle view to JavaScript as a plain container; its particle cells are added to
 * it as children.
 */
public class ParticleViewManager extends ViewGroupManager<FrameLayout> {
    @Override
    public String getName() {
        // The JavaScript side must use this exact string.
        return "ParticleView";
    }

    @Override
    public FrameLayout createViewInstance(ThemedReactContext reactContext) {
        // A plain FrameLayout: the cells JS adds become ordinary children, and nothing here
        // animates them.
        return new FrameLayout(reactContext);
    }
}
