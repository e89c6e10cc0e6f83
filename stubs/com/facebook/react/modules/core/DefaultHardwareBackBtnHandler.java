// Stand-in for React Native's DefaultHardwareBackBtnHandler: React Native's native libraries can't
// run under Robolectric; what the host does with a back press that JS leaves alone.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
