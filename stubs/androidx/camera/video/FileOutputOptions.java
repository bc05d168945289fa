// Stand-in for CameraX's FileOutputOptions (see README): where a recording goes, and how long it may run.
package androidx.camera.video;

import java.io.File;

public final class FileOutputOptions {
  final File file;
  final long durationLimitMillis;

  private FileOutputOptions(File file, long durationLimitMillis) {
    this.file = file;
    this.durationLimitMillis = durationLimitMillis;
  }

  public static final class Builder {
    private final File file;
    private long durationLimitMillis;

    public Builder(File file) {
      this.file = file;
    }

    public Builder setDurationLimitMillis(long millis) {
      durationLimitMillis = millis;
      return this;
    }

    public FileOutputOptions build() {
      return new FileOutputOptions(file, durationLimitMillis);
    }
  }
}
