// Stand-in for CameraX's VideoRecordEvent (see README): what a recording tells its listener.
package androidx.camera.video;

public class VideoRecordEvent {
  private VideoRecordEvent() {}

  /** The recording has ended: stopped, at its duration limit, or failed. */
  public static final class Finalize extends VideoRecordEvent {
    Finalize() {}
  }
}
