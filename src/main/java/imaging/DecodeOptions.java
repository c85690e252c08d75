/*
 * Prepares a decoded bitmap in one pass: the crop rectangle is cut out first, then one matrix
 * rotates and scales it. Setters return this for chaining. A null result means no change, which
 * ListTransform reads as keep the bitmap.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import app.image.AutoCrop;

/**
 * How a page image is prepared after decoding: the crop rectangle and padding, a rotation, a
 * sample size and the scaling to the view. Applied as the first filter of a page image.
 */
public class DecodeOptions implements BitmapFilter {
    public final DecodeTarget target;
    public final int viewWidth, viewHeight;
    public boolean filter = true;
    public boolean mutable = false;
    public int rotation = 0;
    public int sampleSize = 1;
    public int quality = 100;
    public final Rect cropRect = new Rect();
    public int padding = 0;
    public AutoCrop autoCrop = AutoCrop.NONE;
    public ScaleMode scaleMode = ScaleMode.FIT_BOTH;

    private DecodeOptions(DecodeTarget target, int viewWidth, int viewHeight) {
        this.target = target;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static DecodeOptions create(DecodeTarget target, int viewWidth, int viewHeight) {
        return new DecodeOptions(target, viewWidth, viewHeight);
    }

    public DecodeOptions setFilter(boolean filter) { this.filter = filter; return this; }
    public DecodeOptions setMutable(boolean mutable) { this.mutable = mutable; return this; }
    public DecodeOptions setRotation(int rotation) { this.rotation = rotation; return this; }
    /**
     * Sample sizes below 1 become 1, so 1/sampleSize never divides by zero.
     */
    public DecodeOptions setSampleSize(int sampleSize) { this.sampleSize = Math.max(1, sampleSize); return this; }
    public DecodeOptions setQuality(int quality) { this.quality = quality; return this; }
    public DecodeOptions setCropRect(Rect rect) { this.cropRect.set(rect); return this; }
    public DecodeOptions setPadding(int padding) { this.padding = padding; return this; }
    public DecodeOptions setAutoCrop(AutoCrop autoCrop) { this.autoCrop = autoCrop; return this; }
    public DecodeOptions setScaleMode(ScaleMode scaleMode) { this.scaleMode = scaleMode; return this; }

    @Override
    public Bitmap apply(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = bitmap;
        if (!cropRect.isEmpty()) {
            Rect r = new Rect(cropRect);
            // intersect clips the rectangle to the bitmap and is false when they do not overlap,
            // which skips the crop. For example, (50,50,300,300) on a 200x200 bitmap cuts 150x150
            // from (50,50).
            if (r.intersect(0, 0, out.getWidth(), out.getHeight())) {
                out = Bitmap.createBitmap(out, r.left, r.top, r.width(), r.height());
            }
        }
        Matrix m = new Matrix();
        if (rotation != 0) {
            m.postRotate(rotation);
        }
        // Without a view size, or with NONE, the scale stays 1/sampleSize, e.g. 0.25 for 4.
        float scale = 1.0F / sampleSize;
        if (viewWidth > 0 && viewHeight > 0 && scaleMode != ScaleMode.NONE) {
            // At 90 or 270 degrees the sides swap, so the view's width is matched to the image's
            // height. For example, a 1000x2000 page turned 90 degrees for a 1080x1920 view gives
            // sx=0.54 and sy=1.92, and FIT_BOTH takes 0.54.
            boolean quarter = Math.abs(rotation % 180) == 90;
            float sx = (float) viewWidth / (quarter ? out.getHeight() : out.getWidth());
            float sy = (float) viewHeight / (quarter ? out.getWidth() : out.getHeight());
            scale = scaleMode == ScaleMode.FIT_WIDTH ? sx : scaleMode == ScaleMode.FIT_HEIGHT ? sy : Math.min(sx, sy);
        }
        // Nothing to transform: the cropped bitmap is returned, or null when nothing was cropped.
        if (rotation == 0 && scale == 1.0F) {
            return out == bitmap ? null : out;
        }
        // The scale comes after the rotation, in the turned frame the sizes were picked for.
        m.postScale(scale, scale);
        return Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), m, filter);
    }
}
