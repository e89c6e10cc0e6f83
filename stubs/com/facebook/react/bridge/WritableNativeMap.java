// Stand-in for React Native's WritableNativeMap: the real one needs libreactnativejni, which can't
// load under Robolectric. This one keeps what is put in it (see ReadableNativeMap).
package com.facebook.react.bridge;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {

    @Override
    public void putNull(String key) {
        mEntries.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mEntries.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mEntries.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mEntries.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mEntries.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mEntries.put(key, value);
    }
}
