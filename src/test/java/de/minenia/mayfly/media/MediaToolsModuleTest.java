/*
 * Tests MfMediaTools' hashing, its dual-camera guard, audio stripping and gallery saving through
 * JsSide. Robolectric's media extractor and metadata retriever are given tracks and rotation for a
 * path. A MediaMuxer shadow records the orientation hint, so the rotation the module copies can be
 * read back. The gallery tests use the shadow content resolver to capture inserted, updated and
 * deleted rows and the bytes written. They check that a row is inserted pending and then
 * published, and that it is deleted when the copy fails.
 */
package de.minenia.mayfly.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaToolsModuleTest.MuxerWithRotation.class)
public class MediaToolsModuleTest {
  /** Robolectric's muxer, which also keeps the orientation hint it was given. */
  @Implements(MediaMuxer.class)
  public static class MuxerWithRotation extends ShadowMediaMuxer {
    /**
     * Holds -1 until an orientation hint has been set through the muxer.
     */
    static int degrees = -1;

    @Implementation
    protected static void nativeSetOrientationHint(long nativeObject, int value) {
      degrees = value;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final JsSide js = JsSide.of(app);

  private File file(String name, byte[] bytes) throws Exception {
    File f = new File(app.getCacheDir(), name);
    Files.write(f.toPath(), bytes);
    return f;
  }

  private String[] cacheFiles(String prefix) {
    // Names in the cache dir that start with the prefix, used to show that no muted_ file is left
    // behind.
    return app.getCacheDir().list((dir, name) -> name.startsWith(prefix));
  }

  @Test
  public void sha256FileHashesAPathOrFileUriToBase64AndRejectsAMissingFile() throws Exception {
    File f = file("data.bin", "mayfly".getBytes("UTF-8"));
    // The expected value is the SHA-256 digest of the same bytes in standard Base64 with padding.
    String expected = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest("mayfly".getBytes("UTF-8")));
    assertEquals(expected, js.call("MfMediaTools", "sha256File", f.getPath()).await(5000));
    assertEquals(expected, js.call("MfMediaTools", "sha256File", Uri.fromFile(f).toString()).await(5000));
    JsSide.Call missing = js.call("MfMediaTools", "sha256File", f.getPath() + ".gone");
    // A missing file rejects with code "hash".
    assertEquals("hash", assertThrows(JsSide.Rejected.class, () -> missing.await(5000)).code);
  }

  @Test
  public void dualCameraWithoutACurrentActivityRejects() {
    // No activity was started under this JsSide, so there is no current activity to open the
    // camera screen from.
    JsSide.Call call = js.call("MfMediaTools", "dualCamera", Map.of());
    assertEquals("no_activity", assertThrows(JsSide.Rejected.class, () -> call.await(0)).code);
  }

  @Test
  public void stripAudioCopiesOnlyTheVideoTrackAndItsRotation() throws Exception {
    // The file is empty; its tracks exist only because they are registered with
    // ShadowMediaExtractor for this path.
    String clip = file("clip.mp4", new byte[0]).getPath();
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[] {1, 1, 1});
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip),
        MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[] {7, 8, 9, 7});
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip),
        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

    String out = (String) js.call("MfMediaTools", "stripAudio", "file://" + clip).await(5000);
    File muted = new File(Uri.parse(out).getPath());
    assertEquals(app.getCacheDir(), muted.getParentFile());
    assertTrue(muted.getName().startsWith("muted_") && muted.getName().endsWith(".mp4"));
    // The muted file holds only the video samples, showing the audio track was left out.
    assertArrayEquals(new byte[] {7, 8, 9, 7}, Files.readAllBytes(muted.toPath()));
    assertEquals(90, MuxerWithRotation.degrees);
  }

  @Test
  public void stripAudioWithoutVideoTrackRejectsAndLeavesNoFile() throws Exception {
    String clip = file("voice.m4a", new byte[0]).getPath();
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[] {1, 1, 1});
    JsSide.Call call = js.call("MfMediaTools", "stripAudio", clip);
    assertEquals("strip_failed", assertThrows(JsSide.Rejected.class, () -> call.await(5000)).code);
    // An input with only an audio track rejects with strip_failed, and no muted_ file remains in
    // the cache dir.
    assertEquals(0, cacheFiles("muted_").length);
  }

  @Test
  public void saveToGalleryPublishesTheCopiedPictureUnderPicturesMayfly() throws Exception {
    assertEquals(true, js.call("MfMediaTools", "canSaveToGallery").await(1000));
    ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    // Row 1 under external_primary images is the row the insert is expected to create. A stream is
    // registered for it so the copied bytes can be captured.
    Uri row = Uri.withAppendedPath(MediaStore.Images.Media.getContentUri("external_primary"), "1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    resolver.registerOutputStream(row, written);

    File photo = file("photo.jpg", new byte[] {1, 2, 3});
    assertEquals(true, js.call("MfMediaTools", "saveToGallery", photo.getPath(), "image").await(5000));
    assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("Pictures/Mayfly", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("image/jpeg", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    // The row is inserted with IS_PENDING 1 and then updated on the same URI to 0 after the copy.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(row, resolver.getUpdateStatements().get(0).getUri());
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
  }

  @Test
  public void saveToGalleryDeletesTheRowWhenTheCopyFails() throws Exception {
    ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    JsSide.Call call = js.call("MfMediaTools", "saveToGallery",
        new File(app.getCacheDir(), "gone.mp4").getPath(), "video");
    assertEquals("save_failed", assertThrows(JsSide.Rejected.class, () -> call.await(5000)).code);
    // A video goes under Movies/Mayfly. When the copy of the missing file fails, the inserted row
    // is deleted again.
    assertEquals("Movies/Mayfly", resolver.getInsertStatements().get(0).getContentValues()
        .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(Arrays.asList(Uri.withAppendedPath(MediaStore.Video.Media.getContentUri("external_primary"), "1")),
        resolver.getDeletedUris());
  }
}
