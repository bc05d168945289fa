// Stand-in for CameraX's Quality (see README): a recording resolution.
package androidx.camera.video;

public final class Quality {
  public static final Quality SD = new Quality(720, 480);
  public static final Quality HD = new Quality(1280, 720);

  final int width;
  final int height;

  private Quality(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
