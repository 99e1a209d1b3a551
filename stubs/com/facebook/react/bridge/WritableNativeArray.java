// Stand-in for React Native's JNI-backed WritableNativeArray: the real class loads libreactnativejni, which can't load on a
// host JVM, so this pure-Java class of the same name wins over the AAR's (the build drops the AAR's copy).
package com.facebook.react.bridge;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
    @Override public void pushNull() { values.pushNull(); }
    @Override public void pushBoolean(boolean value) { values.pushBoolean(value); }
    @Override public void pushDouble(double value) { values.pushDouble(value); }
    @Override public void pushInt(int value) { values.pushInt(value); }
    @Override public void pushString(String value) { values.pushString(value); }
    @Override public void pushArray(ReadableArray value) { values.pushArray(value == null ? null : copyOf(value)); }
    @Override public void pushMap(ReadableMap value) { values.pushMap(value == null ? null : WritableNativeMap.copyOf(value)); }

    static WritableNativeArray copyOf(ReadableArray source) {
        WritableNativeArray copy = new WritableNativeArray();
        for (int i = 0; i < source.size(); i++) {
            switch (source.getType(i)) {
                case Null: copy.pushNull(); break;
                case Boolean: copy.pushBoolean(source.getBoolean(i)); break;
                case Number: copy.pushDouble(source.getDouble(i)); break;
                case String: copy.pushString(source.getString(i)); break;
                case Map: copy.pushMap(source.getMap(i)); break;
                case Array: copy.pushArray(source.getArray(i)); break;
            }
        }
        return copy;
    }
}
