// Stand-in for React Native's JavaScriptModule: React Native's native libraries can't run under
// Robolectric and the JS bundle is not part of the project; a marker for interfaces implemented by JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
