// Stand-in for CameraX's ConcurrentCamera (see README): one camera's part in a concurrent binding.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public final class ConcurrentCamera {
  private ConcurrentCamera() {}

  public static final class SingleCameraConfig {
    private final CameraSelector selector;
    private final UseCaseGroup group;

    public SingleCameraConfig(CameraSelector selector, UseCaseGroup group, LifecycleOwner owner) {
      this.selector = selector;
      this.group = group;
    }

    public CameraSelector getCameraSelector() {
      return selector;
    }

    public UseCaseGroup getUseCaseGroup() {
      return group;
    }
  }
}
