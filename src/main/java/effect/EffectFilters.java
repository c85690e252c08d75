/*
 * Builds image effect steps and appends each one to the caller's list. The methods only add steps;
 * each step's filter(Bitmap) does the pixel work and returns a new ARGB_8888 bitmap. Colour steps
 * either draw the source through a ColorMatrix or map each channel through a 256-entry table.
 * Neighbourhood steps read each pixel's 3x3 block, with coordinates clamped at the edges. Every
 * step defined here keeps each pixel's alpha, and the table, matrix, kernel and rank steps build
 * their cache key from their parameters.
 */
package effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.List;

import filter.ImageFilter;

/**
 * The image effects of the viewer, each added as one step to a page's filter list: colour
 * steps by colour matrix or per-channel table, sharpen/blur/bold/moire steps over each pixel's
 * 3x3 neighbourhood, and the grey and colour reduction modes.
 */
public class EffectFilters {

    // ---- blur, sharpen, neighbourhood ----

    public static void applyBlur(List<ImageFilter> ops) {
        // All nine weights are 1 and the factor is 1/9, so each pixel becomes the mean of its 3x3
        // block. A lone 255 pixel on black becomes 255/9, about 28.33, which rounds to 28.
        ops.add(new KernelFilter(new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1}, 1f / 9f));
    }

    /** A stronger blur: two box blurs one after the other. */
    public static void addBlurMore(List<ImageFilter> ops) {
        // Two separate steps are appended, so the image is box-blurred twice.
        applyBlur(ops);
        applyBlur(ops);
    }

    public static void sharp(List<ImageFilter> ops) {
        // The weights sum to 1 (5 - 4), so flat areas are unchanged. A centre of 100 with four
        // neighbours of 80 gives 500 - 320 = 180.
        ops.add(new KernelFilter(new float[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 1f));
    }

    /** Unsharp mask of amount 0.5: the picture plus half its difference from a blur. */
    public static void filterUnsharp(List<ImageFilter> ops) {
        ops.add(unsharp(0.5f));
    }

    /** Local contrast: a full-strength unsharp mask. */
    public static void addLocalContrast(List<ImageFilter> ops) {
        ops.add(unsharp(1f));
    }

    /** Sharpening whose strength (0 to 1) is the sharpness setting. */
    public static void filterSharpness(List<ImageFilter> ops, float amount) {
        // An amount of 0 or less adds no step.
        if (amount > 0f) ops.add(unsharp(amount));
    }

    private static ImageFilter unsharp(float a) {
        // src + a * (src - box3x3(src)) as one kernel.
        float n = -a / 9f;
        // src + a(src - mean) expands to (1 + a) times the centre minus a/9 times each of the nine
        // block pixels, the centre included. This gives a centre weight of 1 + a - a/9 and -a/9
        // for the others, and the weights sum to 1. With a = 0.5 the centre is about 1.444 and the
        // others about -0.056.
        return new KernelFilter(new float[]{n, n, n, n, 1f + a - a / 9f, n, n, n, n}, 1f);
    }

    /** Thickens dark strokes (text): each pixel takes the darkest of its neighbourhood. */
    public static void filterBoldText(List<ImageFilter> ops) {
        // true selects the per-channel minimum of the block.
        ops.add(new RankFilter(true));
    }

    /** Moire and screen patterns smoothed by a 3x3 median. */
    public static void removeMoire(List<ImageFilter> ops) {
        // false selects the per-channel median of the block.
        ops.add(new RankFilter(false));
    }

    // ---- colour ----

    public static void filterGrayscale(List<ImageFilter> ops) {
        ColorMatrix m = new ColorMatrix();
        // Saturation 0 sets each channel to the luminance-weighted grey.
        m.setSaturation(0f);
        ops.add(new MatrixFilter(m));
    }

    /** Half way to grey. */
    public static void addGrayscale(List<ImageFilter> ops) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(0.5f);
        ops.add(new MatrixFilter(m));
    }

    /** Grey as the plain mean of red, green and blue. */
    public static void filterGrayscaleMean(List<ImageFilter> ops) {
        float t = 1f / 3f;
        // A ColorMatrix is 4x5 and row-major: rows give R, G, B and A, and columns weigh R, G, B,
        // A plus an offset. Each colour row takes a third of each channel, and the alpha row
        // passes alpha through.
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                t, t, t, 0, 0, t, t, t, 0, 0, t, t, t, 0, 0, 0, 0, 0, 1, 0})));
    }

    /** Grey as NTSC luminance (0.299 R + 0.587 G + 0.114 B). */
    public static void filterGrayscaleNTSC(List<ImageFilter> ops) {
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0})));
    }

    /** Black and white: luminance from 128 up is white. */
    public static void filterThreshold(List<ImageFilter> ops) {
        ops.add(new PixelFilter() {
            @Override
            int map(int c) {
                // Integer luminance with weights per thousand. Pure red (255) gives 299 * 255 /
                // 1000 = 76, so it turns black; white gives 255.
                int y = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                // Alpha is kept and the colour becomes all white or all black.
                return (c & 0xff000000) | (y >= 128 ? 0xffffff : 0);
            }
        });
    }

    public static void filterSepia(List<ImageFilter> ops) {
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0})));
    }

    public static void filterInvert(List<ImageFilter> ops) {
        // Each channel becomes 255 minus itself, so 200 becomes 55. The offset column is in the 0
        // to 255 scale.
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})));
    }

    /** Lifts the mid-tones: gamma 0.8 on each channel. */
    public static void filterGammaBoost(List<ImageFilter> ops) {
        int[] lut = new int[256];
        // Endpoints stay fixed at 0 and 255. For i = 64, (64/255)^0.8 is about 0.331, which gives
        // 84.
        for (int i = 0; i < 256; i++) lut[i] = Math.round(255f * (float) Math.pow(i / 255f, 0.8));
        ops.add(new TableFilter(lut));
    }

    /** A fixed contrast raise (x1.25 about mid-grey). */
    public static void filterContrast(List<ImageFilter> ops) {
        ops.add(new MatrixFilter(contrast(1.25f)));
    }

    /** Brightness from -1 (black) to 1 (white); 0 changes nothing. */
    public static void filterBrightness(List<ImageFilter> ops, float value) {
        // The same offset is added to each channel, so 0.2 adds 51; alpha is untouched.
        float o = 255f * value;
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                1, 0, 0, 0, o, 0, 1, 0, 0, o, 0, 0, 1, 0, o, 0, 0, 0, 1, 0})));
    }

    /** Contrast from -1 (flat grey) to 1 (double); 0 changes nothing. */
    public static void filterColorContrast(List<ImageFilter> ops, float value) {
        // value -1 gives scale 0 and offset 128, so every channel becomes 128. value 1 gives scale
        // 2 and offset -128, so 100 becomes 72.
        ops.add(new MatrixFilter(contrast(1f + value)));
    }

    /** Saturation from 0 (grey) through 1 (unchanged) to 2. */
    public static void filterSaturation(List<ImageFilter> ops, float value) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(value);
        ops.add(new MatrixFilter(m));
    }

    /** Hue turned by -180 to 180 degrees. */
    public static void filterHue(List<ImageFilter> ops, float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        // These are luminance weights. At 0 degrees, c = 1 and s = 0, so each diagonal term
        // becomes 1 and each off-diagonal term becomes 0, which is the identity.
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        ops.add(new MatrixFilter(new ColorMatrix(new float[]{
                lr + c * (1 - lr) + s * (-lr), lg + c * (-lg) + s * (-lg), lb + c * (-lb) + s * (1 - lb), 0, 0,
                lr + c * (-lr) + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * (-lb) + s * (-0.283f), 0, 0,
                lr + c * (-lr) + s * (-(1 - lr)), lg + c * (-lg) + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
                0, 0, 0, 1, 0})));
    }

    /** Colour reduction to 16 levels per channel. */
    public static void filterClip(List<ImageFilter> ops) {
        ops.add(new TableFilter(posterize(16)));
    }

    public static void filterColorClamp(List<ImageFilter> ops) {
        ops.add(new TableFilter(posterize(8)));
    }

    public static void filterToneClamp(List<ImageFilter> ops) {
        ops.add(new TableFilter(posterize(4)));
    }

    public static void filterSoftClamp(List<ImageFilter> ops) {
        ops.add(new TableFilter(posterize(32)));
    }

    private static int[] posterize(int levels) {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            int step = Math.min(levels - 1, i * levels / 256);
            // levels must be at least 2, since it divides by levels - 1. For 4 levels, i * 4 / 256
            // splits 0 to 255 into four bands of 64, which map to 0, 85, 170 and 255; i = 100
            // gives step 1, so 85.
            lut[i] = step * 255 / (levels - 1);
        }
        return lut;
    }

    private static ColorMatrix contrast(float scale) {
        // The offset keeps mid-grey fixed: 128 * scale + 128(1 - scale) = 128. Values away from
        // 128 move by the factor scale.
        float t = 128f * (1f - scale);
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, t, 0, scale, 0, 0, t, 0, 0, scale, 0, t, 0, 0, 0, 1, 0});
    }

    // ---- the step kinds ----

    private static class MatrixFilter extends ImageFilter {
        private final ColorMatrix matrix;

        MatrixFilter(ColorMatrix matrix) {
            this.matrix = matrix;
        }

        @Override
        protected String cacheKey() {
            // The key is built from the matrix values, so two steps with equal matrices share a
            // key.
            return "matrix:" + java.util.Arrays.toString(matrix.getArray());
        }

        @Override
        protected Bitmap filter(Bitmap source) {
            Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            // The source is drawn onto the new bitmap through the colour filter; the source itself
            // is not changed.
            new Canvas(out).drawBitmap(source, 0, 0, paint);
            return out;
        }
    }

    private abstract static class PixelFilter extends ImageFilter {
        abstract int map(int color);

        @Override
        protected Bitmap filter(Bitmap source) {
            int w = source.getWidth(), h = source.getHeight();
            // Holds all w * h pixels as ints at once.
            int[] px = new int[w * h];
            source.getPixels(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) px[i] = map(px[i]);
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        }
    }

    private static class TableFilter extends PixelFilter {
        private final int[] lut;

        TableFilter(int[] lut) {
            this.lut = lut;
        }

        @Override
        protected String cacheKey() {
            return "table:" + java.util.Arrays.toString(lut);
        }

        @Override
        int map(int c) {
            // Each of R, G and B is looked up separately; alpha passes through.
            return (c & 0xff000000) | (lut[(c >> 16) & 0xff] << 16) | (lut[(c >> 8) & 0xff] << 8) | lut[c & 0xff];
        }
    }

    private static int clamp(float v) {
        // Rounds and clamps to 0 to 255, because kernels with negative weights can go below 0 or
        // above 255.
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /** 3x3 convolution; edge pixels use their nearest neighbours. */
    private static class KernelFilter extends ImageFilter {
        private final float[] kernel;
        private final float factor;

        KernelFilter(float[] kernel, float factor) {
            this.kernel = kernel;
            this.factor = factor;
        }

        @Override
        protected String cacheKey() {
            return "kernel:" + java.util.Arrays.toString(kernel) + ":" + factor;
        }

        @Override
        protected Bitmap filter(Bitmap source) {
            int w = source.getWidth(), h = source.getHeight();
            // Reads from in and writes to out, so each pixel is computed from unfiltered
            // neighbours.
            int[] in = new int[w * h], out = new int[w * h];
            source.getPixels(in, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float r = 0, g = 0, b = 0;
                    int k = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        // Rows clamped to the image repeat the edge pixels. k runs 0 to 8 row by
                        // row, matching the kernel's layout.
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        for (int dx = -1; dx <= 1; dx++, k++) {
                            int c = in[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                            r += kernel[k] * ((c >> 16) & 0xff);
                            g += kernel[k] * ((c >> 8) & 0xff);
                            b += kernel[k] * (c & 0xff);
                        }
                    }
                    // The factor scales the weighted sum before clamping; the centre pixel's alpha
                    // is kept.
                    out[y * w + x] = (in[y * w + x] & 0xff000000) | (clamp(r * factor) << 16) | (clamp(g * factor) << 8) | clamp(b * factor);
                }
            }
            return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /** Per channel over the 3x3 neighbourhood: the minimum (darkest) or the median. */
    private static class RankFilter extends ImageFilter {
        private final boolean minimum;

        RankFilter(boolean minimum) {
            this.minimum = minimum;
        }

        @Override
        protected String cacheKey() {
            return "rank:" + minimum;
        }

        @Override
        protected Bitmap filter(Bitmap source) {
            int w = source.getWidth(), h = source.getHeight();
            int[] in = new int[w * h], out = new int[w * h];
            source.getPixels(in, 0, w, 0, 0, w, h);
            // One 3x9 buffer is reused; all nine entries of each channel are refilled for each
            // pixel before sorting.
            int[][] ch = new int[3][9];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int k = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        for (int dx = -1; dx <= 1; dx++, k++) {
                            int c = in[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                            ch[0][k] = (c >> 16) & 0xff;
                            ch[1][k] = (c >> 8) & 0xff;
                            ch[2][k] = c & 0xff;
                        }
                    }
                    int[] v = new int[3];
                    for (int i = 0; i < 3; i++) {
                        java.util.Arrays.sort(ch[i]);
                        // After sorting nine values, index 0 is the minimum and index 4 the
                        // median.
                        v[i] = minimum ? ch[i][0] : ch[i][4];
                    }
                    out[y * w + x] = (in[y * w + x] & 0xff000000) | (v[0] << 16) | (v[1] << 8) | v[2];
                }
            }
            return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        }
    }
}
