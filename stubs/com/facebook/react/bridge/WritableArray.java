// Stand-in for React Native's WritableArray: React Native's native arrays need libreactnativejni,
// which can't load under Robolectric; an array that Java fills for JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(ReadableArray array);

    void pushMap(ReadableMap map);
}
