// Stand-in for React Native's JNI-backed ReadableNativeMap: the real class loads libreactnativejni, which can't load on a
// host JVM, so this pure-Java class of the same name wins over the AAR's (the build drops the AAR's copy).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * Keeps its entries in a pure-Java JavaOnlyMap, whereas React Native's class reads them from a
 * native map through JNI.
 */
public class ReadableNativeMap extends NativeMap implements ReadableMap {
    final JavaOnlyMap values = new JavaOnlyMap();

    @Override public boolean hasKey(String name) { return values.hasKey(name); }
    @Override public boolean isNull(String name) { return values.isNull(name); }
    @Override public boolean getBoolean(String name) { return values.getBoolean(name); }
    @Override public double getDouble(String name) { return values.getDouble(name); }
    @Override public int getInt(String name) { return values.getInt(name); }
    @Override public String getString(String name) { return values.getString(name); }
    @Override public ReadableNativeArray getArray(String name) { return (ReadableNativeArray) values.getArray(name); }
    @Override public ReadableNativeMap getMap(String name) { return (ReadableNativeMap) values.getMap(name); }
    @Override public ReadableType getType(String name) { return values.getType(name); }
    @Override public Dynamic getDynamic(String name) { return DynamicFromMap.create(this, name); }
    @Override public Iterator<Map.Entry<String, Object>> getEntryIterator() { return values.getEntryIterator(); }
    @Override public ReadableMapKeySetIterator keySetIterator() { return values.keySetIterator(); }
    @Override public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = values.toHashMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) entry.setValue(plain(entry.getValue()));
        return map;
    }

    static Object plain(Object value) {
        if (value instanceof ReadableNativeMap) return ((ReadableNativeMap) value).toHashMap();
        if (value instanceof ReadableNativeArray) return ((ReadableNativeArray) value).toArrayList();
        return value;
    }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public boolean equals(Object other) {
        return other instanceof ReadableNativeMap && values.equals(((ReadableNativeMap) other).values);
    }
    @Override public String toString() { return new JSONObject(toHashMap()).toString(); }
}
