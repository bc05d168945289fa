// Stand-in for CameraX's Recording (see README): while it runs, it writes a frame of its camera
// (raw RGBA at a fortieth of the quality's size) into the file ten times a second, and it ends at
// stop() or at the duration limit with a Finalize event on the listener's executor.
package androidx.camera.video;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraInfo;
import androidx.core.util.Consumer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class Recording {
  private static final long FRAME_MS = 100;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::writeFrame;
  private final long limitMillis;
  private final Executor executor;
  private final Consumer<VideoRecordEvent> listener;
  private byte[] frame;
  private FileOutputStream out;
  private long frames;
  private boolean finished;

  Recording(FileOutputOptions options, Quality quality, Integer lens, Executor executor,
      Consumer<VideoRecordEvent> listener) {
    this.limitMillis = options.durationLimitMillis;
    this.executor = executor;
    this.listener = listener;
    if (lens == null) {
      finish();
      return;
    }
    int color = CameraInfo.frameColor(lens);
    frame = new byte[(quality.width / 40) * (quality.height / 40) * 4];
    for (int i = 0; i < frame.length; i += 4) {
      frame[i] = (byte) (color >> 16);
      frame[i + 1] = (byte) (color >> 8);
      frame[i + 2] = (byte) color;
      frame[i + 3] = (byte) (color >>> 24);
    }
    try {
      out = new FileOutputStream(options.file);
    } catch (IOException e) {
      finish();
      return;
    }
    writeFrame();
  }

  private void writeFrame() {
    try {
      out.write(frame);
    } catch (IOException e) {
      finish();
      return;
    }
    frames++;
    if (limitMillis > 0 && frames * FRAME_MS >= limitMillis) finish();
    else handler.postDelayed(tick, FRAME_MS);
  }

  public void stop() {
    finish();
  }

  private void finish() {
    if (finished) return;
    finished = true;
    handler.removeCallbacks(tick);
    try {
      if (out != null) out.close();
    } catch (IOException ignored) {
    }
    executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize()));
  }
}
