// Stand-in for React Native's ReactNativeHost (see README): lists the app's packages and builds the
// app's one ReactApplicationContext from them.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext context;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** The app's context, built on first use with the native modules and view managers of getPackages(). */
  public synchronized ReactApplicationContext getReactContext() {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage p : getPackages()) context.addPackage(p);
    }
    return context;
  }
}
