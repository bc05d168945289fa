/*
 * Runs a full-screen capture screen that previews the back and front cameras together when the
 * device offers a concurrent pair, and otherwise one lens at a time. A tap on the shutter composes
 * one JPEG from the two preview bitmaps, placed as they appear on screen. A hold of 400 ms records
 * two MP4 files into the cache dir, one per camera. The frontIsMain flag decides which stream
 * feeds which view and which recorder gets HD, and split decides the geometry in applyLayout. The
 * busy and recording flags block swapping, layout toggles and new captures until a capture ends
 * with setResult extras.
 */
package de.minenia.mayfly.media;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ConcurrentCamera;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simultaneous front + back capture (CameraX ConcurrentCamera). The main
 * picture fills the screen, a small inset sits in a corner; tap the inset to
 * swap them. Photo = compose a single JPEG. Video = keep BOTH streams as
 * separate files and require both of them. On return it hands back the
 * file paths plus main/inset rectangles and layout.
 */
public class DualCameraActivity extends AppCompatActivity {

  /**
   * Key of the Bundle extra holding UI strings; l() reads keys such as "close", "split" and "hint"
   * from it.
   */
  public static final String EXTRA_LABELS = "labels";
  /**
   * Duration cap set on each recording file; tick shows the same 30 s as its limit.
   */
  private static final long MAX_VIDEO_MS = 30_000;

  private FrameLayout root, mainBox, insetBox;
  private PreviewView mainView, insetView;
  private TextView shutter, hint, layoutBtn;
  private ProcessCameraProvider provider;
  private CameraSelector backSel, frontSel;
  private Preview backPreview, frontPreview;
  private VideoCapture<Recorder> backVideo, frontVideo;
  private boolean concurrent;
  private boolean frontIsMain = false; // default: back fills the screen, selfie in the corner
  /**
   * True for two stacked halves, false for the corner inset; it also turns off the rounded corners
   * on screen and in the photo.
   */
  private boolean split = false;
  private boolean recording = false;
  /**
   * Set while a photo is composed or recordings are finalizing; it blocks the shutter, swap and
   * the layout toggle.
   */
  private boolean busy = false;
  private long recStart = 0;
  private File fileMain, fileInset;
  private Recording recMain, recInset;
  /**
   * Finalize events counted for the current pair of recordings; the result is handed back only
   * when it reaches 2.
   */
  private int finalized = 0;
  private Bundle labels;
  /**
   * Main-thread handler for the long-press start, timer ticks, minimum-length stop retries and the
   * sequential second frame.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Converts dp to pixels, truncating toward zero.
   */
  private int dp(float v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  /**
   * Returns the label for key k, or the default d when the bundle is absent or lacks the key.
   */
  private String l(String k, String d) {
    if (labels == null) return d;
    String v = labels.getString(k);
    return v != null ? v : d;
  }

  /**
   * Builds a rounded pill button with centered text in the given background and text colors.
   */
  private TextView pill(String text, int bg, int fg) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextColor(fg);
    t.setTextSize(14);
    t.setGravity(Gravity.CENTER);
    GradientDrawable bgd = new GradientDrawable();
    bgd.setColor(bg);
    bgd.setCornerRadius(dp(22));
    t.setBackground(bgd);
    t.setPadding(dp(16), dp(10), dp(16), dp(10));
    return t;
  }

