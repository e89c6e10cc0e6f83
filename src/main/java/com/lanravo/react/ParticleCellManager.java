package com.lanravo.react;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes a particle cell to JavaScript as a plain view inside a ParticleView.
 */
public class ParticleCellManager extends SimpleViewManager<View> {
    @Override
    public String getName() {
        // The JavaScript side must use this exact string.
        return "ParticleCell";
    }

    @Override
    public View createViewInstance(ThemedReactContext reactContext) {
        // An empty View that draws nothing itself; only the style and layout JS gives it apply.
        return new View(reactContext);
    }
}
