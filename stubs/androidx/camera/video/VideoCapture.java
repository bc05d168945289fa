// Stand-in for CameraX's VideoCapture (see README): the use case that feeds a Recorder.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
  private final T output;

  private VideoCapture(T output) {
    this.output = output;
  }

  public T getOutput() {
    return output;
  }

  public static final class Builder<T> {
    private final T output;

    public Builder(T output) {
      this.output = output;
    }

    /** The stand-in's frames are one plain colour, which mirroring leaves as it is. */
    public Builder<T> setMirrorMode(int mirrorMode) {
      return this;
    }

    @SuppressWarnings("unchecked")
    public VideoCapture<T> build() {
      VideoCapture<T> capture = new VideoCapture<>(output);
      if (output instanceof Recorder) ((Recorder) output).capture = (VideoCapture<Recorder>) capture;
      return capture;
    }
  }
}