  @Override
  protected void onCreate(Bundle st) {
    super.onCreate(st);
    // Keep the screen on while the camera rolls.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    labels = getIntent().getBundleExtra(EXTRA_LABELS);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    // Main fills everything; inset sits on top; tapping the inset swaps the cameras
    mainBox = new FrameLayout(this);
    mainView = new PreviewView(this);
    // COMPATIBLE mode draws into a TextureView, so the preview follows the parent's outline
    // clipping.
    mainView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    mainBox.addView(mainView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(mainBox, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    insetBox = new FrameLayout(this);
    insetView = new PreviewView(this);
    insetView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    insetBox.addView(insetView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    insetBox.setClipToOutline(true);
    insetBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override public void getOutline(View view, android.graphics.Outline outline) {
        // Corners are rounded at 14 dp in picture-in-picture mode and square in split mode;
        // applyLayout calls invalidateOutline so a toggle takes effect.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), split ? 0 : dp(14));
      }
    });
    insetBox.setOnClickListener(v -> swap());
    root.addView(insetBox);

    // Close
    TextView close = pill("✕", Color.parseColor("#99000000"), Color.WHITE);
    close.setContentDescription(l("close", "Close"));
    // Closing hands back no Intent, so the caller gets RESULT_CANCELED.
    close.setOnClickListener(v -> finishWith(null));
    FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
    closeLp.topMargin = dp(40);
    closeLp.rightMargin = dp(12);
    root.addView(close, closeLp);

    // Layout toggle (PiP <-> split)
    layoutBtn = pill(l("split", "Split"), Color.parseColor("#99000000"), Color.WHITE);
    layoutBtn.setOnClickListener(v -> {
      // The layout stays fixed during a capture because the reported rectangles are read from the
      // boxes when it ends.
      if (recording || busy) return;
      split = !split;
      applyLayout();
    });
    FrameLayout.LayoutParams layoutLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, dp(44), Gravity.TOP | Gravity.END);
    // Sits below the close button: 40 dp margin + 44 dp height + 8 dp gap.
    layoutLp.topMargin = dp(92);
    layoutLp.rightMargin = dp(12);
    root.addView(layoutBtn, layoutLp);

    // Hint + shutter
    hint = new TextView(this);
    hint.setTextColor(Color.WHITE);
    hint.setTextSize(12);
    hint.setGravity(Gravity.CENTER);
    hint.setShadowLayer(4, 0, 1, Color.BLACK);
    hint.setText(l("hint", "Tap · photo  ·  Hold · video  ·  Tap the small picture to swap"));
    FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    hintLp.bottomMargin = dp(132);
    root.addView(hint, hintLp);

    shutter = new TextView(this);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(Color.WHITE);
    ring.setStroke(dp(5), Color.parseColor("#59FFFFFF"));
    shutter.setBackground(ring);
    shutter.setContentDescription(l("shutter", "Shutter"));
    FrameLayout.LayoutParams shutterLp = new FrameLayout.LayoutParams(dp(76), dp(76), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    shutterLp.bottomMargin = dp(44);
    root.addView(shutter, shutterLp);
    // The touch listener is installed before layout; it reads sizes only when a capture runs.
    setupShutter();

    setContentView(root);
    // Posted because root has no size until its first layout pass, and applyLayout returns early
    // while the width is 0.
    root.post(this::applyLayout);

    // Without camera permission the screen cancels at once, and provider stays null, so swap and
    // takePhoto return early.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      finishWith(null);
      return;
    }
    ListenableFuture<ProcessCameraProvider> fut = ProcessCameraProvider.getInstance(this);
    // The listener runs on the main executor, so binding and view changes happen on the UI thread.
    fut.addListener(() -> {
      try {
        provider = fut.get();
        findCameras();
        bind();
      } catch (Exception e) {
        toast(l("failed", "Dual camera is not available on this phone."));
        // The delay lets the toast show before the screen cancels.
        ui.postDelayed(() -> finishWith(null), 1500);
      }
    }, ContextCompat.getMainExecutor(this));
  }

