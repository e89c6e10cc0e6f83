// Stand-in for React Native's ReadableNativeMap: the real one lives in libreactnativejni, which can't
// load under Robolectric. This one keeps its entries in a LinkedHashMap. A missing key reads as null
// (isNull is true, getType is Null).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ReadableNativeMap implements ReadableMap {

    final LinkedHashMap<String, Object> mEntries = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mEntries.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mEntries.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mEntries.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) mEntries.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) mEntries.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mEntries.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) mEntries.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mEntries.get(name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(mEntries.get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mEntries.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    /**
     * A shallow copy: nested maps and arrays stay as they are.
     */
    public HashMap<String, Object> toHashMap() {
        // Unlike React Native, whose toHashMap also turns nested maps into HashMaps and arrays
        // into ArrayLists, this copy hands back the nested map and array objects as they were
        // stored.
        return new HashMap<>(mEntries);
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }
}
