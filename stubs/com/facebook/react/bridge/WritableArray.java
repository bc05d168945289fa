// Stand-in for React Native's WritableArray (see README): a JS array built by native code.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushDouble(double value);
}
