/*
 * Produces a filtered, optionally cropped and overlaid JPEG copy of an image. bake runs on its own
 * thread and calls decode, which opens the source twice (bounds, then pixels) plus once more for
 * EXIF orientation. It then draws a region of that bitmap through the color matrix into a new ARGB
 * bitmap, stretches the overlay on top and writes the result to the cache directory. The promise
 * gets the file URI, or a rejection with code "filter"; every bitmap is recycled in finally.
 */
package de.minenia.mayfly.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Native Bake-Schicht fuer den Filter: wendet eine 4x5 ColorMatrix auf
 * Pixel an und beschneidet optional auf einen gewuenschten Aspekt-Ratio.
 *
 * Eingaben (alle EXIF-orientiert):
 *  - `bake(uri, matrix, overlayUri, aspectRatio)` -> Promise<uri>:
 *      Wendet die Matrix, optionalen Aspekt-Crop und das Overlay-Bild
 *      auf das Quellbild an. `aspectRatio` ist das Zielverhaeltnis
 *      Breite/Hoehe (0.75 = 3:4), `0` = kein Crop.
 */
public class ImageFilterModule extends ReactContextBaseJavaModule {
    /**
     * Limit for power-of-two downsampling. The loop stops once the long side over twice the sample
     * is below it, so decoded sides stay under about twice this value.
     */
    private static final int MAX_SIDE = 2560;

    public ImageFilterModule(@NonNull ReactApplicationContext ctx) {
        super(ctx);
    }

    @NonNull
    @Override
    public String getName() {
        return "MfImageFilter";
    }

    private InputStream open(String uri) throws Exception {
        Uri parsed = Uri.parse(uri);
        // A string without a scheme is taken as a filesystem path and turned into a file URI, so
        // plain paths and content URIs both work.
        if (parsed.getScheme() == null) parsed = Uri.fromFile(new File(uri));
        InputStream in = getReactApplicationContext().getContentResolver().openInputStream(parsed);
        if (in == null) throw new IllegalStateException("cannot open " + uri);
        return in;
    }

    /**
     * Any failure reading EXIF yields ORIENTATION_NORMAL, so unreadable metadata never aborts a
     * bake.
     */
    private int orientation(String uri) {
        try (InputStream in = open(uri)) {
            return new ExifInterface(in).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private Bitmap decode(String uri) throws Exception {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) { BitmapFactory.decodeStream(in, null, opt); }
        // Example: a 6000 px long side gives 6000/2 = 3000 >= 2560, so sample becomes 2; then
        // 6000/4 = 1500 ends the loop and the image decodes at about 3000 px.
        int sample = 1;
        while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inSampleSize = sample;
        Bitmap b;
        try (InputStream in = open(uri)) { b = BitmapFactory.decodeStream(in, null, opt2); }
        // The pixel decode returns null for data it cannot read as an image.
        if (b == null) throw new IllegalStateException("not an image");
        Matrix m = new Matrix();
        // Only the three rotations and the two plain flips change the matrix; every other
        // orientation value leaves the bitmap as decoded.
        switch (orientation(uri)) {
            case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.postScale(1, -1); break;
            default: break;
        }
        if (!m.isIdentity()) {
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            // createBitmap can hand back the same instance, which must not be recycled.
            if (rotated != b) b.recycle();
            b = rotated;
        }
        return b;
    }

    @ReactMethod
    public void bake(String uri, ReadableArray matrix, String overlayUri, double aspectRatio, Promise p) {
        // Decoding and compressing run off the calling thread; the promise is settled from this
        // worker.
        new Thread(() -> {
            Bitmap src = null, out = null, overlay = null;
            try {
                src = decode(uri);
                // Aspekt-Crop: Rechteck über die Quelle legen, das dem
                // Zielverhältnis entspricht (Center-Crop) — nur wenn
                // ein Overlay übergeben ist.
                Rect region = new Rect(0, 0, src.getWidth(), src.getHeight());
                // The crop applies only when an overlay is given and the ratio lies strictly
                // between 0.1 and 10; otherwise the region is the whole source.
                if (overlayUri != null && aspectRatio > 0.1 && aspectRatio < 10) {
                    double srcRatio = (double) src.getWidth() / src.getHeight();
                    // Example: 4000x3000 (1.333) at 0.75 is wider, so targetW = round(3000*0.75) =
                    // 2250, left = 875 and columns 875–3125 are kept. A 3000x4000 source at 1.0
                    // takes the else branch: targetH = 3000, top = 500.
                    if (srcRatio > aspectRatio) {
                        int targetW = (int) Math.round(src.getHeight() * aspectRatio);
                        int left = (src.getWidth() - targetW) / 2;
                        region = new Rect(left, 0, left + targetW, src.getHeight());
                    } else {
                        int targetH = (int) Math.round(src.getWidth() / aspectRatio);
                        int top = (src.getHeight() - targetH) / 2;
                        region = new Rect(0, top, src.getWidth(), top + targetH);
                    }
                }
                // The output matches the region size, so the draw below copies pixels without
                // scaling.
                out = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // A matrix that is null or not 20 values long leaves the paint without a filter,
                // giving an unfiltered copy.
                if (matrix != null && matrix.size() == 20) {
                    float[] m = new float[20];
                    for (int i = 0; i < 20; i++) m[i] = (float) matrix.getDouble(i);
                    paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(m)));
                }
                c.drawBitmap(src, region, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
                if (overlayUri != null) {
                    // Overlay über das gesamte Ausgabebild strecken.
                    try (InputStream in = open(overlayUri)) {
                        overlay = BitmapFactory.decodeStream(in);
                    }
                    if (overlay != null) {
                        // The overlay is drawn with a separate paint, so it is not color-filtered;
                        // it is decoded without sampling and stretched to the output bounds
                        // regardless of its own aspect ratio.
                        c.drawBitmap(overlay, null,
                            new RectF(0, 0, out.getWidth(), out.getHeight()),
                            new Paint(Paint.FILTER_BITMAP_FLAG));
                    }
                }
                File f = new File(getReactApplicationContext().getCacheDir(),
                    "moment_filtered_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    // JPEG at quality 90; the alpha channel of the ARGB output is not kept.
                    out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                }
                p.resolve(Uri.fromFile(f).toString());
            } catch (Exception e) {
                p.reject("filter", e.getMessage(), e);
            } finally {
                // Recycling happens on success and failure alike, after the JPEG has been written.
                if (src != null) src.recycle();
                if (out != null) out.recycle();
                if (overlay != null) overlay.recycle();
            }
        }).start();
    }
}
