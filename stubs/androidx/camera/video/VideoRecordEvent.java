// Stand-in for CameraX's VideoRecordEvent (see README): what a recording tells its listener.
package androidx.camera.video;

public class VideoRecordEvent {
  private VideoRecordEvent() {}

  /** The recording has ended and its file is complete. */
  public static final class Finalize extends VideoRecordEvent {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_SOURCE_INACTIVE = 2;
    public static final int ERROR_UNKNOWN = 1;

    private final int error;

    Finalize(int error) {
      this.error = error;
    }

    public boolean hasError() {
      return error != ERROR_NONE;
    }

    public int getError() {
      return error;
    }
  }
}
