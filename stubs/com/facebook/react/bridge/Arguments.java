// Stand-in for React Native's Arguments: React Native's native maps can't run under Robolectric;
// makes the maps and arrays that Java hands to JS.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
