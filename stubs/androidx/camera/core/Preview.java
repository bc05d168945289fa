// Stand-in for CameraX's Preview (see README): shows its bound camera's frames on the surface that
// its SurfaceProvider gives.
package androidx.camera.core;

public final class Preview extends UseCase {
  /** A surface to draw on, such as a PreviewView's. */
  public interface SurfaceProvider {
    /** Frames of this lens facing reach the surface from now on; null: this preview's frames stop. */
    void onFrames(Preview preview, Integer lensFacing);
  }

  private SurfaceProvider surfaceProvider;

  private Preview() {}

  public void setSurfaceProvider(SurfaceProvider provider) {
    if (surfaceProvider != null && getBoundLens() != null) surfaceProvider.onFrames(this, null);
    surfaceProvider = provider;
    if (provider != null && getBoundLens() != null) provider.onFrames(this, getBoundLens());
  }

  @Override
  public void setBoundLens(Integer lensFacing) {
    super.setBoundLens(lensFacing);
    if (surfaceProvider != null) surfaceProvider.onFrames(this, lensFacing);
  }

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
