/*
 * Exposes a plain React view group whose rendering is passed through a color-matrix paint on a
 * hardware layer, giving a live filtered preview of whatever the view contains. The "matrix" prop
 * is the only input and either installs that paint or removes the layer.
 */
package de.minenia.mayfly.filter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

/**
 * Eigenschaft:
 *   - `matrix`: number[20] | null fuer ColorMatrixColorFilter.
 *
 * Setzt den Layer-Type der View auf LAYER_TYPE_HARDWARE und haengt einen
 * ColorMatrix-Paint dran. Ohne gueltige Matrix wird der Layer-Type auf
 * LAYER_TYPE_NONE zurueckgesetzt.
 */
public class FilterViewManager extends ReactViewManager {
    @NonNull
    @Override
    public String getName() {
        return "MfFilterView";
    }

    @NonNull
    @Override
    public ReactViewGroup createViewInstance(@NonNull ThemedReactContext ctx) {
        return new ReactViewGroup(ctx);
    }

    @ReactProp(name = "matrix")
    public void setMatrix(ReactViewGroup view, @Nullable ReadableArray m) {
        // A null array or one not exactly 20 values long switches the layer off, so the view
        // renders unfiltered.
        if (m == null || m.size() != 20) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            return;
        }
        float[] mm = new float[20];
        for (int i = 0; i < 20; i++) mm[i] = (float) m.getDouble(i);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(mm)));
        // The layer paint's color filter is applied when the layer is drawn, so it affects the
        // view together with its children.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }
}
