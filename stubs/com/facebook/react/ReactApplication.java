// Stand-in for React Native's ReactApplication (see README): the Application that owns the host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
