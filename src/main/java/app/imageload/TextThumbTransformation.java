/*
 * Makes text-file thumbnails grey and dims them through the shared colour-matrix helper. The class
 * has no state, so all instances are equal and share one cache key.
 */
package app.imageload;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** A Glide transformation for the thumbnails of text files: grey and a little dimmed. */
public class TextThumbTransformation extends BitmapTransformation {
    /**
     * The same fixed text feeds both the disk cache key and hashCode.
     */
    private static final String ID = "app.imageload.TextThumbTransformation";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        ColorMatrix dim = new ColorMatrix();
        dim.setScale(0.85f, 0.85f, 0.85f, 1f);
        // postConcat applies the dimming after the greyscale step, so white stays 255 when greyed
        // and ends near 217 (255 × 0.85). Alpha is scaled by 1 and kept.
        matrix.postConcat(dim);
        return BrightnessTransformation.ImageFilters.apply(pool, toTransform, matrix);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextThumbTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
