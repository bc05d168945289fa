// Stand-in for CameraX's QualitySelector (see README).
package androidx.camera.video;

public final class QualitySelector {
  final Quality quality;

  private QualitySelector(Quality quality) {
    this.quality = quality;
  }

  /**
   * Ignores the fallback here, unlike CameraX, which applies it.
   */
  public static QualitySelector from(Quality quality, FallbackStrategy fallback) {
    return new QualitySelector(quality);
  }
}
