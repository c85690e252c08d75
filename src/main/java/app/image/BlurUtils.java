/*
 * Blurs a bitmap with a box filter run three times, each time across rows and then down columns.
 * blur reads the pixels into one array, and boxPass keeps a running sum per colour channel along
 * each line. clamp repeats the edge pixels past the borders, so every output pixel averages a full
 * window. The result is a new ARGB_8888 bitmap; the source is left as it is.
 */
package app.image;

import android.graphics.Bitmap;

/** A box blur over a bitmap's pixels (three passes come close to a Gaussian). */
public class BlurUtils {

    /** A blurred copy of the bitmap; radius is the half width of the box in pixels. */
    public static Bitmap blur(Bitmap source, int radius) {
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of 0 or less skips the passes, so the result is a plain ARGB_8888 copy.
        if (radius > 0) {
            int[] work = new int[w * h];
            // Each pass writes rows into work, then columns from work back into pixels, so pixels
            // holds the result after every pass.
            for (int pass = 0; pass < 3; pass++) {
                boxPass(pixels, work, w, h, radius, true);
                boxPass(work, pixels, w, h, radius, false);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // One running-sum pass along rows (horizontal) or columns, edges clamped.
    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * w : line;
            long a = 0, rr = 0, g = 0, b = 0;
            // Fills the first window with clamped indices: with r = 2 it sums p0, p0, p0, p1, p2.
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            // Writes the truncated average, then slides the window one step by dropping the pixel
            // at i - r and adding the one at i + r + 1.
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (int) ((a / window) << 24 | (rr / window) << 16 | (g / window) << 8 | (b / window));
                int pOut = in[base + clamp(i - r, len) * step];
                int pIn = in[base + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
