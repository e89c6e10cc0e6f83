package com.lanravo.util.rnds;

import android.support.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * Child of a directed scroll view: a plain view group that remembers in which direction its
 * content follows the scroll ("horizontal", "vertical" or "both"; null for the default).
 */
public class DirectedScrollViewChild extends ReactViewGroup {

    private String mScrollDirection;

    public DirectedScrollViewChild(ThemedReactContext context) {
        super(context);
    }

    public void setScrollDirection(@Nullable String scrollDirection) {
        mScrollDirection = scrollDirection;
    }
}
