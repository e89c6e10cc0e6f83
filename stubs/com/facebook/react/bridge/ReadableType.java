// Stand-in for React Native's ReadableType: React Native's native maps can't run under Robolectric;
// the kind of a value in a bridge map or array.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
