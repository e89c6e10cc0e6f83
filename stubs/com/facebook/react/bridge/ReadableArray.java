// Stand-in for React Native's ReadableArray: React Native's native arrays need libreactnativejni,
// which can't load under Robolectric; an array as JS hands it to Java.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
