// Stand-in for CameraX's PreviewView (see README): shows the frames of the camera whose Preview
// draws into its SurfaceProvider; here each camera's frame is one plain colour, and black while none
// draws.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
  public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

  private Preview source;
  private final Preview.SurfaceProvider surfaceProvider = (preview, lens) -> {
    if (lens != null) source = preview;
    else if (source == preview) source = null;
    setBackgroundColor(source == null ? Color.BLACK : CameraInfo.frameColor(source.getBoundLens()));
  };

  public PreviewView(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);
  }

  /** Either mode shows the same frames here. */
  public void setImplementationMode(ImplementationMode mode) {}

  public Preview.SurfaceProvider getSurfaceProvider() {
    return surfaceProvider;
  }

  /** The frame shown now, at the view's size; null while no camera draws into the view. */
  public Bitmap getBitmap() {
    if (source == null || getWidth() == 0 || getHeight() == 0) return null;
    Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    frame.eraseColor(CameraInfo.frameColor(source.getBoundLens()));
    return frame;
  }
}
