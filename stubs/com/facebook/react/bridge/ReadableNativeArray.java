// Stand-in for React Native's JNI-backed ReadableNativeArray: the real class loads libreactnativejni, which can't load on a
// host JVM, so this pure-Java class of the same name wins over the AAR's (the build drops the AAR's copy).
package com.facebook.react.bridge;

import java.util.ArrayList;
import org.json.JSONArray;

public class ReadableNativeArray extends NativeArray implements ReadableArray {
    final JavaOnlyArray values = new JavaOnlyArray();

    @Override public int size() { return values.size(); }
    @Override public boolean isNull(int index) { return values.isNull(index); }
    @Override public boolean getBoolean(int index) { return values.getBoolean(index); }
    @Override public double getDouble(int index) { return values.getDouble(index); }
    @Override public int getInt(int index) { return values.getInt(index); }
    @Override public String getString(int index) { return values.getString(index); }
    @Override public ReadableNativeArray getArray(int index) { return (ReadableNativeArray) values.getArray(index); }
    @Override public ReadableNativeMap getMap(int index) { return (ReadableNativeMap) values.getMap(index); }
    @Override public ReadableType getType(int index) { return values.getType(index); }
    @Override public Dynamic getDynamic(int index) { return DynamicFromArray.create(this, index); }
    @Override public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = values.toArrayList();
        list.replaceAll(ReadableNativeMap::plain);
        return list;
    }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public boolean equals(Object other) {
        return other instanceof ReadableNativeArray && values.equals(((ReadableNativeArray) other).values);
    }
    @Override public String toString() { return new JSONArray(toArrayList()).toString(); }
}
