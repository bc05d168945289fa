// Stand-in for React Native's NativeModule (see README): JS finds a module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
