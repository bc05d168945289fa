// Stand-in for React Native's ReadableMap (see README): a JS object handed to native code.
package com.facebook.react.bridge;

public interface ReadableMap {
  ReadableMapKeySetIterator keySetIterator();

  String getString(String name);
}
