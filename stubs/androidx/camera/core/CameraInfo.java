// Stand-in for CameraX's CameraInfo (see README): one camera of the phone.
package androidx.camera.core;

public final class CameraInfo {
  private final CameraSelector selector;

  public CameraInfo(CameraSelector selector) {
    this.selector = selector;
  }

  public int getLensFacing() {
    return selector.getLensFacing();
  }

  public CameraSelector getCameraSelector() {
    return selector;
  }

  /** The plain colour that this stand-in's camera of that facing sees: green at the back, blue in front. */
  public static int frameColor(int lensFacing) {
    return lensFacing == CameraSelector.LENS_FACING_FRONT ? 0xFF1565C0 : 0xFF2E7D32;
  }
}
