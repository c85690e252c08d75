/*
 * Turns a bitmap into ASCII art. The source is first rescaled so that its width equals a column
 * count clamped to 8..384. Each pixel of the result then becomes one character, chosen by its RGB
 * distance from white. The rows of characters are drawn as text onto a white canvas, either all in
 * black or each in its pixel's own color. Bitmap allocation and scaling go through an
 * AsciiBitmapSource, which defaults to one backed by Glide's bitmap pool. The asciiArtN and
 * colorAsciiArtN helpers only fix the column count and the color mode.
 */
package app.asciiart;

import app.config.ArgbColor;
import app.image.BitmapConfigs;
import app.image.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public abstract class AsciiArt {
    // For drawing ascii art
    public static final char[] CHARSET = new char[]{
            '　', '.', ',', '"', '~', '<', '/', 'r',
            '+', 'u', '&', 'M', '@', '▲', '◆', '●', '■',
    };

    /**
     * Builds the character grid with the default CHARSET; each returned element is an AsciiRow
     * with one cell per pixel of the rescaled image.
     */
    public static List toCharRows(Context context, Bitmap src, int reduction, AsciiBitmapSource asciiBitmapSource) {
        return buildCharRows(context, src, reduction, CHARSET, asciiBitmapSource);
    }

    /**
     * Returns one AsciiRow per pixel row of the rescaled bitmap, with cells from left to right.
     * Any exception stops the work and returns the rows built so far, which may be an empty list.
     */
    private static List buildCharRows(Context context, Bitmap src, int reduction, char[] charset, AsciiBitmapSource asciiBitmapSource) {
        int n = 8;
        int max = 384;
        List rows = new ArrayList();

        try {
            int length = charset.length;

            // Clamps the column count to 8..384, so a reduction of 4 becomes 8 and 1000 becomes
            // 384; computeScaledSize applies the same clamp, so both agree.
            int maxReduction = Math.max(n, reduction);
            if (maxReduction > max) {
                maxReduction = max;
            }

            // A null size means the image already has the target size or the size could not be
            // computed, so no scaling is done.
            Point scaledSize = computeScaledSize(src, maxReduction);
            Bitmap scaledBitmap = scaledSize != null
                    ? asciiBitmapSource.scaleBitmap(src, scaledSize.x, scaledSize.y)
                    : src;

            // If scaleBitmap returns null, the unscaled input is used instead.
            if (scaledBitmap != null) {
                src = scaledBitmap;
            }

            int width = src.getWidth();
            int height = src.getHeight();

            ArgbColor argbColor = new ArgbColor(0, 0, 0, 255);
            ArgbColor argbColor2 = new ArgbColor(255, 255, 255, 255);

            // Splits the distance between the two reference colors into one band per character;
            // the 0.1 floor keeps the step positive for the division below.
            float maxDistance = (float) (colorDistance(argbColor, argbColor2) / length);
            if (maxDistance <= 0.0f) maxDistance = 0.1f;

            // One ArgbColor is reused for every pixel rather than allocated per pixel.
            ArgbColor argbColor3 = new ArgbColor();
            int[] argbArray = new int[width * height];
            int cur_opt;

            // Reads all pixels at once as packed ARGB ints in row-major order, so pixel (col, row)
            // is at row * width + col; in a 128-wide image, row 2 col 5 is index 261.
            src.getPixels(argbArray, 0, width, 0, 0, width, height);
            for (int row = 0; row < height; row++) {
                AsciiRow asciiRow = new AsciiRow();
                for (int col = 0; col < width; col++) {
                    int pixelColor = argbArray[row * width + col];

                    // 0 is fully transparent and -1 is opaque white (0xFFFFFFFF); both map
                    // straight to the first character, the full-width space.
                    if (pixelColor != 0 && pixelColor != -1) {
                        argbColor3.set(pixelColor);
                        // The index grows with distance from white: a pixel at distance D gets
                        // (int)(D / step), so near-white pixels pick the early, light characters
                        // and dark ones the later, solid shapes. Anything past the end is capped
                        // to 16, the last slot of the 17-character set.
                        cur_opt = (int) (weightedColorDistance(argbColor2, argbColor3, 0) / maxDistance);

                        if (cur_opt >= length) {
                            cur_opt = length - 1;
                        }
                    } else {
                        cur_opt = 0;
                    }

                    // Each cell keeps the original packed pixel color, which colored drawing reads
                    // later.
                    asciiRow.addCell(charset[cur_opt], pixelColor);
                }

                rows.add(asciiRow);
            }
        } catch (Exception e) {}

        return rows;
    }

    /**
     * Monochrome variant: every glyph is drawn in black.
     */
    public static Bitmap drawAsciiArt(Context context, Bitmap src, int reduction, AsciiBitmapSource asciiBitmapSource) {
        return drawAsciiArtText(context, src, reduction, asciiBitmapSource, false);
    }

    /**
     * Returns src unchanged when no rows could be built. Each cell is a square whose side is the
     * measured width of one Hangul glyph at 12 px text size, so the output is columns × side by
     * rows × side pixels; for example, a 128×64 grid with an 8 px side yields 1024×512.
     */
    public static Bitmap drawAsciiArtText(Context _context, Bitmap src, int reduction, AsciiBitmapSource _asciiBitmapSource, boolean drawColor) {
        // When no source is given, a default one takes bitmaps from Glide's pool, using the
        // context captured here.
        AsciiBitmapSource asciiBitmapSource = _asciiBitmapSource == null ? new AsciiBitmapSource() {
            @Override
            public Bitmap createCanvasBitmap(int param, int length) {
                return obtainBitmap(_context, param, length, BitmapConfigs.getDefaultConfig());
            }

            @Override
            public Bitmap scaleBitmap(Bitmap bitmap, int param, int length) {
                Bitmap obtainBitmap = obtainBitmap(_context, param, length, bitmap.getConfig());

                // Falls back to BitmapUtils.resizeTo when the pool hands back no bitmap.
                if (obtainBitmap == null) {
                    return BitmapUtils.resizeTo(_context, bitmap, param, length, false);
                }
                // Stretches the whole source rectangle onto the whole target with no paint, so the
                // result takes exactly the requested width and height.
                new Canvas(obtainBitmap).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, obtainBitmap.getWidth(), obtainBitmap.getHeight()), null);
                return obtainBitmap;
            }
        } : _asciiBitmapSource;

        List charRows = toCharRows(_context, src, reduction, asciiBitmapSource);
        if (charRows.isEmpty()) {
            return src;
        }

        Paint paint = new Paint();
        try {
            // A missing or unreadable font asset is ignored, and the default typeface stays in
            // use.
            Typeface typeface = Typeface.createFromAsset(_context.getAssets(), "font/roboto_regular.ttf");
            if (typeface != null) paint.setTypeface(typeface);
        } catch (Exception e) {
        }

        paint.setTextSize(12.0f);
        paint.setAntiAlias(true);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // One glyph width serves as both cell width and row height, giving a square grid whatever
        // each character's own width.
        float measureText = paint.measureText("강");

        // The width comes from the first row only; every row built by buildCharRows has the same
        // cell count, the scaled bitmap's width.
        Bitmap bitmap = asciiBitmapSource.createCanvasBitmap(
                (int) (((AsciiRow) charRows.get(0)).getWidth() * measureText),
                (int) (charRows.size() * measureText));

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        paint.setColor(Color.BLACK);
        // The ascent is negative (above the baseline), so its absolute value plus 1 px keeps the
        // tops of row 0's glyphs inside the canvas; row i is drawn at i × side + this offset.
        float abs = Math.abs(fontMetrics.ascent) + 1.0f;
        canvas.save();

        // Saves the paint color so it can be put back after per-cell colors in color mode.
        int color = paint.getColor();
        for (int i = 0; i < charRows.size(); i++) {
            float n = ((float) i * measureText) + abs;
            AsciiRow asciiRow = (AsciiRow) charRows.get(i);
            float n2 = 0.0f;

            for (int j = 0; j < asciiRow.getCellCount(); j++) {
                if (drawColor) {
                    // Color mode paints each glyph with its pixel's full ARGB value, alpha
                    // included.
                    paint.setColor(asciiRow.getCell(j).color);
                }
                // Draws only chars[0]; the cell array's second slot is never filled.
                canvas.drawText(asciiRow.getCell(j).chars, 0, 1, n2, n, paint);
                n2 += measureText;
            }
        }

        paint.setColor(color);
        canvas.restore();
        return bitmap;
    }

    /**
     * Fixed column counts of 64, 96, 128 or 384; the two-argument forms pass a null source, so the
     * Glide-backed default is used.
     */
    public static Bitmap asciiArt128(Context context, Bitmap input) {
        return asciiArt128(context, input, null);
    }

    public static Bitmap asciiArt128(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return drawAsciiArt(context, input, 128, asciiBitmapSource);
    }

    public static Bitmap asciiArt64(Context context, Bitmap input) {
        return asciiArt64(context, input, null);
    }

    public static Bitmap asciiArt64(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return drawAsciiArt(context, input, 64,asciiBitmapSource);
    }

    public static Bitmap asciiArt96(Context context, Bitmap input) {
        return asciiArt96(context, input, null);
    }

    public static Bitmap asciiArt96(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return drawAsciiArt(context, input, 96, asciiBitmapSource);
    }

    public static Bitmap asciiArt384(Context context, Bitmap input) {
        return asciiArt384(context, input, null);
    }

    public static Bitmap asciiArt384(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return drawAsciiArt(context, input, 384, asciiBitmapSource);
    }

    /**
     * Color variant: each glyph takes its source pixel's color.
     */
    public static Bitmap colorAsciiArt(Context context, Bitmap input, int reduction, AsciiBitmapSource fixedSizeBitmapSource2) {
        return drawAsciiArtText(context, input, reduction, fixedSizeBitmapSource2, true);
    }

    public static Bitmap colorAsciiArt128(Context context, Bitmap input) {
        return colorAsciiArt128(context, input, null);
    }

    public static Bitmap colorAsciiArt128(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return colorAsciiArt(context, input, 128, asciiBitmapSource);
    }

    public static Bitmap colorAsciiArt64(Context context, Bitmap input) {
        return colorAsciiArt64(context, input, null);
    }

    public static Bitmap colorAsciiArt64(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return colorAsciiArt(context, input, 64, asciiBitmapSource);
    }

    public static Bitmap colorAsciiArt96(Context context, Bitmap input) {
        return colorAsciiArt96(context, input, null);
    }

    public static Bitmap colorAsciiArt96(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return colorAsciiArt(context, input, 96, asciiBitmapSource);
    }

    public static Bitmap colorAsciiArt384(Context context, Bitmap input) {
        return colorAsciiArt384(context, input, null);
    }

    public static Bitmap colorAsciiArt384(Context context, Bitmap input, AsciiBitmapSource asciiBitmapSource) {
        return colorAsciiArt(context, input, 384, asciiBitmapSource);
    }

    // Takes a bitmap from Glide's bitmap pool
    private static Bitmap createBitmap(Context context, int width, int height, Bitmap.Config config) {
        // Asks Glide's shared bitmap pool for a bitmap of exactly this size and config.
        return Glide.get(context).getBitmapPool().get(width, height, config);
    }

    /**
     * Package-level entry point the default AsciiBitmapSource uses for every allocation.
     */
    static Bitmap obtainBitmap(Context context, int width, int height, Bitmap.Config config) {
        return createBitmap(context, width, height, config);
    }

    /**
     * Plain Euclidean RGB distance with alpha ignored; black to white is √(3 × 255²) ≈ 441.7.
     */
    public static double colorDistance(ArgbColor original, ArgbColor test) {
        return weightedColorDistance(original, test, 0);
    }

    /**
     * The offset is added to each channel difference before squaring, shifting all three equally;
     * with offset 0, a red difference of 255 − 100 contributes 155² = 24025.
     */
    public static double weightedColorDistance(ArgbColor original, ArgbColor test, int offset) {
        return Math.sqrt(
                Math.pow(original.red - test.red + offset, 2.D)
                        + Math.pow(original.green - test.green + offset, 2.D)
                        + Math.pow(original.blue - test.blue + offset, 2.D));
    }

    /**
     * Returns the size that makes the width equal the clamped reduction, with the height scaled by
     * the same factor. It returns null when that equals the current size or when reading src
     * fails. A 1000×500 image at 128 gives ratio 7.8125 and a size of 128×64; a 50×40 image is
     * enlarged, since ratio 0.390625 gives 128×102.
     */
    public static Point computeScaledSize(Bitmap src, int reduction) {
        try {
            int max = Math.max(8, reduction);
            if (max > 384) {
                max = 384;
            }
            int width = src.getWidth();
            int height = src.getHeight();

            // Scale factor so that the width becomes the clamped reduction
            float ratio = (float) width / (float) max;
            float maxDistance = ratio;
            // A zero width gives ratio 0; the 0.1 floor keeps the divisor positive.
            if (ratio <= 0.0f) maxDistance = 0.1f;

            int test = (int) (width / maxDistance);
            int test1 = (int) (height / maxDistance);
            if (test == width && test1 == height) {
                return null;
            }
            return new Point(test, test1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lets callers supply their own allocation and scaling; scaleBitmap may return null, in which
     * case the unscaled image is used.
     */
    public interface AsciiBitmapSource {
        /* For scaling the given image */
        Bitmap scaleBitmap(Bitmap inputBitmap, int toWidth, int toHeight);

        /* For creating empty canvas bitmap */
        Bitmap createCanvasBitmap(int width, int height);
    }

    /**
     * One grid position: the character sits in chars[0] so it can be passed straight to
     * Canvas.drawText, and color is the source pixel's packed ARGB value.
     */
    public static class AsciiCell {
        public char[] chars;
        public int color;

        public AsciiCell(char c, int color) {
            this.chars = new char[2];
            this.chars[0] = c;
            this.color = color;
        }
    }

    /**
     * One line of cells in column order; getWidth is simply the cell count.
     */
    public static class AsciiRow {
        public final List cells;

        public AsciiRow() {
            this.cells = new ArrayList();
        }

        public void addCell(char c, int color) {
            this.cells.add(new AsciiCell(c, color));
        }

        public int getWidth() {
            return getCellCount();
        }

        public AsciiCell getCell(int n) {
            return (AsciiCell) this.cells.get(n);
        }

        public int getCellCount() {
            return this.cells.size();
        }
    }
}
