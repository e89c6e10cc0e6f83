// Stand-in for React Native's NativeModule: React Native's native libraries can't run under
// Robolectric; a Java module that JS would call by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void onCatalystInstanceDestroy();
}
