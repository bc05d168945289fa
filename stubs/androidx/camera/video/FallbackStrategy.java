// Stand-in for CameraX's FallbackStrategy (see README): the quality to take where the wanted one
// is missing; both of this phone's cameras record every quality, so it is never needed.
package androidx.camera.video;

public final class FallbackStrategy {
  private FallbackStrategy() {}

  public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
    return new FallbackStrategy();
  }
}
