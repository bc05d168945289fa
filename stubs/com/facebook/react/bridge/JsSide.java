// Stand-in for React Native's JavaScript side (see README); React Native runs JS in a native engine
// that this JVM can't load. It does what the app's JS does with the native side: finds modules by
// name, calls their @ReactMethod methods with JS values (strings, booleans, numbers as doubles,
// objects as maps, arrays as lists), reads their constants, makes view managers' views and sets
// their @ReactProp props, and listens to the events that modules emit.
package com.facebook.react.bridge;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

public final class JsSide {
  private final ReactApplicationContext context;
  private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();
  @SuppressWarnings("rawtypes")
  private final Map<View, ViewManager> views = new WeakHashMap<>();

  public JsSide(ReactApplicationContext context) {
    this.context = context;
    context.js = this;
  }

  /** Starts the JS side on the app's context. */
  public static JsSide of(Application app) {
    return new JsSide(((ReactApplication) app).getReactNativeHost().getReactContext());
  }

  public Set<String> modules() {
    return context.modules.keySet();
  }

  public Set<String> viewManagers() {
    return context.viewManagers.keySet();
  }

  public Map<String, Object> constants(String module) {
    return ((ReactContextBaseJavaModule) context.modules.get(module)).getConstants();
  }

  /** Calls module.method with the JS arguments; a Promise parameter gets the returned call. */
  public Call call(String module, String method, Object... args) {
    NativeModule target = context.modules.get(module);
    if (target == null) throw new IllegalArgumentException("no module " + module);
    for (Method m : target.getClass().getMethods()) {
      if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
      Call call = new Call();
      Class<?>[] types = m.getParameterTypes();
      Object[] values = new Object[types.length];
      boolean promised = false;
      for (int i = 0, a = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = call;
          promised = true;
        } else {
          values[i] = toNative(args[a++]);
        }
      }
      invoke(m, target, values);
      if (!promised) call.resolve(null);
      return call;
    }
    throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
  }

  /** Makes the view of the view manager registered under this name, as JS rendering it does. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public View createView(String manager, Context base) {
    ViewManager vm = context.viewManagers.get(manager);
    View view = vm.createView(new ThemedReactContext(context, base));
    views.put(view, vm);
    return view;
  }

  /** Sets a prop of a view made by createView through its manager's @ReactProp setter. */
  public void setProp(View view, String prop, Object value) {
    Object manager = views.get(view);
    for (Method m : manager.getClass().getMethods()) {
      ReactProp p = m.getAnnotation(ReactProp.class);
      if (p != null && p.name().equals(prop)) {
        invoke(m, manager, view, toNative(value));
        return;
      }
    }
    throw new IllegalArgumentException("no prop " + prop);
  }

  /** Listens to every event emitted to JS, with its name and data. */
  public void addListener(BiConsumer<String, Object> listener) {
    listeners.add(listener);
  }

  void deliver(String event, Object data) {
    for (BiConsumer<String, Object> l : listeners) l.accept(event, data);
  }

  private static void invoke(Method m, Object target, Object... values) {
    try {
      m.invoke(target, values);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A JS value as the native side receives it: numbers as doubles, objects and arrays as maps and lists. */
  private static Object toNative(Object value) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Map) {
      Arguments.JsObject object = new Arguments.JsObject();
      ((Map<?, ?>) value).forEach((k, v) -> object.put((String) k, toNative(v)));
      return object;
    }
    if (value instanceof List) {
      Arguments.JsArray array = new Arguments.JsArray();
      for (Object v : (List<?>) value) array.add(toNative(v));
      return array;
    }
    return value;
  }

  /** The JS promise of one call; it settles once, possibly later and from another thread. */
  public static final class Call implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private Object value;
    private String code;
    private String message;

    @Override
    public synchronized void resolve(Object value) {
      if (settled.getCount() == 0) return;
      this.value = value;
      settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
      reject(code, message, null);
    }

    @Override
    public synchronized void reject(String code, String message, Throwable throwable) {
      if (settled.getCount() == 0) return;
      this.code = code;
      this.message = message;
      settled.countDown();
    }

    public boolean isSettled() {
      return settled.getCount() == 0;
    }

    /** The resolved value; a rejection throws Rejected with its code and message. */
    public synchronized Object value() {
      if (!isSettled()) throw new IllegalStateException("not settled");
      if (code != null) throw new Rejected(code, message);
      return value;
    }

    /** Waits for the call to settle, then answers as value() does. */
    public Object await(long millis) throws InterruptedException, TimeoutException {
      if (!settled.await(millis, TimeUnit.MILLISECONDS)) throw new TimeoutException("not settled");
      return value();
    }
  }

  public static final class Rejected extends RuntimeException {
    public final String code;

    Rejected(String code, String message) {
      super(code + ": " + message);
      this.code = code;
    }
  }
}
