// Stand-in for React Native's NativeViewHierarchyManager: React Native's UI manager can't run under
// Robolectric and no JS creates views; resolves the views registered with UIManagerModule.registerView
// (or made by ViewManager.createView) under their tags.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {

    final SparseArray<View> mTagsToViews = new SparseArray<>();

    public synchronized View resolveView(int tag) {
        View view = mTagsToViews.get(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
