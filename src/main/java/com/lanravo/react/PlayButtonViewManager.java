package com.lanravo.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * Exposes the play button to JavaScript as a plain ReactViewGroup; JS draws its content as
 * children.
 */
public class PlayButtonViewManager extends ViewGroupManager<ReactViewGroup> {
    @Override
    public String getName() {
        // The JavaScript side must use this exact string.
        return "PlayButton";
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
        // Each instance is an empty ReactViewGroup; everything visible comes from the JS children.
        return new ReactViewGroup(reactContext);
    }
}
