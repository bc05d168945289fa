/*
 * Exposes media operations to JavaScript as a React Native module: launching a dual-camera
 * activity and relaying its result, hashing a file, rewriting a video with only its first video
 * track, and copying a file into shared media storage. The dual-camera call keeps its promise in a
 * field, and the activity-result listener registered in the constructor resolves it and clears it.
 * The hashing, stripping and gallery-copy calls each run on a new thread and settle their promise
 * from there. Every method that takes a file argument passes it through the same URI-to-path
 * normaliser.
 */
package de.minenia.mayfly.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Media helpers for JS: the dual-camera screen (main + inset), file
 * hashing, an audio strip that copies only the video track (and its
 * orientation) into a new container, and saving to the gallery.
 */
public class MediaToolsModule extends ReactContextBaseJavaModule {

  /**
   * Request code that ties an activity result back to dualCamera; the listener ignores results
   * with any other code.
   */
  private static final int REQ_DUAL = 7311;

  /**
   * Promise of the dual-camera request in flight, or null; dualCamera sets it and the result
   * listener clears it.
   */
  private Promise pendingDual;

  public MediaToolsModule(ReactApplicationContext ctx) {
    super(ctx);
    ctx.addActivityEventListener(new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity a, int code, int result, Intent data) {
        // Drops results for other request codes, and results that arrive with no request pending.
        if (code != REQ_DUAL || pendingDual == null) return;
        Promise p = pendingDual;
        // Cleared before resolving, so a later result cannot settle the same promise again.
        pendingDual = null;
        if (result == Activity.RESULT_OK && data != null) {
          WritableMap out = Arguments.createMap();
          out.putString("type", data.getStringExtra("type"));
          out.putString("uri", data.getStringExtra("uri"));
          // Layout fields are copied only when an "inset" extra is present; otherwise the map
          // holds just type and uri.
          if (data.hasExtra("inset")) {
            out.putString("inset", data.getStringExtra("inset"));
            out.putString("layout", data.getStringExtra("layout"));
            out.putArray("mainRect", arr(data.getDoubleArrayExtra("mainRect")));
            out.putArray("insetRect", arr(data.getDoubleArrayExtra("insetRect")));
            // Falls back to 0.5 when the activity supplies no aspect extra.
            out.putDouble("aspect", data.getDoubleExtra("aspect", 0.5));
          }
          p.resolve(out);
        } else {
          // A cancelled or dataless result resolves with null rather than rejecting.
          p.resolve(null);
        }
      }
    });
  }

  /**
   * Converts a double array to a JS array; a null array yields an empty array.
   */
  private static WritableArray arr(double[] a) {
    WritableArray r = Arguments.createArray();
    if (a != null) for (double v : a) r.pushDouble(v);
    return r;
  }

  @Override
  public String getName() { return "MfMediaTools"; }

  @ReactMethod
  public void dualCamera(ReadableMap labels, final Promise promise) {
    final Activity act = getCurrentActivity();
    if (act == null) { promise.reject("no_activity", "no activity"); return; }
    // A new request supersedes an older one: the older promise resolves with null, so only the
    // latest caller receives the activity result.
    if (pendingDual != null) { pendingDual.resolve(null); }
    pendingDual = promise;
    Bundle b = new Bundle();
    ReadableMapKeySetIterator it = labels.keySetIterator();
    // Every label entry is copied as a string into the Bundle that is handed to the activity.
    while (it.hasNextKey()) { String k = it.nextKey(); b.putString(k, labels.getString(k)); }
    Intent i = new Intent(act, DualCameraActivity.class);
    i.putExtra(DualCameraActivity.EXTRA_LABELS, b);
    act.startActivityForResult(i, REQ_DUAL);
  }

  // normalise "file:///storage/..." → path; plain paths pass through.
  private static String path(String uri) {
    return uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
  }

  /** Base64 SHA-256 of a file. */
  @ReactMethod
  public void sha256File(String uri, final Promise promise) {
    // The promise resolves with the digest, or rejects with code "hash" on any open, read or
    // digest error.
    new Thread(() -> {
      try (InputStream in = new java.io.FileInputStream(path(uri))) {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // Reads in 64 KiB chunks, so memory use stays fixed whatever the file size.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        // A 32-byte digest becomes a 44-character Base64 string; NO_WRAP keeps it free of line
        // breaks.
        promise.resolve(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
      } catch (Exception e) { promise.reject("hash", e.getMessage()); }
    }).start();
  }

  /** Audio strip: copy video samples untouched into a fresh container,
   *  orientation hint preserved. */
  @ReactMethod
  public void stripAudio(String uri, final Promise promise) {
    new Thread(() -> {
      MediaExtractor ex = new MediaExtractor();
      MediaMuxer mux = null;
      File out = null;
      try {
        ex.setDataSource(path(uri));
        int track = -1;
        MediaFormat fmt = null;
        // Takes the first track whose MIME starts with "video/"; audio and any later video tracks
        // are never selected, so they are absent from the output.
        for (int i = 0; i < ex.getTrackCount(); i++) {
          MediaFormat f = ex.getTrackFormat(i);
          String mime = f.getString(MediaFormat.KEY_MIME);
          if (mime != null && mime.startsWith("video/")) { track = i; fmt = f; break; }
        }
        // Fails before any output file is created.
        if (track < 0) throw new IllegalStateException("no video track");

        // VP8/VP9 go into webm, everything else into mp4
        String mime = fmt.getString(MediaFormat.KEY_MIME);
        // Picks the container and the file extension from the codec.
        boolean webm = "video/x-vnd.on2.vp8".equals(mime)
          || "video/x-vnd.on2.vp9".equals(mime);
        // A timestamped name in the app cache directory; the file is left there for the caller.
        out = new File(getReactApplicationContext().getCacheDir(),
          "muted_" + System.currentTimeMillis() + (webm ? ".webm" : ".mp4"));
        mux = new MediaMuxer(out.getAbsolutePath(),
          webm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // The rotation lookup is best-effort: any failure leaves the hint unset and the copy
        // continues. It must happen before the muxer starts.
        try {
          MediaMetadataRetriever mmr = new MediaMetadataRetriever();
          mmr.setDataSource(path(uri));
          String rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
          mmr.release();
          if (rot != null) mux.setOrientationHint(Integer.parseInt(rot));
        } catch (Exception ignore) {}

        // Reuses the source track format, so samples are copied without re-encoding; the track
        // must be added before start().
        int dst = mux.addTrack(fmt);
        mux.start();
        ex.selectTrack(track);
        // Example: a max input size of 300000 gives a 1 MiB buffer through the max below; if the
        // key is absent, the buffer is 4 MiB.
        int bufSize = fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
          ? fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 4 * 1024 * 1024;
        ByteBuffer buf = ByteBuffer.allocate(Math.max(bufSize, 1 << 20));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        // readSampleData returns a negative size once the selected track is exhausted, which ends
        // the loop.
        while ((size = ex.readSampleData(buf, 0)) >= 0) {
          info.offset = 0;
          info.size = size;
          info.presentationTimeUs = ex.getSampleTime();
          // Carries only the sync-sample flag over, as the muxer's key-frame flag; other sample
          // flags are dropped.
          info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
          mux.writeSampleData(dst, buf, info);
          ex.advance();
        }
        mux.stop();
        promise.resolve(android.net.Uri.fromFile(out).toString());
      } catch (Exception e) {
        // On any failure, the partial output is deleted and the promise rejects with
        // "strip_failed".
        if (out != null) out.delete();
        promise.reject("strip_failed", e.getMessage(), e);
      } finally {
        // Both are released on every path; an error while releasing the muxer is swallowed so it
        // cannot replace the promise result.
        ex.release();
        if (mux != null) try { mux.release(); } catch (Exception ignore) {}
      }
    }).start();
  }

  /** Android 10+ can write to the gallery; older devices answer no. */
  @ReactMethod
  public void canSaveToGallery(final Promise promise) {
    // Resolves true on API 29 and above, false below.
    promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
  }

  /** Copies a file into the shared gallery via MediaStore (API 29+),
   *  under Movies/Mayfly or Pictures/Mayfly. */
  @ReactMethod
  public void saveToGallery(String uri, String kind, final Promise promise) {
    // Rejects at once on older devices, before any thread is started.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.reject("unsupported", "needs Android 10");
      return;
    }
    new Thread(() -> {
      boolean video = "video".equals(kind);
      String src = path(uri);
      // A video keeps ".webm" only if the source path ends with it, otherwise it gets ".mp4"; any
      // kind other than "video" is saved as a JPEG image.
      String ext = video ? (src.endsWith(".webm") ? ".webm" : ".mp4") : ".jpg";
      android.content.ContentResolver cr = getReactApplicationContext().getContentResolver();
      android.content.ContentValues cv = new android.content.ContentValues();
      cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
        "Mayfly_" + System.currentTimeMillis() + ext);
      cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,
        video ? (ext.equals(".webm") ? "video/webm" : "video/mp4") : "image/jpeg");
      cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
        (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Mayfly");
      // The row stays pending while the bytes are written, and is cleared only after a full copy.
      cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
      android.net.Uri col = video ? android.provider.MediaStore.Video.Media.getContentUri("external_primary")
        : android.provider.MediaStore.Images.Media.getContentUri("external_primary");
      android.net.Uri row = null;
      try {
        // Creates the media row; a null result is turned into an error so the rejection path runs.
        row = cr.insert(col, cv);
        if (row == null) throw new IllegalStateException("insert failed");
        try (InputStream in = new java.io.FileInputStream(src);
             java.io.OutputStream os = cr.openOutputStream(row)) {
          if (os == null) throw new IllegalStateException("cannot write");
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        // Clearing the pending flag makes the finished item visible in the shared collection.
        android.content.ContentValues done = new android.content.ContentValues();
        done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(row, done, null, null);
        promise.resolve(true);
      } catch (Exception e) {
        // Any failure after insertion removes the row, so no half-written pending entry remains;
        // errors from the delete itself are ignored.
        if (row != null) try { cr.delete(row, null, null); } catch (Exception ignore) {}
        promise.reject("save_failed", e.getMessage(), e);
      }
    }).start();
  }
}
