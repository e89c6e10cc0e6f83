// Stand-in for React Native's SimpleViewManager: React Native can't run under Robolectric; a
// ViewManager for a view without children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
