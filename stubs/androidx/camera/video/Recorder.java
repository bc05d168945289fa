// Stand-in for CameraX's Recorder (see README): records its VideoCapture's camera.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
  final QualitySelector qualitySelector;
  VideoCapture<Recorder> capture;

  private Recorder(QualitySelector qualitySelector) {
    this.qualitySelector = qualitySelector;
  }

  /**
   * The context goes unused in this stub; CameraX keeps it for the recording.
   */
  public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
    return new PendingRecording(this, options);
  }

  public static final class Builder {
    private QualitySelector qualitySelector = QualitySelector.from(Quality.HD, null);

    public Builder setQualitySelector(QualitySelector selector) {
      qualitySelector = selector;
      return this;
    }

    public Recorder build() {
      return new Recorder(qualitySelector);
    }
  }
}
