// Stand-in for React Native's ReactContextBaseJavaModule (see README): a native module that knows
// the app's context.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext context;

  public ReactContextBaseJavaModule(ReactApplicationContext context) {
    this.context = context;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return context;
  }

  public Activity getCurrentActivity() {
    return context.getCurrentActivity();
  }

  /** Values JS reads once from the module; none by default. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