  /**
   * Takes the first concurrent group that holds both a back and a front lens, using the first
   * camera of each facing within it.
   */
  private void findCameras() {
    List<List<CameraInfo>> groups = provider.getAvailableConcurrentCameraInfos();
    for (List<CameraInfo> group : groups) {
      CameraInfo b = null, f = null;
      for (CameraInfo ci : group) {
        if (ci.getLensFacing() == CameraSelector.LENS_FACING_BACK && b == null) b = ci;
        else if (ci.getLensFacing() == CameraSelector.LENS_FACING_FRONT && f == null) f = ci;
      }
      if (b != null && f != null) {
        backSel = b.getCameraSelector();
        frontSel = f.getCameraSelector();
        concurrent = true;
        return;
      }
    }
    // no concurrent pair: fall back to sequential capture with the default
    // back and front cameras
    concurrent = false;
    backSel = CameraSelector.DEFAULT_BACK_CAMERA;
    frontSel = CameraSelector.DEFAULT_FRONT_CAMERA;
    hint.setText(l("sequential", "This phone can't use both cameras at once: tap takes the back photo, then the front one."));
  }

  /** The stream shown large records in HD, the other one in SD; both may fall
   *  back to another quality when the preferred one isn't supported. */
  private Recorder recorder(boolean large) {
    return new Recorder.Builder().setQualitySelector(QualitySelector.from(
        large ? Quality.HD : Quality.SD,
        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
    )).build();
  }

  private void bind() {
    provider.unbindAll();
    backPreview = new Preview.Builder().build();
    frontPreview = new Preview.Builder().build();
    attachSurfaces();
    if (concurrent) {
      // Mirrors only the front recording, matching its preview; the back stream is unaffected.
      backVideo = new VideoCapture.Builder<>(recorder(!frontIsMain)).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build();
      frontVideo = new VideoCapture.Builder<>(recorder(frontIsMain)).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build();
      List<ConcurrentCamera.SingleCameraConfig> configs = new ArrayList<>();
      configs.add(new ConcurrentCamera.SingleCameraConfig(backSel,
          new UseCaseGroup.Builder().addUseCase(backPreview).addUseCase(backVideo).build(), this));
      configs.add(new ConcurrentCamera.SingleCameraConfig(frontSel,
          new UseCaseGroup.Builder().addUseCase(frontPreview).addUseCase(frontVideo).build(), this));
      try {
        // Binds each selector with its own use case group, all tied to this activity's lifecycle.
        provider.bindToLifecycle(configs);
      } catch (Exception e) {
        // Video use cases refused next to the previews: bind the previews
        // alone so photo + swap still work; video is then unavailable.
        try {
          provider.unbindAll();
          configs.clear();
          backVideo = null;
          frontVideo = null;
          configs.add(new ConcurrentCamera.SingleCameraConfig(backSel,
              new UseCaseGroup.Builder().addUseCase(backPreview).build(), this));
          configs.add(new ConcurrentCamera.SingleCameraConfig(frontSel,
              new UseCaseGroup.Builder().addUseCase(frontPreview).build(), this));
          provider.bindToLifecycle(configs);
        } catch (Exception e2) {
          // If even the previews cannot bind together, the code drops to the single-camera path
          // below with both video captures null.
          concurrent = false;
          provider.unbindAll();
        }
      }
    }
    if (!concurrent) {
      // Only the main lens is bound here, so the inset view gets no frames.
      provider.bindToLifecycle(this, frontIsMain ? frontSel : backSel, frontIsMain ? frontPreview : backPreview);
    }
  }

  /**
   * Called before each bind so the previews follow the current frontIsMain.
   */
  private void attachSurfaces() {
    // keep each stream drawing to whichever view currently shows it
    backPreview.setSurfaceProvider((frontIsMain ? insetView : mainView).getSurfaceProvider());
    frontPreview.setSurfaceProvider((frontIsMain ? mainView : insetView).getSurfaceProvider());
  }

  private void swap() {
    // provider is null until the camera provider is ready, and stays null when permission was
    // missing.
    if (recording || busy || provider == null) return;
    frontIsMain = !frontIsMain;
    bind();
  }

