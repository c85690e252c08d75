/*
 * Adds the same amount to every colour channel of a thumbnail through a colour matrix, leaving
 * alpha alone. That amount also goes into Glide's cache keys, so thumbnails with different shifts
 * are cached apart. The nested helper draws a source through any matrix into a same-sized bitmap
 * from Glide's pool, and the text-thumbnail transformation uses it too.
 */
package app.imageload;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** A Glide transformation that shifts a thumbnail's brightness: -1 black, 0 as it is, 1 white. */
public class BrightnessTransformation extends BitmapTransformation {
    private final float shift;

    public BrightnessTransformation(float shift) {
        // Clamping keeps the offset within one full channel range, so a shift of 2.5 acts as 1,
        // where every channel reaches 255 and the page turns white.
        this.shift = Math.max(-1f, Math.min(1f, shift));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The shift in channel units: a shift of -0.2 gives -51, so a red of 200 becomes 149.
        float d = shift * 255f;
        ColorMatrix matrix = new ColorMatrix(new float[] {
                1, 0, 0, 0, d,
                0, 1, 0, 0, d,
                0, 0, 1, 0, d,
                0, 0, 0, 1, 0});
        return ImageFilters.apply(pool, toTransform, matrix);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The shift is part of the key, so 0.5 and -0.5 are cached under different keys.
        messageDigest.update(("app.imageload.BrightnessTransformation" + shift).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BrightnessTransformation && ((BrightnessTransformation) o).shift == shift;
    }

    @Override
    public int hashCode() {
        return ("app.imageload.BrightnessTransformation" + shift).hashCode();
    }

    /** Draws a bitmap through a colour matrix into a bitmap from the pool. */
    static final class ImageFilters {
        private ImageFilters() {
        }

        static Bitmap apply(BitmapPool pool, Bitmap source, ColorMatrix matrix) {
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            // The output has the source's size, not outWidth by outHeight, because the source is
            // drawn unscaled at the origin.
            Bitmap out = pool.get(source.getWidth(), source.getHeight(), config);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(source, 0, 0, paint);
            return out;
        }
    }
}
