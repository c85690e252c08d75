package filter;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.image.AutoCrop;
import render.FilterScope;

/**
 * One step of the page image pipeline: takes the bitmap so far and returns the new one, or null
 * to leave it as it is. The plain filter crops the page's margins at its auto-crop level: rows and
 * columns at the edges that keep to the corner colour (within a tolerance that grows with the
 * level) are cut away. Each step is also a Glide transformation, so a page's list of steps can be
 * handed to Glide as one MultiTransformation.
 */
public class ImageFilter extends BitmapTransformation {
    protected final AutoCrop autoCrop;
    protected final FilterScope scope;

    protected ImageFilter() {
        this(AutoCrop.NONE, FilterScope.ALL);
    }

    public ImageFilter(AutoCrop autoCrop, FilterScope scope) {
        this.autoCrop = autoCrop == null ? AutoCrop.NONE : autoCrop;
        this.scope = scope;
    }

    public Bitmap apply(Context context, Bitmap source) {
        return apply(context, null, source);
    }

    public Bitmap apply(Context context, BitmapPool pool, Bitmap source) {
        if (source == null || source.getWidth() < 1 || source.getHeight() < 1) return null;
        try {
            return filter(source);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /** The step itself; null leaves the bitmap as it is. */
    protected Bitmap filter(Bitmap source) {
        return crop(source, autoCrop);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap out = apply(null, pool, toTransform);
        return out == null ? toTransform : out;
    }

    /** Names the step and its settings, so Glide caches each variant apart. */
    protected String cacheKey() {
        return getClass().getName() + ":" + autoCrop + ":" + scope;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(cacheKey().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageFilter && ((ImageFilter) o).cacheKey().equals(cacheKey());
    }

    @Override
    public int hashCode() {
        return cacheKey().hashCode();
    }

    /** Tolerance per colour channel at an auto-crop level: 8 at level 1 up to 40 at level 5. */
    static int tolerance(AutoCrop level) {
        return 8 * level.getLevel();
    }

    static Bitmap crop(Bitmap src, AutoCrop level) {
        if (level == AutoCrop.NONE) return null;
        int w = src.getWidth(), h = src.getHeight();
        int bg = src.getPixel(0, 0);
        int tol = tolerance(level);
        int[] row = new int[Math.max(w, h)];
        int top = 0, bottom = h - 1, left = 0, right = w - 1;
        while (top <= bottom && lineMatches(src, row, top, bg, tol)) top++;
        if (top > bottom) return null;
        while (bottom > top && lineMatches(src, row, bottom, bg, tol)) bottom--;
        while (left <= right && columnMatches(src, row, left, top, bottom, bg, tol)) left++;
        while (right > left && columnMatches(src, row, right, top, bottom, bg, tol)) right--;
        if (top == 0 && left == 0 && bottom == h - 1 && right == w - 1) return null;
        return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1);
    }

    private static boolean lineMatches(Bitmap src, int[] buf, int y, int bg, int tol) {
        int w = src.getWidth();
        src.getPixels(buf, 0, w, 0, y, w, 1);
        for (int x = 0; x < w; x++) if (!near(buf[x], bg, tol)) return false;
        return true;
    }

    private static boolean columnMatches(Bitmap src, int[] buf, int x, int top, int bottom, int bg, int tol) {
        int n = bottom - top + 1;
        src.getPixels(buf, 0, 1, x, top, 1, n);
        for (int i = 0; i < n; i++) if (!near(buf[i], bg, tol)) return false;
        return true;
    }

    static boolean near(int a, int b, int tol) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) <= tol
                && Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) <= tol
                && Math.abs((a & 0xff) - (b & 0xff)) <= tol;
    }
}
