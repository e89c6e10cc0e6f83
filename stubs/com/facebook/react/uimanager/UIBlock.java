// Stand-in for React Native's UIBlock: React Native's UI manager can't run under Robolectric; work
// that runs on the UI thread against the views registered under their tags.
package com.facebook.react.uimanager;

public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
