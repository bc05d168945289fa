/*
 * Drives DualCameraActivity from JS through MainActivity. open() calls MfMediaTools.dualCamera,
 * picks up the activity MainActivity started for a result, and builds it. result() hands that
 * activity's result code and intent back to MainActivity, so the pending promise resolves.
 * CameraInfo.frameColor gives each lens a solid frame colour, so a pixel of a photo or preview
 * tells which camera it came from. The activity's private views are read by field name, and time
 * advances only through idle() on the main looper.
 */
package de.minenia.mayfly.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.facebook.react.bridge.JsSide;

import de.minenia.mayfly.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, so that the screen's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "de.minenia.mayfly.media")
public class DualCameraActivityTest {
  /**
   * The solid colour of each lens's frames, which assertColor compares pixels against.
   */
  private static final int BACK = CameraInfo.frameColor(CameraSelector.LENS_FACING_BACK);
  private static final int FRONT = CameraInfo.frameColor(CameraSelector.LENS_FACING_FRONT);
  private MainActivity main;
  private JsSide js;
  private JsSide.Call call;
  private ShadowActivity.IntentForResult started;
  private DualCameraActivity camera;

  @Before
  public void startApp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    js = JsSide.of(main.getApplication());
  }

  @After
  public void concurrentPhone() {
    // concurrentCameras is static and the last test sets it false, so it is put back to true after
    // every test.
    ProcessCameraProvider.concurrentCameras = true;
  }

  /** JS opens the camera screen; Android starts the activity MainActivity asked for. */
  private void open() {
    // The label map reaches the activity as the EXTRA_LABELS bundle, as the first test checks for
    // noVideo.
    call = js.call("MfMediaTools", "dualCamera", Map.of("noVideo", "No dual video", "pip", "PiP"));
    started = shadowOf(main).getNextStartedActivityForResult();
    camera = Robolectric.buildActivity(DualCameraActivity.class, started.intent).setup().get();
    // Runs work posted to the main looper without advancing time, so the screen finishes starting
    // before it is touched.
    idle(Duration.ZERO);
  }

  private void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private <T> T field(String name) {
    return org.robolectric.util.ReflectionHelpers.getField(camera, name);
  }

  private void touchShutter(int action) {
    View shutter = field("shutter");
    // MotionEvent.obtain arguments: downTime 0, eventTime 0, the action, x 0, y 0, metaState 0.
    shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  /** Android hands the camera screen's result to MainActivity, and so to the promise. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> result() throws Exception {
    assertTrue(camera.isFinishing());
    // Delivers the result to MainActivity as Android would, matched to the request by the intent
    // it started.
    shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    // await(0) works because receiveResult has already settled the promise.
    return (Map<String, Object>) call.await(0);
  }

  private Bitmap photo(Map<String, Object> result) {
    assertEquals("image", result.get("type"));
    return BitmapFactory.decodeFile(Uri.parse((String) result.get("uri")).getPath());
  }

  private static void assertColor(int expected, int actual) {
    // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 12, and ignores
    // alpha.
    for (int shift = 0; shift < 24; shift += 8) {
      assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
    }
  }

  private void assertInsetIsFront(Bitmap photo) {
    View inset = field("insetBox");
    // A point 5 px inside the bottom-right corner lies outside the inset, so it must show the back
    // camera. The inset's centre must show the front camera.
    assertColor(BACK, photo.getPixel(photo.getWidth() - 5, photo.getHeight() - 5));
    assertColor(FRONT, photo.getPixel((inset.getLeft() + inset.getRight()) / 2, (inset.getTop() + inset.getBottom()) / 2));
  }

  @Test
  public void tapTakesOnePhotoComposedAsShownWithTheFrontInset() throws Exception {
    open();
    assertEquals("No dual video", started.intent.getBundleExtra(DualCameraActivity.EXTRA_LABELS).getString("noVideo"));
    touchShutter(MotionEvent.ACTION_DOWN);
    touchShutter(MotionEvent.ACTION_UP);
    assertInsetIsFront(photo(result()));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void holdRecordsBothCamerasIntoTwoFilesWithTheirRectangles() throws Exception {
    open();
    touchShutter(MotionEvent.ACTION_DOWN);
    // Holding for 1500 ms makes the press a recording instead of a photo. The activity's clock
    // follows this idle because its package is instrumented.
    idle(Duration.ofMillis(1500));
    touchShutter(MotionEvent.ACTION_UP);
    // A further second lets the recording finish writing both files before the result is read.
    idle(Duration.ofSeconds(1));
    Map<String, Object> video = result();
    assertEquals("video", video.get("type"));
    assertEquals("pip", video.get("layout"));
    // At least 1000 bytes in each file shows both cameras actually wrote video.
    assertTrue(new File(Uri.parse((String) video.get("uri")).getPath()).length() >= 1000);
    assertTrue(new File(Uri.parse((String) video.get("inset")).getPath()).length() >= 1000);
    // Rectangles are fractions of the frame: the main camera fills all of it, and the inset's
    // third value is 0.32.
    assertEquals(List.of(0.0, 0.0, 1.0, 1.0), video.get("mainRect"));
    assertEquals(0.32, ((List<Double>) video.get("insetRect")).get(2), 0.01);
    View root = field("root");
    // aspect is the root view's width divided by its height.
    assertEquals((double) root.getWidth() / root.getHeight(), (double) video.get("aspect"), 1e-9);
  }

  @Test
  public void tapOnInsetSwapsTheCamerasAndLayoutButtonTogglesSplit() throws Exception {
    open();
    ((View) field("insetBox")).performClick();
    assertColor(FRONT, ((PreviewView) field("mainView")).getBitmap().getPixel(1, 1));
    assertColor(BACK, ((PreviewView) field("insetView")).getBitmap().getPixel(1, 1));

    TextView layout = field("layoutBtn");
    layout.performClick();
    idle(Duration.ZERO);
    assertEquals("PiP", layout.getText().toString());
    View inset = field("insetBox");
    // In split layout the inset starts at half the root's height, and the button then offers
    // "PiP". A second click brings back "Split", which is not among the passed labels.
    assertEquals(((View) field("root")).getHeight() / 2, inset.getTop());
    layout.performClick();
    assertEquals("Split", layout.getText().toString());
  }

  @Test
  public void closeAndBackResolveNullAndASecondOpenAnswersTheFirstWithNull() throws Exception {
    open();
    JsSide.Call first = call;
    // A second open while the first promise is pending resolves the first with null.
    open();
    assertNull(first.await(0));
    ((ViewGroup) field("root")).getChildAt(2).performClick();
    assertNull(result());
    open();
    camera.onBackPressed();
    assertNull(result());
    // Back also gives null, and the activity reports RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
  }

  @Test
  public void phoneWithoutConcurrentCamerasShootsOneAfterTheOtherAndRefusesVideo() throws Exception {
    // On a phone without concurrent cameras, a 500 ms hold shows the noVideo toast instead of
    // recording. A tap then shoots both cameras one after the other, and two seconds of idling
    // lets both shots finish. The composed photo still has the front camera in the inset.
    ProcessCameraProvider.concurrentCameras = false;
    open();
    touchShutter(MotionEvent.ACTION_DOWN);
    idle(Duration.ofMillis(500));
    touchShutter(MotionEvent.ACTION_UP);
    assertEquals("No dual video", ShadowToast.getTextOfLatestToast());
    touchShutter(MotionEvent.ACTION_DOWN);
    touchShutter(MotionEvent.ACTION_UP);
    idle(Duration.ofSeconds(2));
    assertInsetIsFront(photo(result()));
  }
}
