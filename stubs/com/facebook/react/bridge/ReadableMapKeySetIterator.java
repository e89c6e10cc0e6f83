// Stand-in for React Native's ReadableMapKeySetIterator: React Native's native maps can't run under
// Robolectric; walks the keys of a bridge map.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
