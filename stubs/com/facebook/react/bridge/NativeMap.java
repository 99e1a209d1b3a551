// Stand-in for React Native's JNI-backed NativeMap: the real class loads libreactnativejni, which can't load on a
// host JVM, so this pure-Java class of the same name wins over the AAR's (the build drops the AAR's copy).
package com.facebook.react.bridge;

public abstract class NativeMap {}
