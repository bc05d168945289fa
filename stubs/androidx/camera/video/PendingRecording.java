// Stand-in for CameraX's PendingRecording (see README): a recording set up but not yet started.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
  private final Recorder recorder;
  private final FileOutputOptions options;

  PendingRecording(Recorder recorder, FileOutputOptions options) {
    this.recorder = recorder;
    this.options = options;
  }

  /** The phone's microphone is not part of the clip that this stand-in writes. */
  public PendingRecording withAudioEnabled() {
    return this;
  }

  public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
    Integer lens = recorder.capture != null ? recorder.capture.getBoundLens() : null;
    return new Recording(options, recorder.qualitySelector.quality, lens, executor, listener);
  }
}
