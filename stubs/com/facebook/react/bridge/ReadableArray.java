// Stand-in for React Native's ReadableArray (see README): a JS array handed to native code.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  double getDouble(int index);
}
