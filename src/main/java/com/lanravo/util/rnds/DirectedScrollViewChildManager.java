/*
 * React Native view manager for a native DirectedScrollViewChild. It creates a view for each
 * themed context and forwards the JavaScript scrollDirection prop, which may be null, to that
 * view.
 */
package com.lanravo.util.rnds;

import android.support.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class DirectedScrollViewChildManager extends ViewGroupManager<DirectedScrollViewChild> {

    @Override
    public String getName() {

        // JavaScript code refers to this native view by this name.
        return "DirectedScrollViewChild";
    }

    @Override
    public DirectedScrollViewChild createViewInstance(ThemedReactContext reactContext) {
        return new DirectedScrollViewChild(reactContext);
    }

    @ReactProp(name = "scrollDirection", customType = "none")
    public void setScrollDirection(DirectedScrollViewChild view, @Nullable String direction) {
        view.setScrollDirection(direction);
    }
}
