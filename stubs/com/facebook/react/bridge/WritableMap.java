// Stand-in for React Native's WritableMap (see README): a JS object built by native code.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putDouble(String key, double value);

  void putArray(String key, ReadableArray value);
}
