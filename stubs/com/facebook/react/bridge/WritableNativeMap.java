// Stand-in for React Native's JNI-backed WritableNativeMap: the real class loads libreactnativejni, which can't load on a
// host JVM, so this pure-Java class of the same name wins over the AAR's (the build drops the AAR's copy).
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
    @Override public void putBoolean(String key, boolean value) { values.putBoolean(key, value); }
    @Override public void putDouble(String key, double value) { values.putDouble(key, value); }
    @Override public void putInt(String key, int value) { values.putInt(key, value); }
    @Override public void putNull(String key) { values.putNull(key); }
    @Override public void putString(String key, String value) { values.putString(key, value); }
    /**
     * putMap, putArray and merge accept any ReadableMap or ReadableArray and store a deep copy of
     * it. React Native's versions accept only its native map and array classes and fail an
     * assertion on any other type.
     */
    @Override public void putMap(String key, ReadableMap value) { values.putMap(key, value == null ? null : copyOf(value)); }
    @Override public void putArray(String key, ReadableArray value) {
        values.putArray(key, value == null ? null : WritableNativeArray.copyOf(value));
    }

    @Override public void merge(ReadableMap source) {
        for (Iterator<Map.Entry<String, Object>> it = source.getEntryIterator(); it.hasNext(); ) {
            String key = it.next().getKey();
            switch (source.getType(key)) {
                case Null: putNull(key); break;
                case Boolean: putBoolean(key, source.getBoolean(key)); break;
                case Number: putDouble(key, source.getDouble(key)); break;
                case String: putString(key, source.getString(key)); break;
                case Map: putMap(key, source.getMap(key)); break;
                case Array: putArray(key, source.getArray(key)); break;
            }
        }
    }

    @Override public WritableMap copy() { return copyOf(this); }

    static WritableNativeMap copyOf(ReadableMap source) {
        WritableNativeMap copy = new WritableNativeMap();
        copy.merge(source);
        return copy;
    }
}
