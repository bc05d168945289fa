// Stand-in for React Native's ReactContext (see README): the Android context that native modules
// share, with the current activity, the activity event listeners and the way to JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile Activity currentActivity;
  volatile JsSide js;

  public ReactContext(Context base) {
    super(base);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    listeners.add(listener);
  }

  /** True while a JS side runs on this context. */
  public boolean hasActiveReactInstance() {
    return js != null;
  }

  /** Only the event emitter is a JS module here; its events reach the JS side's listeners. */
  public <T> T getJSModule(Class<T> type) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (event, data) -> {
      JsSide side = js;
      if (side != null) side.deliver(event, data);
    };
    return type.cast(emitter);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void onNewIntent(Intent intent) {
    for (ActivityEventListener l : listeners) l.onNewIntent(intent);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : listeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }
}
