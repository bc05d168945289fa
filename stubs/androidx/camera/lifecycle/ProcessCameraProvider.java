// Stand-in for CameraX's ProcessCameraProvider (see README): the cameras of a phone with one back
// and one front camera, which by default can stream both at once.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ConcurrentCamera;
import androidx.camera.core.UseCase;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
  /** The one setting: false makes a phone that can't stream both cameras at once. */
  public static volatile boolean concurrentCameras = true;

  private static ProcessCameraProvider instance;
  private final List<UseCase> bound = new ArrayList<>();

  private ProcessCameraProvider() {}

  /** Completes on the main thread. */
  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.submit(() -> {
      synchronized (ProcessCameraProvider.class) {
        if (instance == null) instance = new ProcessCameraProvider();
        return instance;
      }
    }, ContextCompat.getMainExecutor(context));
  }

  /** Groups of cameras that can stream at the same time. */
  public List<List<CameraInfo>> getAvailableConcurrentCameraInfos() {
    if (!concurrentCameras) return Collections.emptyList();
    List<CameraInfo> pair = new ArrayList<>();
    pair.add(new CameraInfo(CameraSelector.DEFAULT_BACK_CAMERA));
    pair.add(new CameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA));
    return Collections.singletonList(pair);
  }

  public void unbindAll() {
    for (UseCase useCase : bound) useCase.setBoundLens(null);
    bound.clear();
  }

  /** Binds each camera's use cases; refused where the phone can't stream both cameras. */
  public void bindToLifecycle(List<ConcurrentCamera.SingleCameraConfig> configs) {
    if (!concurrentCameras) throw new IllegalArgumentException("concurrent cameras not supported");
    for (ConcurrentCamera.SingleCameraConfig config : configs) {
      for (UseCase useCase : config.getUseCaseGroup().getUseCases()) {
        bind(useCase, config.getCameraSelector());
      }
    }
  }

  public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    for (UseCase useCase : useCases) bind(useCase, selector);
  }

  private void bind(UseCase useCase, CameraSelector selector) {
    useCase.setBoundLens(selector.getLensFacing());
    bound.add(useCase);
  }
}
