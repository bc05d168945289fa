/*
 * Hands React Native one MediaToolsModule for the given context, and no view managers.
 */
package de.minenia.mayfly.media;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the native media tools module; provides no view managers.
 */
public class MediaPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext rc) {
    // A new module instance bound to the context passed in.
    return Collections.singletonList(new MediaToolsModule(rc));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext rc) {
    return Collections.emptyList();
  }
}