  private void applyLayout() {
    // Both boxes are sized from root, which is 0 before the first layout pass.
    int W = root.getWidth(), H = root.getHeight();
    if (W == 0) return;
    FrameLayout.LayoutParams mainLp = (FrameLayout.LayoutParams) mainBox.getLayoutParams();
    FrameLayout.LayoutParams insetLp = (FrameLayout.LayoutParams) insetBox.getLayoutParams();
    if (insetLp == null) insetLp = new FrameLayout.LayoutParams(0, 0);
    if (split) {
      mainLp.width = W; mainLp.height = H / 2;
      mainLp.gravity = Gravity.TOP; mainLp.topMargin = 0; mainLp.leftMargin = 0;
      // H - H/2 gives the odd pixel to the lower half; for H = 2401 the main box is 1200 px tall
      // and the inset 1201 px.
      insetLp.width = W; insetLp.height = H - H / 2;
      insetLp.gravity = Gravity.TOP; insetLp.topMargin = H / 2; insetLp.leftMargin = 0;
    } else {
      mainLp.width = W; mainLp.height = H;
      mainLp.gravity = Gravity.TOP; mainLp.topMargin = 0; mainLp.leftMargin = 0;
      // The corner inset is 32 % of the width with a 3:4 shape; for W = 1080 it is 345 px wide and
      // 460 px tall.
      insetLp.width = (int) (W * 0.32f);
      insetLp.height = (int) (insetLp.width * 4f / 3f);
      insetLp.gravity = Gravity.TOP | Gravity.START;
      insetLp.topMargin = dp(40); insetLp.leftMargin = dp(12);
    }
    mainBox.setLayoutParams(mainLp);
    insetBox.setLayoutParams(insetLp);
    insetBox.invalidateOutline();
    layoutBtn.setText(split ? l("pip", "Picture in picture") : l("split", "Split"));
  }

