/*
 * Gives React Native the app's native packages. The ReactNativeHost built with the application
 * returns the call, filter and media packages plus the MayflyApp restart package, and
 * getReactNativeHost hands back that same host.
 */
package de.minenia.mayfly;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import de.minenia.mayfly.app.AppRestartModule;
import de.minenia.mayfly.call.CallPackage;
import de.minenia.mayfly.filter.FilterPackage;
import de.minenia.mayfly.media.MediaPackage;

import java.util.Arrays;
import java.util.List;

/** Registers the app's native packages, so MfCall, MfImageFilter, MfFilterView, MfMediaTools and
 *  MayflyApp reach JS. */
public class MainApplication extends Application implements ReactApplication {
  /**
   * One host per Application instance, created with it, so every caller of getReactNativeHost
   * shares the same package list.
   */
  private final ReactNativeHost host = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new CallPackage(), new FilterPackage(), new MediaPackage(),
          new AppRestartModule.Package());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return host;
  }
}
