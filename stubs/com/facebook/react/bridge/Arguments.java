// Stand-in for React Native's Arguments (see README): makes JS objects and arrays. Here they are
// plain Java maps and lists, so the JS side (JsSide) reads them as they are.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JsObject();
  }

  public static WritableArray createArray() {
    return new JsArray();
  }

  static final class JsObject extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public ReadableMapKeySetIterator keySetIterator() {
      Iterator<String> keys = new ArrayList<>(keySet()).iterator();
      return new ReadableMapKeySetIterator() {
        @Override public boolean hasNextKey() { return keys.hasNext(); }
        @Override public String nextKey() { return keys.next(); }
      };
    }

    @Override public String getString(String name) { return (String) get(name); }
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { put(key, value); }
  }

  static final class JsArray extends ArrayList<Object> implements WritableArray {
    @Override public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }
    @Override public void pushDouble(double value) { add(value); }
  }
}
