/*
 * Exposes a React Native module named MayflyApp with two constants, versionCode and versionName,
 * which JS reads at load, and a restart method that relaunches the launcher activity and then ends
 * the process. The nested Package registers only this module and no view managers; adding it to
 * the app's React package list makes MayflyApp reachable from JS.
 */
package de.minenia.mayfly.app;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Restarts the app by relaunching the launcher activity and exiting the process. */
public class AppRestartModule extends ReactContextBaseJavaModule {
  AppRestartModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> map = new HashMap<>();
    map.put("versionCode", 23);
    map.put("versionName", "3.0.0");
    return map;
  }

  @ReactMethod
  public void restart() {
    Context context = getReactApplicationContext();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent != null) {
      // CLEAR_TASK together with NEW_TASK drops the existing activity stack, so the launcher
      // activity starts in a fresh task. NEW_TASK is also required because the start comes from an
      // application context, not an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
    // The process exits even when no launch intent was found, so JS state is torn down in both
    // cases.
    Runtime.getRuntime().exit(0);
  }

  @Override
  public String getName() {
    return "MayflyApp";
  }

  public static class Package implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
      return Collections.singletonList(new AppRestartModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
      return Collections.emptyList();
    }
  }
}
