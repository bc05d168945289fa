/*
 * Tests MfImageFilter.bake and the MfFilterView view manager in native graphics mode, so bitmaps
 * are really encoded and decoded. image() writes a solid-colour PNG or JPEG into the cache dir.
 * bake() calls the module, requires the result to be a file URI inside the cache dir, and decodes
 * it. The tests cover EXIF rotation, applying a colour matrix, cropping to a ratio only with an
 * overlay, rejecting an unreadable input, and setting or clearing the view's layer filter.
 */
package de.minenia.mayfly.filter;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterTest {
  /**
   * A 4x5 colour matrix in ColorMatrix's row-major order. The red row is all zeros, while the
   * green, blue and alpha rows each pass their own channel through, so red is removed.
   */
  private static final List<Double> NO_RED = Arrays.asList(
      0d, 0d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 0d, 1d, 0d);
  private final Application app = RuntimeEnvironment.getApplication();
  private final JsSide js = JsSide.of(app);

  private File image(String name, int width, int height, int color) throws Exception {
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    File f = new File(app.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      // The format follows the extension. Quality 100 keeps JPEG colours close enough for the
      // asserts' tolerance of 10.
      b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
    }
    return f;
  }

  private Bitmap bake(String uri, List<Double> matrix, String overlay, double ratio) throws Exception {
    // Arguments are the source path or URI, the matrix or null, the overlay path or null, and the
    // crop ratio.
    String out = (String) js.call("MfImageFilter", "bake", uri, matrix, overlay, ratio).await(10_000);
    assertTrue(out.startsWith("file://" + app.getCacheDir()));
    return BitmapFactory.decodeFile(Uri.parse(out).getPath());
  }

  @Test
  public void bakeTurnsByExifAndAppliesTheColorMatrix() throws Exception {
    File photo = image("photo.jpg", 40, 20, Color.rgb(200, 100, 50));
    ExifInterface exif = new ExifInterface(photo.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();

    Bitmap out = bake(Uri.fromFile(photo).toString(), NO_RED, null, 0);
    // ROTATE_90 swaps the sides, so the 40x20 photo comes out 20x40.
    assertEquals(Arrays.asList(20, 40), Arrays.asList(out.getWidth(), out.getHeight()));
    // (10, 20) is the centre of the 20x40 output: NO_RED takes red from 200 to near 0, and green
    // stays within 10 of 100.
    int pixel = out.getPixel(10, 20);
    assertTrue(Color.red(pixel) < 10);
    assertEquals(100, Color.green(pixel), 10);
  }

  @Test
  public void bakeCropsToTheRatioOnlyWithAnOverlayAndARatioInsideTheBounds() throws Exception {
    String photo = image("wide.jpg", 40, 20, Color.RED).getPath();
    String overlay = image("overlay.png", 4, 4, Color.BLUE).getPath();
    // With an overlay and ratio 1.0, the 40x20 photo is cropped to 20x20, and the blue overlay
    // covers its centre pixel.
    Bitmap cropped = bake(photo, null, overlay, 1.0);
    assertEquals(Arrays.asList(20, 20), Arrays.asList(cropped.getWidth(), cropped.getHeight()));
    assertEquals(255, Color.blue(cropped.getPixel(10, 10)), 10);

    // Without an overlay, or with ratios 10 and 0.1, the width stays 40, so no crop happened.
    assertEquals(40, bake(photo, null, null, 1.0).getWidth());
    assertEquals(40, bake(photo, null, overlay, 10).getWidth());
    assertEquals(40, bake(photo, null, overlay, 0.1).getWidth());
  }

  @Test
  public void bakeOfAnUnreadableInputRejects() throws Exception {
    JsSide.Call call = js.call("MfImageFilter", "bake", new File(app.getCacheDir(), "missing.jpg").getPath(),
        null, null, 0.0);
    // A missing input rejects the promise with code "filter".
    assertEquals("filter", assertThrows(JsSide.Rejected.class, () -> call.await(10_000)).code);
  }

  @Test
  public void filterViewMatrixOfTwentyNumbersSetsAHardwareLayerAnythingElseClearsIt() {
    // createView and setProp go through MfFilterView's manager, as JS would when rendering the
    // view and passing its matrix prop.
    View view = js.createView("MfFilterView", app);
    js.setProp(view, "matrix", NO_RED);
    assertEquals(View.LAYER_TYPE_HARDWARE, view.getLayerType());
    ColorMatrix set = new ColorMatrix();
    // mLayerPaint is View's private paint for its layer, read by reflection to get the colour
    // filter that was set.
    Paint paint = ReflectionHelpers.getField(view, "mLayerPaint");
    ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(set);
    // Index 0 is red-from-red (0 in NO_RED) and index 6 is green-from-green (1), so the view got
    // NO_RED itself.
    assertEquals(0f, set.getArray()[0], 0f);
    assertEquals(1f, set.getArray()[6], 0f);

    // 19 numbers do not make a full matrix, so the layer type goes back to none.
    js.setProp(view, "matrix", new ArrayList<>(NO_RED.subList(0, 19)));
    assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
  }
}
