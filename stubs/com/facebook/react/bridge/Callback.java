// Stand-in for React Native's Callback: React Native's native libraries can't run under Robolectric;
// the JS function a module method answers through (a test passes its own).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
