// Stand-in for React Native's ViewManager (see README): makes the native view of a JS component.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext context);

  public final T createView(ThemedReactContext context) {
    return createViewInstance(context);
  }
}
