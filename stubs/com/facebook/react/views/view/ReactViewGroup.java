// Stand-in for React Native's ReactViewGroup: React Native can't run under Robolectric and no JS lays
// views out; a plain FrameLayout.
package com.facebook.react.views.view;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactViewGroup extends FrameLayout {

    public ReactViewGroup(Context context) {
        super(context);
    }
}
