package de.minenia.mayfly.filter;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registriert beim Aufbau der RN-Bridge zwei Bestandteile:
 *
 *  - Native Modul `MfImageFilter` (Pixel-Bake von Filter + Aspekt-Crop).
 *  - Native View-Manager `MfFilterView` (Live-Preview-Layertyp mit
 *    ColorMatrix-Paint).
 */
public class FilterPackage implements ReactPackage {
    /**
     * Each bridge gets its own ImageFilterModule, which JavaScript reaches as MfImageFilter.
     */
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext ctx) {
        return Collections.<NativeModule>singletonList(new ImageFilterModule(ctx));
    }

    @SuppressWarnings("rawtypes")
    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext ctx) {
        // The view manager keeps no state, so one instance serves every MfFilterView.
        return Collections.<ViewManager>singletonList(new FilterViewManager());
    }
}
