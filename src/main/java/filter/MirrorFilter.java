/*
 * Flips the page with a scaling matrix as one ImageFilter step, so apply's null-on-failure
 * handling and Glide's keep-the-input-on-null transform carry over.
 */
package filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Mirrors the page left to right, top to bottom, or both. */
public class MirrorFilter extends ImageFilter {
    private final boolean horizontal;
    private final boolean vertical;

    public MirrorFilter(boolean horizontal, boolean vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    protected Bitmap filter(Bitmap source) {
        // With neither flag set, null leaves the page as it is and no copy is made.
        if (!horizontal && !vertical) return null;
        Matrix matrix = new Matrix();
        // A scale of -1 flips that axis; the output keeps the source's size.
        matrix.postScale(horizontal ? -1f : 1f, vertical ? -1f : 1f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    @Override
    protected String cacheKey() {
        // Both flags go into the key, so each mirror variant is cached apart.
        return "mirror:" + horizontal + ":" + vertical;
    }
}
