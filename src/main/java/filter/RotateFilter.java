/*
 * Rotates the page with a matrix as one ImageFilter step; a float angle is first rounded to whole
 * degrees.
 */
package filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Turns the page by a number of degrees (clockwise). */
public class RotateFilter extends ImageFilter {
    private final int degrees;

    public RotateFilter(int degrees) {
        this.degrees = degrees;
    }

    @Override
    protected Bitmap filter(Bitmap source) {
        // Any multiple of 360, such as 0 or -720, leaves the page unturned; 450 still turns by 90.
        if (degrees % 360 == 0) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The output takes the rotated bounds, so at 90 degrees width and height swap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected String cacheKey() {
        return "rotate:" + degrees;
    }

    public RotateFilter(float degrees) {
        this(Math.round(degrees));
    }
}