  /**
   * A release within 400 ms takes a photo; a longer hold starts a dual recording, and the release
   * stops it.
   */
  private void setupShutter() {
    final Runnable startIfHeld = () -> {
      // runs only if the shutter is still held; releasing it removes this callback
      shutter.setTag(true); // a held shutter means video, so its release takes no photo
      if (!concurrent || backVideo == null || frontVideo == null) {
        // never start a video without both video streams bound
        toast(l("noVideo", "Dual video needs a phone that can use both cameras at once."));
        return;
      }
      startRecording();
    };
    shutter.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked()) {
        case android.view.MotionEvent.ACTION_DOWN:
          if (busy) return true;
          // The runnable fires only if no release removes it within 400 ms.
          ui.postDelayed(startIfHeld, 400);
          // The tag starts false for each press; startIfHeld sets it true once the hold counts as
          // video.
          v.setTag(false);
          return true;
        case android.view.MotionEvent.ACTION_UP:
        case android.view.MotionEvent.ACTION_CANCEL:
          ui.removeCallbacks(startIfHeld);
          // Both UP and CANCEL stop a running recording, but only UP can trigger a photo.
          if (recording) stopRecording();
          else if (!busy && e.getActionMasked() == android.view.MotionEvent.ACTION_UP && !Boolean.TRUE.equals(v.getTag())) takePhoto();
          return true;
        default: return true;
      }
    });
  }

  private void toast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
  }

  /**
   * Bounds in root's coordinates, since both boxes are direct children of root, which is also the
   * size of the composed image.
   */
  private RectF rectOf(View v) {
    return new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
  }

  /** Photo: compose main + inset as drawn in the previews.
   *  Sequential fallback: grab the back frame now, rebind to the other camera,
   *  grab the front frame, then compose as usual. */
  private void takePhoto() {
    if (provider == null) return;
    busy = true;
    if (concurrent) {
      // Both previews are grabbed at once; a missing frame arrives as null and is handled in
      // finishPhoto.
      finishPhoto(mainView.getBitmap(), insetView.getBitmap());
      return;
    }
    final Bitmap first = mainView.getBitmap();
    hint.setText(l("second", "Now the other camera…"));
    // Flipped so the rebind below selects the other lens.
    frontIsMain = !frontIsMain; // second shot from the other lens
    provider.unbindAll();
    provider.bindToLifecycle(this, frontIsMain ? frontSel : backSel, frontIsMain ? frontPreview : backPreview);
    // Both previews point at mainView, so whichever one is bound draws there.
    frontPreview.setSurfaceProvider(mainView.getSurfaceProvider());
    backPreview.setSurfaceProvider(mainView.getSurfaceProvider());
    ui.postDelayed(() -> {
      Bitmap second = mainView.getBitmap();
      // Flipped back so frontIsMain again names the first lens; the second frame becomes the
      // inset.
      frontIsMain = !frontIsMain;
      finishPhoto(first, second);
    }, 1600); // time for the other camera to deliver a frame
  }

  private void finishPhoto(Bitmap main, Bitmap inset) {
    try {
      // A missing frame goes through the catch path, which keeps the screen open.
      if (main == null || inset == null) throw new IllegalStateException("no preview frame");
      int W = root.getWidth(), H = root.getHeight();
      // The output matches root's size, so the box rectangles map 1:1 onto it.
      Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(out);
      c.drawColor(Color.BLACK);
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      RectF mr = rectOf(mainBox), ir = rectOf(insetBox);
      drawCover(c, main, mr, p, 0);
      // The inset is clipped with the same radius its outline uses on screen.
      drawCover(c, inset, ir, p, split ? 0 : dp(14));
      if (!split) {
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dp(2));
        stroke.setColor(Color.WHITE);
        c.drawRoundRect(ir, dp(14), dp(14), stroke);
      }
      File f = new File(getCacheDir(), "dual_" + System.currentTimeMillis() + ".jpg");
      try (FileOutputStream fos = new FileOutputStream(f)) {
        out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      }
      out.recycle();
      Intent r = new Intent();
      r.putExtra("type", "image");
      r.putExtra("uri", Uri.fromFile(f).toString());
      finishWith(r);
    } catch (Exception e) {
      busy = false;
      bind(); // the screen stays: show the lenses that the flag names, which a sequential photo swapped
      toast(l("failed", "Dual camera is not available on this phone."));
    }
  }

  /**
   * Center-crops the bitmap to fill r. For r 1080x2400 and a 1080x1920 bitmap, scale = max(1,
   * 1.25) = 1.25, giving a 864x1920 source at x 108.
   */
  private void drawCover(Canvas c, Bitmap bmp, RectF r, Paint p, float radius) {
    float scale = Math.max(r.width() / bmp.getWidth(), r.height() / bmp.getHeight());
    float sw = r.width() / scale, sh = r.height() / scale;
    int sxI = (int) ((bmp.getWidth() - sw) / 2), syI = (int) ((bmp.getHeight() - sh) / 2);
    Rect src = new Rect(sxI, syI, sxI + (int) sw, syI + (int) sh);
    // save and restore keep the rounded clip from reaching later draws.
    c.save();
    if (radius > 0) {
      android.graphics.Path path = new android.graphics.Path();
      path.addRoundRect(r, radius, radius, android.graphics.Path.Direction.CW);
      c.clipPath(path);
    }
    c.drawBitmap(bmp, src, r, p);
    c.restore();
  }

  private void startRecording() {
    if (recording) return;
    recording = true;
    // The count is reset before either recording starts, so events from both add to it.
    finalized = 0;
    layoutBtn.setVisibility(View.INVISIBLE);
    ((GradientDrawable) shutter.getBackground()).setColor(Color.parseColor("#FF3B30"));
    // the stream currently shown large supplies the clip's main channel
    VideoCapture<Recorder> mainCap = frontIsMain ? frontVideo : backVideo;
    VideoCapture<Recorder> insetCap = frontIsMain ? backVideo : frontVideo;
    fileMain = new File(getCacheDir(), "dual_main_" + System.currentTimeMillis() + ".mp4");
    fileInset = new File(getCacheDir(), "dual_inset_" + System.currentTimeMillis() + ".mp4");
    PendingRecording pm = mainCap.getOutput()
        .prepareRecording(this, new FileOutputOptions.Builder(fileMain).setDurationLimitMillis(MAX_VIDEO_MS).build());
    // Audio goes only into the main file, and only with microphone permission; the inset file is
    // silent.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) pm = pm.withAudioEnabled();
    PendingRecording pi = insetCap.getOutput()
        .prepareRecording(this, new FileOutputOptions.Builder(fileInset).setDurationLimitMillis(MAX_VIDEO_MS).build());
    recStart = System.currentTimeMillis();
    // Both recordings report to onRecordEvent on the main thread.
    recMain = pm.start(ContextCompat.getMainExecutor(this), this::onRecordEvent);
    recInset = pi.start(ContextCompat.getMainExecutor(this), this::onRecordEvent);
    tick();
  }

  /**
   * Repeats every 250 ms while recording and stops itself once recording is false, e.g. showing "●
   * 12s / 30s".
   */
  private void tick() {
    if (!recording) return;
    long s = (System.currentTimeMillis() - recStart) / 1000;
    hint.setText("● " + s + "s / 30s");
    ui.postDelayed(this::tick, 250);
  }

  private void stopRecording() {
    long elapsed = System.currentTimeMillis() - recStart;
    // Very short clips are extended: a release at 300 ms retries the stop 600 ms later.
    if (elapsed < 900) { // minimum clip length
      ui.postDelayed(this::stopRecording, 900 - elapsed);
      return;
    }
    if (recMain != null) recMain.stop();
    if (recInset != null) recInset.stop();
    // Cleared so a later stop does not act on them again; busy blocks the shutter until both files
    // finalize.
    recMain = null; recInset = null;
    busy = true;
  }

  private void onRecordEvent(VideoRecordEvent ev) {
    // Only Finalize events matter; start and status events pass through.
    if (ev instanceof VideoRecordEvent.Finalize) {
      finalized++;
      // if one stopped via auto-limit, stop the other
      if (finalized == 1 && recording) stopRecording();
      if (finalized < 2) return;
      recording = false;
      // A file under 1000 bytes counts as a failed capture.
      if (fileMain.length() < 1000 || fileInset.length() < 1000) {
        // one side came back (nearly) empty: discard BOTH files
        busy = false;
        fileMain.delete(); fileInset.delete();
        toast(l("failed", "Dual camera is not available on this phone."));
        ((GradientDrawable) shutter.getBackground()).setColor(Color.WHITE);
        layoutBtn.setVisibility(View.VISIBLE);
        return;
      }
      int W = root.getWidth(), H = root.getHeight();
      Intent r = new Intent();
      r.putExtra("type", "video");
      r.putExtra("uri", Uri.fromFile(fileMain).toString());
      r.putExtra("inset", Uri.fromFile(fileInset).toString());
      r.putExtra("layout", split ? "split" : "pip");
      // Rectangles are sent as fractions of the screen; a 345 px wide inset on a 1080 px screen
      // has a width of about 0.32.
      r.putExtra("mainRect", frac(rectOf(mainBox), W, H));
      r.putExtra("insetRect", frac(rectOf(insetBox), W, H));
      // Width divided by height of the capture area.
      r.putExtra("aspect", (double) W / H);
      finishWith(r);
    }
  }

  /**
   * Returns [left, top, width, height], each divided by the matching root dimension.
   */
  private static double[] frac(RectF r, int W, int H) {
    return new double[] { r.left / W, r.top / H, r.width() / W, r.height() / H };
  }

  /**
   * Stops any running recordings before finishing; a null result means RESULT_CANCELED.
   */
  private void finishWith(Intent result) {
    if (recording) {
      if (recMain != null) recMain.stop();
      if (recInset != null) recInset.stop();
    }
    setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
    finish();
  }

  @Override
  public void onBackPressed() {
    finishWith(null);
  }
}
