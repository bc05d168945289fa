// Stand-in for React Native's ReactApplicationContext (see README): the app's one context, holding
// the native modules and view managers of the app's packages.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.util.Map;
import java.util.TreeMap;

public class ReactApplicationContext extends ReactContext {
  final Map<String, NativeModule> modules = new TreeMap<>();
  @SuppressWarnings("rawtypes")
  final Map<String, ViewManager> viewManagers = new TreeMap<>();

  public ReactApplicationContext(Context base) {
    super(base);
  }

  @SuppressWarnings("rawtypes")
  public void addPackage(ReactPackage reactPackage) {
    for (NativeModule m : reactPackage.createNativeModules(this)) modules.put(m.getName(), m);
    for (ViewManager v : reactPackage.createViewManagers(this)) viewManagers.put(v.getName(), v);
  }
}
