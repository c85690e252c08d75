/*
 * Measures images, classifies their proportions, converts between drawables, views and bitmaps,
 * and samples a bitmap's edge colours to build page background colours. Image sizes go through
 * getOrProbeSize, which checks a shared path-keyed list first, then probes the file by format and
 * stores any valid result. Colour sampling goes from extractColors or getColorScheme into
 * extractColorsFromBitmap, which downsizes the bitmap and then uses either a luminance-bin method
 * or a segment-blending method, depending on the ColorOption. Proportion checks read thresholds
 * from MyApp.settings and keep built-in defaults when that read fails. Most methods catch
 * exceptions and return null, false, 0 or an empty string instead of throwing.
 */
package app.image;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvario.easyview.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.ArgbColor;
import app.config.ColorUtils;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileType;
import app.files.FileUtils;
import app.reader.settings.PriorityLevel;
import app.reader.settings.SpeedLevel;
import app.viewer.option.ColorOption;

/**
 * All members are static, so the class is used without an instance.
 */
public abstract class BitmapUtils {

    // Image sizes by path, oldest first, capped at 256 entries.
    public static final List cache = new ArrayList<>();

    /**
     * Prefers a GIF's first frame, then a BitmapDrawable's bitmap; any other drawable leaves
     * bitmap null, and both colour strategies return null for a null bitmap. A null colorOption
     * throws inside the last try and also ends in null.
     */
    public static ColorInfo extractColors(Context context, Drawable drawable, ColorOption colorOption, boolean isVertical) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof GifDrawable) {
                bitmap = ((GifDrawable) drawable).getFirstFrame();
            } else {
                bitmap = null;
            }
        } catch (Exception e2) {
            bitmap = null;
        }
        try {
            if (bitmap == null && (drawable instanceof BitmapDrawable)) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Exception e22) {
        }
        try {
            return extractColorsFromBitmap(context, bitmap, colorOption, isVertical);
        } catch (Exception e) {
            return null;
        }
    }

    public static ColorInfo extractColorsAuto(Context context, Drawable drawable, boolean z, boolean z2) {
        // With z false, ColorOption.AUTO is used; its name lacks the "AUTO_" prefix, so it takes
        // the segment-blending path. With z true, AUTO_2 takes the luminance-bin path without an
        // edge drawable, since only AUTO_3 and AUTO_4 build one.
        return extractColors(context, drawable, z ? ColorOption.AUTO_2 : ColorOption.AUTO, z2);
    }

    /**
     * Height over width, with each side raised to at least 1 so that zero or negative sizes never
     * divide by zero; e.g. 800 by 3000 gives 3.75.
     */
    public static float computeAspectRatio(int width, int height) {
        return (float) (height < 1 ? 1 : height) / (width < 1 ? 1 : width);
    }

    /**
     * A missing size counts as square (1.0).
     */
    public static float getAspectRatio(Point p) {
        if (p == null) {
            return 1.0f;
        }
        return computeAspectRatio(p.x, p.y);
    }

    public static Point getImageSize(Context context, String str) {
        return getImageSizeTimed(context, str, 2000L);
    }

    /**
     * Returns the cached or probed size, or null when neither gives one.
     */
    public static Point getImageSizeTimed(Context context, String str, long timeoutMs) {
        try {
            return getOrProbeSize(context, str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lock is needed because indexOfCached walks the list without locking and putCache may be
     * removing entries at the same time.
     */
    private static CacheEntry findCached(String str) {
        try {
            synchronized (cache) {
                int iIndexOfCached = indexOfCached(str);
                return iIndexOfCached >= 0 ? (CacheEntry) cache.get(iIndexOfCached) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Orientation getOrientation(Point p) {
        try {
            if (p == null) {
                return Orientation.NONE;
            }
            int i10 = p.x;
            int i11 = p.y;
            // One side at least twice the other decides: 2000x900 is HORZ, 900x1800 is VERT and
            // 1000x1500 is NONE. Width is tested first, so a 0x0 point (0 >= 0) counts as HORZ.
            return i10 >= i11 * 2 ? Orientation.HORZ : i11 >= i10 * 2 ? Orientation.VERT : Orientation.NONE;
        } catch (Exception e) {
            return Orientation.NONE;
        }
    }

    /**
     * Uses the view's current laid-out size; a width or height of 0 makes createBitmap throw,
     * which gives null.
     */
    public static Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        try {
            Bitmap bitmapCreateBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapConfigs.getDefaultConfig());
            Canvas canvas = new Canvas(bitmapCreateBitmap);
            // The background drawable paints with whatever bounds it already has; without one, the
            // bitmap is filled white before the view draws itself on top.
            Drawable background = view.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);
            return bitmapCreateBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Bitmaps narrower than 128 are stretched to a fixed 128x192 whatever their shape; wider ones
     * become 128 wide, keeping proportion, with the height clamped to 30..192.
     */
    public static Bitmap downscaleForColors(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width < 128) {
                return scaleBitmap(bitmap, 128, 192);
            }
            // E.g. 1000x3000 gives 3000*0.128 = 384, clamped to 192; 1000x200 gives 25.6,
            // truncated to 25 and raised to 30.
            int f11 = (int) (height * (128.0f / width));
            int i11 = 192;
            if (f11 < 30) {
                i11 = 30;
            } else if (f11 <= 192) {
                i11 = f11;
            }
            Bitmap bitmapScaleBitmap = scaleBitmap(bitmap, 128, i11);
            // A failed scale falls back to the original bitmap, so callers may get back a
            // full-size bitmap.
            if (bitmapScaleBitmap == null) {
                return bitmap;
            }
            return bitmapScaleBitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Tries three sources in turn: the background rendered over defaultColor at its intrinsic
     * size, then a BitmapDrawable's own bitmap, then a plain defaultColor fill. Each result is
     * stretched to the view's size unless it already matches.
     */
    public static Bitmap getBackgroundBitmap(View view, int defaultColor) {
        if (view == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            Drawable background = view.getBackground();
            bitmap = drawDrawableToBitmap(view.getContext(), background, defaultColor);
            if (bitmap != null) {
                if (bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight()) {
                    return bitmap;
                }
                Bitmap bitmapResizeBitmap = resizeBitmap(bitmap, view.getWidth(), view.getHeight(), false);
                // recycleBitmap has an empty body, so the intermediate rendered bitmap is simply
                // left to the garbage collector.
                recycleBitmap(bitmap);
                return bitmapResizeBitmap;
            }
            bitmap = getBitmapFromDrawable(view.getContext(), background);
            if (bitmap != null) {
                return (bitmap.getWidth() == view.getWidth() && bitmap.getHeight() == view.getHeight()) ? bitmap : resizeBitmap(bitmap, view.getWidth(), view.getHeight(), false);
            }
        } catch (Exception e) {
        }
        // The plain fill runs only when no bitmap was obtained, either because there is no
        // background or because both attempts failed.
        if (bitmap == null) {
            try {
                Bitmap bitmapCreateBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapConfigs.getDefaultConfig());
                Canvas canvas = new Canvas(bitmapCreateBitmap);
                canvas.drawColor(defaultColor);
                return bitmapCreateBitmap;
            } catch (Exception e2) {
                return null;
            }
        }
        return null;
    }

    // Height of one slice when a tall image should be split, or 0 if it needs no splitting.
    public static int getSliceHeight(Point p) {
        int i10;
        if (p == null) {
            return 0;
        }
        try {
            if (isVeryTall(p)) {
                int i11 = p.x;
                // Only images with a ratio above 3.7 that are at least 2048 wide or 8192 tall are
                // sliced. A slice starts at 20 widths, then is capped at the full height, then at
                // 12,582,912 pixels, then at 4096 rows when the image is over 16384 rows tall.
                if (i11 >= 2048 || p.y >= 8192) {
                    int i12 = i11 * 20;
                    int i13 = p.y;
                    if (i12 > i13) {
                        i12 = i13;
                    }
                    int i14 = i11 * i12;
                    if (i14 > 12582912) {
                        i12 = 12582912 / i11;
                    }
                    if (i13 > 16384 && i12 > 4096) {
                        i12 = 4096;
                    }
                    if (i12 < 0) {
                        i12 = 1;
                    }
                    i10 = i13 / i12;
                    // A single slice covering the whole height means there is nothing to split.
                    if (i10 <= 1) {
                        return 0;
                    }
                    // E.g. 2048x20000: 40960 is capped to 20000, the pixel cap lowers it to 6144,
                    // the row cap to 4096, and 20000/4096 = 4 slices, so 4096 is returned. For
                    // 2048x40000 the count is 9, so the height becomes 40000/5 = 8000.
                    if (i10 > 5) {
                        i12 = i13 / 5;
                    }
                    return i12;
                }
                return 0;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Linear scan comparing paths ignoring case; both callers hold the cache lock. A null path
     * matches nothing, because equalsIgnoreCase(null) is false.
     */
    private static int indexOfCached(String str) {
        try {
            for (int i10 = 0; i10 < cache.size(); i10++) {
                if (((CacheEntry) cache.get(i10)).path.equalsIgnoreCase(str)) {
                    return i10;
                }
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Divides luminance by 32 and clamps to 0..7, so a luminance of 100 gives bin 3 and anything
     * from 224 up gives bin 7.
     */
    public static int getColorBin(int color) {
        int i10 = ((int) (ColorUtils.getLuminance(color) / 32.0f));
        if (i10 >= 8) {
            i10 = 7;
        }
        if (i10 < 0) {
            return 0;
        }
        return i10;
    }

    public static boolean isSmallRatio(float ratio) {
        return ratio < 0.6f;
    }

    /**
     * Passing -1 makes isSuitableRatio take its threshold from the image-rotate setting.
     */
    public static boolean isLargeEnough(float aspectRatio, float maxDimension) {
        return isSuitableRatio(aspectRatio, maxDimension, -1.0f);
    }

    /**
     * Treats f10 as width and f11 as height, each raised to at least 1. Shapes within 5 percent of
     * square are always false.
     */
    public static boolean isSuitableRatio(float f10, float f11, float f12) {
        if (f10 < 1.0f) {
            f10 = 1.0f;
        }
        if (f11 < 1.0f) {
            f11 = 1.0f;
        }
        if (Math.abs(((f11 * 100.0f) / f10) - 100.0f) <= 5.0f) {
            return false;
        }
        // A threshold below 0.1 means the setting decides: 0.85 by default, 0.65 for LOW and 1.05
        // for HIGH. A failed settings read keeps 0.85.
        if (f12 < 0.1f) {
            f12 = 0.85f;
            try {
                PriorityLevel priorityLevel = MyApp.settings.getImageRotate();
                if (priorityLevel == PriorityLevel.LOW) {
                    f12 = 0.65000004f;
                }
                if (priorityLevel == PriorityLevel.HIGH) {
                    f12 += 0.2f;
                }
            } catch (Exception e) {
            }
        }
        if (f12 < 0.1f) {
            f12 = 0.1f;
        }
        // E.g. 1000 wide by 700 high gives 0.7, which is below 0.85, so the result is true; 1000
        // by 900 gives 0.9, which is false.
        return f11 / f10 < f12;
    }

    /**
     * Uses size.x as width and size.y as height.
     */
    public static boolean isSuitableSize(Point size, float maxDimension) {
        if (size == null) {
            return false;
        }
        return isSuitableRatio(size.x, size.y, maxDimension);
    }

    public static boolean isWide(float aspectRatio) {
        return aspectRatio > 1.1f;
    }

    /**
     * The sides are swapped, so the result is true when width/height falls below the setting's
     * threshold, i.e. the image is clearly taller than it is wide.
     */
    public static boolean isVerticalRatio(float width, float height) {
        return isSuitableRatioSwapped(width, height, -1.0f);
    }

    public static boolean isSuitableRatioSwapped(float f10, float f11, float f12) {
        return isSuitableRatio(f11, f10, f12);
    }

    /**
     * True when either side reaches minDimension; a null size is false.
     */
    public static boolean isAtLeast(Point size, int minDimension) {
        if (size == null) {
            return false;
        }
        try {
            if (size.x >= minDimension || size.y >= minDimension) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The factor comes from the split setting: 0.75 by default, 0.55 for LOW and 0.95 for HIGH.
     * E.g. 800 by 1000 at the default gives 800 > 750, so true.
     */
    public static boolean isWidthDominant(float width, float height) {
        float f10 = 0.75f;
        try {
            SpeedLevel speedLevel = MyApp.settings.getSplitLevel();
            if (speedLevel == SpeedLevel.LOW) {
                f10 = 0.55f;
            }
            if (speedLevel == SpeedLevel.HIGH) {
                f10 += 0.2f;
            }
        } catch (Exception e) {
        }
        return exceeds(width, height, f10);
    }

    /**
     * Strictly greater, so exactly f11*f12 returns false.
     */
    public static boolean exceeds(float f10, float f11, float f12) {
        return f10 > f11 * f12;
    }

    public static boolean isHeightDominant(float width, float height) {
        return isWidthDominant(height, width);
    }

    /**
     * True only when the size can be read and the image counts as tall under isVeryTall.
     */
    public static boolean isVeryTallImage(Context context, String str) {
        try {
            return isVeryTall(getImageSize(context, str));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A non-empty resolved path replaces the input. TIFF, JP2, SVG and PSD go to their own
     * readers; everything else is decoded with inJustDecodeBounds, which reads only the header and
     * allocates no pixels.
     */
    public static Point probeImageSize(Context context, String str) {
        try {
            // A null from resolvePath throws at isEmpty, and the catch turns that into null.
            String strResolvePath = StorageHelper.resolvePath(context, str);
            if (!strResolvePath.isEmpty()) {
                str = strResolvePath;
            }
            FileType fileType = FileType.fromPath(str);
            if (fileType == FileType.TIFF) {
                return Picker.getImageSize(context, str);
            }
            if (fileType == FileType.JP2) {
                return Jp2Support.getImageSize(context, str);
            }
            if (fileType == FileType.SVG) {
                return SvgThumbnailProvider.getImageSize(context, str);
            }
            if (fileType == FileType.PSD) {
                return PsdThumbnailProvider.getImageSize(context, str);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(str, options);
            int i10 = options.outWidth;
            // BitmapFactory leaves outWidth and outHeight at -1 when it cannot decode the file, so
            // unreadable files give null.
            if (i10 >= 1 && options.outHeight >= 1) {
                return new Point(i10, options.outHeight);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when height/width is above 3.7; e.g. 1000x4000 gives 4.0.
     */
    public static boolean isVeryTall(Point size) {
        if (size == null) {
            return false;
        }
        try {
            return getAspectRatio(size) > 3.7f;
        } catch (Exception e) {
            return false;
        }
    }

    private static Bitmap getBitmapFromDrawable(Context context, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        try {
            // The cast throws for anything that is not a BitmapDrawable, and that becomes null.
            return ((BitmapDrawable) drawable).getBitmap();
        } catch (Exception e) {
            return null;
        }
    }

    // Intentionally does nothing.
    public static void recycleBitmap(Bitmap bitmap) {
    }

    /**
     * Null when the drawable cannot be rendered, e.g. when it reports no intrinsic size.
     */
    private static Bitmap drawDrawableToBitmap(Context context, Drawable drawable, int defaultColor) {
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap bitmapRenderDrawable = renderDrawable(context, drawable, defaultColor);
            if (bitmapRenderDrawable != null) {
                return bitmapRenderDrawable;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With z false, an existing file is only passed to FileUtils.touchFile and false is returned.
     * Otherwise the bitmap is written as PNG when the path matches ".png" and as JPEG otherwise,
     * both at quality 100.
     */
    public static boolean saveBitmap(Context context, String str, Bitmap bitmap, boolean z) {
        if (bitmap == null) {
            return false;
        }
        try {
            if (!z && new File(str).exists()) {
                FileUtils.touchFile(context, str);
                if (!z) {
                    return false;
                }
            }
            FileUtils.hasPathAccess(context, str);
            try {
                // try-with-resources closes the stream even when compress fails.
                try (OutputStream outputStream = FileUtils.openOutputStream(context, str)) {
                    if (AppUtils.matchesExtension(str, ".png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                }
                return true;
            } catch (OutOfMemoryError | FileNotFoundException e) {
                return false;
            }
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Scales the bitmap to 200x200 and blurs it, cuts its top two rows and bottom two rows, blurs
     * each strip again, and stacks the strips into a bitmap twice a strip's height. The first and
     * last rows of that bitmap then give the top and bottom colours.
     */
    private static Drawable buildEdgeBlurDrawable(Context context, ColorInfo colorInfo, Bitmap bitmap) {
        if (context == null) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        try {
            Bitmap bitmapScaleBitmap = scaleBitmap(bitmap, 200, 200);
            if (bitmapScaleBitmap == null) {
                return null;
            }
            Bitmap bitmapA = BlurUtils.blur(bitmapScaleBitmap, 20);
            Bitmap bitmapCreateBitmap = Bitmap.createBitmap(bitmapA, 0, 0, 200, 2);
            Bitmap bitmapCreateBitmap2 = Bitmap.createBitmap(bitmapA, 0, 198, 200, 2);
            Bitmap bitmapA2 = BlurUtils.blur(bitmapCreateBitmap, 20);
            Bitmap bitmapA3 = BlurUtils.blur(bitmapCreateBitmap2, 20);
            Bitmap bitmapCreateBitmap3 = Bitmap.createBitmap(bitmapA2.getWidth(), bitmapA2.getHeight() * 2, bitmapA.getConfig());
            if (bitmapCreateBitmap3 == null) {
                return null;
            }
            Canvas canvas = new Canvas(bitmapCreateBitmap3);
            Rect rect = new Rect(0, 0, bitmapA2.getWidth() - 1, bitmapA2.getHeight() - 1);
            int width = bitmapCreateBitmap3.getWidth();
            int height = bitmapCreateBitmap3.getHeight();
            canvas.drawBitmap(bitmapA2, rect, new Rect(0, 0, width, height / 2), (Paint) null);
            canvas.drawBitmap(bitmapA3, rect, new Rect(0, height / 2, width, height), (Paint) null);
            int iAverageRowColor = averageRowColor(bitmapCreateBitmap3, 0);
            // averageRowColor returns 0 on failure, and in that case the colour already picked by
            // extractAutoColors is kept.
            if (iAverageRowColor != 0) {
                colorInfo.topColor = iAverageRowColor;
            }
            int iAverageRowColor2 = averageRowColor(bitmapCreateBitmap3, bitmapCreateBitmap3.getHeight() - 1);
            if (iAverageRowColor2 != 0) {
                colorInfo.bottomColor = iAverageRowColor2;
                return new BitmapDrawable(context.getResources(), bitmapCreateBitmap3);
            }
            return new BitmapDrawable(context.getResources(), bitmapCreateBitmap3);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty list gives right = -1, which quickSort returns from at once.
     */
    private static void sortEdgeColors(List colors) {
        quickSort(colors, 0, colors.size() - 1);
    }

    /**
     * Like buildEdgeBlurDrawable, but keeps the whole 200x200 image blurred at radius 40 and
     * samples its first and last rows.
     */
    private static Drawable buildSmallEdgeDrawable(Context context, ColorInfo colorInfo, Bitmap bitmap) {
        if (context == null) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        try {
            Bitmap bitmapScaleBitmap = scaleBitmap(bitmap, 200, 200);
            if (bitmapScaleBitmap == null) {
                return null;
            }
            Bitmap bitmapA = BlurUtils.blur(bitmapScaleBitmap, 40);
            if (bitmapA == null) {
                return null;
            }
            int iAverageRowColor = averageRowColor(bitmapA, 0);
            if (iAverageRowColor != 0) {
                colorInfo.topColor = iAverageRowColor;
            }
            int iAverageRowColor2 = averageRowColor(bitmapA, bitmapA.getHeight() - 1);
            if (iAverageRowColor2 != 0) {
                colorInfo.bottomColor = iAverageRowColor2;
                return new BitmapDrawable(context.getResources(), bitmapA);
            }
            return new BitmapDrawable(context.getResources(), bitmapA);
        } catch (Exception e) {
            return null;
        }
    }

    // Sorts by brightness, brightest first.
    private static void quickSort(List colors, int left, int right) {
        if (colors == null) {
            return;
        }
        if (left >= right) {
            return;
        }
        // Uses the middle element as pivot with two converging indexes. E.g. brightnesses [0.2,
        // 0.9, 0.5]: pivot 0.9 swaps the first two, giving [0.9, 0.2, 0.5]; then sorting the last
        // two swaps them, giving [0.9, 0.5, 0.2].
        float pivot = ((ColorInfo) colors.get(((right - left) / 2) + left)).brightness;
        int low = left;
        int high = right;
        while (low <= high) {
            while (((ColorInfo) colors.get(low)).brightness > pivot) {
                low++;
            }
            while (((ColorInfo) colors.get(high)).brightness < pivot) {
                high--;
            }
            if (low <= high) {
                ColorInfo colorInfo = (ColorInfo) colors.get(low);
                colors.set(low, (ColorInfo) colors.get(high));
                colors.set(high, colorInfo);
                low++;
                high--;
            }
        }
        if (left < high) {
            quickSort(colors, left, high);
        }
        if (right > low) {
            quickSort(colors, low, right);
        }
    }

    /**
     * Averages every second pixel of row y with alpha forced to 255; e.g. a width of 200 samples
     * 100 pixels. Returns 0 for a null bitmap or on any failure, such as y lying outside the
     * bitmap.
     */
    private static int averageRowColor(Bitmap bitmap, int y) {
        if (bitmap == null) {
            return 0;
        }
        try {
            ColorSums colorSums = new ColorSums();
            int width = bitmap.getWidth();
            ArgbColor argbColor = new ArgbColor();
            int i10 = 0;
            for (int i11 = 0; i11 < width; i11 += 2) {
                argbColor.setColor(bitmap.getPixel(i11, y));
                colorSums.sumRed += argbColor.red;
                colorSums.sumGreen += argbColor.green;
                colorSums.sumBlue += argbColor.blue;
                i10++;
            }
            if (i10 > 0) {
                argbColor.set((int) colorSums.sumRed / i10, (int) colorSums.sumGreen / i10, (int) colorSums.sumBlue / i10, 255);
                return argbColor.toColor();
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * In segment lists only topColor carries a colour, so brightness is taken from it before
     * sorting brightest first.
     */
    private static void prepareColorList(List colors) {
        for (ColorInfo colorInfo : (List<ColorInfo>) colors) {
            colorInfo.brightness = ColorUtils.getBrightness(colorInfo.topColor);
        }
        sortEdgeColors(colors);
    }

    /**
     * Samples every second pixel from index 1 along two opposite edges: the top and bottom rows,
     * or the left and right columns when z is true. Each edge takes at most 301 samples, sorted
     * into eight luminance bins, and each edge's colour becomes the mean of its fullest bin.
     */
    private static ColorInfo extractAutoColors(Context context, Bitmap bitmap, ColorOption colorOption, boolean z) {
        if (bitmap == null) {
            return null;
        }
        try {
            Bitmap bitmapDownscaleForColors = downscaleForColors(bitmap);
            if (bitmapDownscaleForColors == null) {
                return null;
            }
            ColorInfo colorInfo = new ColorInfo();
            colorInfo.fromAuto = true;
            colorInfo.isVertical = z;
            int width = bitmapDownscaleForColors.getWidth();
            int height = bitmapDownscaleForColors.getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            if (width <= 1 || height <= 1) {
                return null;
            }
            ColorInfo colorInfo2 = new ColorInfo();
            ColorInfo colorInfo3 = new ColorInfo();
            ArgbColor argbColor = new ArgbColor();
            int i10 = 1;
            int i11 = 0;
            if (!z) {
                int i12 = 0;
                while (i10 < width) {
                    int pixel = bitmapDownscaleForColors.getPixel(i10, 0);
                    argbColor.setColor(pixel);
                    accumulateColor(colorInfo2, pixel, argbColor, i10 == 1);
                    int pixel2 = bitmapDownscaleForColors.getPixel(i10, height - 1);
                    argbColor.setColor(pixel2);
                    accumulateColor(colorInfo3, pixel2, argbColor, i10 == 1);
                    i12++;
                    if (i12 > 300) {
                        break;
                    }
                    i10 += 2;
                }
                i11 = i12;
            } else {
                while (i10 < height) {
                    int pixel3 = bitmapDownscaleForColors.getPixel(0, i10);
                    argbColor.setColor(pixel3);
                    accumulateColor(colorInfo2, pixel3, argbColor, i10 == 1);
                    int pixel4 = bitmapDownscaleForColors.getPixel(width - 1, i10);
                    argbColor.setColor(pixel4);
                    accumulateColor(colorInfo3, pixel4, argbColor, i10 == 1);
                    i11++;
                    if (i11 > 300) {
                        break;
                    }
                    i10 += 2;
                }
            }
            if (i11 <= 0) {
                return null;
            }
            // Use the average of the most populated brightness bin on each edge.
            int i13 = -1;
            int i14 = -1;
            int i15 = 0;
            for (int i16 = 0; i16 < 8; i16++) {
                int i17 = colorInfo2.binCounts[i16];
                // The test uses >=, so on a tie the later, brighter bin wins; e.g. 10 samples in
                // bin 2 and 10 in bin 6 pick bin 6.
                if (i17 >= i15 && i17 > 0) {
                    i14 = i16;
                    i15 = i17;
                }
            }
            // If no bin received a sample, topColor keeps the running blend from accumulateColor.
            if (i14 >= 0 && i15 > 0) {
                ColorSums colorSums = colorInfo2.binSums[i14];
                argbColor.set((int) colorSums.sumRed / i15, (int) colorSums.sumGreen / i15, (int) colorSums.sumBlue / i15, 255);
                colorInfo2.topColor = argbColor.toColor();
            }
            int i18 = 0;
            for (int i19 = 0; i19 < 8; i19++) {
                int i20 = colorInfo3.binCounts[i19];
                if (i20 >= i18 && i20 > 0) {
                    i13 = i19;
                    i18 = i20;
                }
            }
            if (i13 >= 0 && i18 > 0) {
                ColorSums colorSums2 = colorInfo3.binSums[i13];
                argbColor.set((int) colorSums2.sumRed / i18, (int) colorSums2.sumGreen / i18, (int) colorSums2.sumBlue / i18, 255);
                colorInfo3.topColor = argbColor.toColor();
            }
            // The bottom edge's accumulator also stores its result in topColor, hence the
            // cross-assignment.
            colorInfo.topColor = colorInfo2.topColor;
            colorInfo.bottomColor = colorInfo3.topColor;
            if (colorOption == ColorOption.AUTO_3) {
                colorInfo.edgeDrawable = buildEdgeBlurDrawable(context, colorInfo, bitmapDownscaleForColors);
            } else if (colorOption == ColorOption.AUTO_4) {
                colorInfo.edgeDrawable = buildSmallEdgeDrawable(context, colorInfo, bitmapDownscaleForColors);
            }
            return colorInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the bitmap onto itself with zero saturation, changing it in place. If the bitmap is
     * immutable, the Canvas constructor throws and the input comes back unchanged.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            Canvas canvas = new Canvas(bitmap);
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }
    }

    // Blends the edge pixels in segments, drops the brightest and darkest segment, then blends the rest.
    private static ColorInfo extractEdgeColors(Context context, Bitmap bitmap, boolean isVertical) {
        if (bitmap == null) {
            return null;
        }
        ColorInfo colorInfo;
        List topColors;
        List bottomColors;
        int segmentSize;
        try {
            Bitmap bitmap2 = downscaleForColors(bitmap);
            if (bitmap2 == null) {
                return null;
            }
            colorInfo = new ColorInfo();
            colorInfo.fromAuto = false;
            colorInfo.isVertical = isVertical;
            int width = bitmap2.getWidth();
            int height = bitmap2.getHeight();
            if (width <= 0 || height <= 0 || width <= 1 || height <= 1) {
                return null;
            }
            topColors = new ArrayList<>();
            bottomColors = new ArrayList<>();
            ColorInfo currentTop = new ColorInfo();
            ColorInfo currentBottom = new ColorInfo();
            if (!isVertical) {
                // Segments take roughly a fifth of the samples each. E.g. a downscaled width of
                // 128 gives a segment size of 12, so the 64 samples form five segments: 12
                // samples, then four of 13.
                segmentSize = width / 2 / 5;
                if (segmentSize < 1) {
                    segmentSize = 1;
                }
                currentTop.topColor = bitmap2.getPixel(1, 0);
                topColors.add(currentTop);
                int bottomRow = height - 1;
                currentBottom.topColor = bitmap2.getPixel(1, bottomRow);
                bottomColors.add(currentBottom);
                int inSegment = 1;
                int samples = 0;
                for (int column = 3; column < width; column += 2) {
                    inSegment++;
                    if (inSegment > segmentSize) {
                        currentTop = new ColorInfo();
                        currentBottom = new ColorInfo();
                        topColors.add(currentTop);
                        bottomColors.add(currentBottom);
                        inSegment = 0;
                    }
                    currentTop.topColor = ColorUtils.blend(currentTop.topColor, bitmap2.getPixel(column, 0), 0.5f);
                    currentBottom.topColor = ColorUtils.blend(currentBottom.topColor, bitmap2.getPixel(column, bottomRow), 0.5f);
                    samples++;
                    if (samples > 300) {
                        break;
                    }
                }
            } else {
                // Same segmenting down the left and right columns, sized from the height.
                segmentSize = height / 2 / 5;
                currentTop.topColor = bitmap2.getPixel(0, 1);
                topColors.add(currentTop);
                int right = width - 1;
                currentBottom.topColor = bitmap2.getPixel(right, 1);
                bottomColors.add(currentBottom);
                int inSegment = 1;
                int samples = 0;
                for (int row = 3; row < height; row += 2) {
                    if (++inSegment > segmentSize) {
                        currentTop = new ColorInfo();
                        currentBottom = new ColorInfo();
                        topColors.add(currentTop);
                        bottomColors.add(currentBottom);
                        inSegment = 0;
                    }
                    currentTop.topColor = ColorUtils.blend(currentTop.topColor, bitmap2.getPixel(0, row), 0.5f);
                    currentBottom.topColor = ColorUtils.blend(currentBottom.topColor, bitmap2.getPixel(right, row), 0.5f);
                    if (++samples > 300) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        try {
            prepareColorList(topColors);
            prepareColorList(bottomColors);
            // Trimming needs at least 3 segments. The list is
            // sorted brightest first, so index 0 is the brightest and the last is the darkest.
            if (topColors.size() >= 3) {
                topColors.remove(topColors.size() - 1);
                topColors.remove(0);
            }
            if (bottomColors.size() >= 3) {
                bottomColors.remove(bottomColors.size() - 1);
                bottomColors.remove(0);
            }
            // Segments are added to both lists in pairs, so the lists have equal sizes and the
            // bottom list can be read at the same indexes. The kept segments are folded in sorted
            // order with pairwise blends at 0.5.
            if (!topColors.isEmpty()) {
                ColorInfo colorInfo4 = new ColorInfo();
                colorInfo4.topColor = ((ColorInfo) topColors.get(0)).topColor;
                ColorInfo colorInfo5 = new ColorInfo();
                colorInfo5.topColor = ((ColorInfo) bottomColors.get(0)).topColor;
                for (int i26 = 1; i26 < topColors.size(); i26++) {
                    colorInfo4.topColor = ColorUtils.blend(colorInfo4.topColor, ((ColorInfo) topColors.get(i26)).topColor, 0.5f);
                    colorInfo5.topColor = ColorUtils.blend(colorInfo5.topColor, ((ColorInfo) bottomColors.get(i26)).topColor, 0.5f);
                }
                colorInfo.topColor = colorInfo4.topColor;
                colorInfo.bottomColor = colorInfo5.topColor;
                ArgbColor argbColor = new ArgbColor();
                long j10 = 0;
                long j11 = 0;
                long j12 = 0;
                long j13 = 0;
                long j14 = 0;
                long j15 = 0;
                for (int i27 = 1; i27 < topColors.size(); i27++) {
                    argbColor.setColor(((ColorInfo) topColors.get(i27)).topColor);
                    j10 += argbColor.red;
                    j11 += argbColor.green;
                    j12 += argbColor.blue;
                    argbColor.setColor(((ColorInfo) bottomColors.get(i27)).topColor);
                    j13 += argbColor.red;
                    j14 += argbColor.green;
                    j15 += argbColor.blue;
                }
                int size = topColors.size();
                argbColor.set((int) j10 / size, (int) j11 / size, (int) j12 / size, 255);
                argbColor.set((int) j13 / size, (int) j14 / size, (int) j15 / size, 255);
                return colorInfo;
            }
        } catch (Exception e5) {
        }
        return null;
    }

    /**
     * A cache hit returns the stored Point itself, shared with the cache, so callers must not
     * modify it. Only sizes with both sides at least 1 are cached, so failed probes are retried on
     * each call.
     */
    public static Point getOrProbeSize(Context context, String str) {
        try {
            CacheEntry cachedEntry = findCached(str);
            if (cachedEntry != null) {
                return cachedEntry.size;
            }
            Point imageSize = probeImageSize(context, str);
            if (imageSize != null && imageSize.x >= 1 && imageSize.y >= 1) {
                addToCache(str, imageSize);
                return imageSize;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the pixel's channels to the bin chosen by its luminance and counts it there. binColors
     * and topColor keep a running blend, which the first sample (isFirst) resets to that pixel.
     */
    private static void accumulateColor(ColorInfo colorInfo, int pixel, ArgbColor decoded, boolean isFirst) {
        try {
            int colorBin = getColorBin(pixel);
            ColorSums colorSums = colorInfo.binSums[colorBin];
            colorSums.sumRed += decoded.red;
            colorSums.sumGreen += decoded.green;
            colorSums.sumBlue += decoded.blue;
            int[] iArr = colorInfo.binCounts;
            iArr[colorBin] = iArr[colorBin] + 1;
            if (isFirst) {
                colorInfo.binColors[colorBin] = pixel;
                colorInfo.topColor = pixel;
            } else {
                int[] iArr2 = colorInfo.binColors;
                iArr2[colorBin] = ColorUtils.blend(iArr2[colorBin], pixel, 0.5f);
                colorInfo.topColor = ColorUtils.blend(colorInfo.topColor, pixel, 0.5f);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-adding a path moves it to the end; beyond 256 entries the oldest, at index 0, are
     * dropped. Lookups do not reorder the list, so eviction follows insertion order.
     */
    private static void putCache(CacheEntry cacheEntry) {
        try {
            synchronized (cache) {
                int iIndexOfCached = indexOfCached(cacheEntry.path);
                if (iIndexOfCached >= 0) {
                    cache.remove(iIndexOfCached);
                }
                cache.add(cacheEntry);
                if (cache.size() > 256) {
                    while (cache.size() > 256) {
                        cache.remove(0);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static void addToCache(String str, Point point) {
        try {
            putCache(new CacheEntry(str, point));
        } catch (Exception e) {
        }
    }

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * A null context throws at getResources and gives null.
     */
    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /** The drawable's own bitmap, or null when it holds none. */
    public static Bitmap toBitmap(Drawable drawable) {
        return getBitmapFromDrawable(null, drawable);
    }

    /** The drawable drawn over color (transparent areas show it). */
    public static Bitmap toBitmapOnColor(Context context, Drawable drawable, int color) {
        return toBitmap(context, drawable, color);
    }

    /**
     * Rendering is tried first, so even a BitmapDrawable is redrawn at its intrinsic size over
     * defaultColor; its own bitmap is returned only when rendering fails.
     */
    public static Bitmap toBitmap(Context context, Drawable drawable, int defaultColor) {
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap bitmapDrawDrawableToBitmap = drawDrawableToBitmap(context, drawable, defaultColor);
            if (bitmapDrawDrawableToBitmap != null) {
                return bitmapDrawDrawableToBitmap;
            }
            Bitmap bitmapBitmapFromDrawable = getBitmapFromDrawable(context, drawable);
            return bitmapBitmapFromDrawable != null ? bitmapBitmapFromDrawable : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap resize(Context context, Bitmap bitmap, int i10, int i11) {
        return resizeInto(context, null, bitmap, i10, i11, false);
    }

    public static Bitmap resizeTo(Context context, Bitmap bitmap, int i10, int i11, boolean z) {
        return resizeInto(context, null, bitmap, i10, i11, z);
    }

    /**
     * Stretches the whole source into an i10 x i11 bitmap of the same config, reusing one from
     * bitmapPool when a pool is given. When the sizes already match, the source itself is
     * returned, so callers must not assume a new bitmap. Non-positive targets or a null source end
     * in null.
     */
    public static Bitmap resizeInto(Context context, BitmapPool bitmapPool, Bitmap bitmap, int i10, int i11, boolean z) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == i10 && height == i11) {
                return bitmap;
            }
            if (width < 1) {
                width = 1;
            }
            if (height < 1) {
                height = 1;
            }
            Bitmap bitmapD = bitmapPool != null ? bitmapPool.get(i10, i11, bitmap.getConfig()) : null;
            if (bitmapD == null) {
                bitmapD = Bitmap.createBitmap(i10, i11, bitmap.getConfig());
            }
            if (bitmapD == null) {
                return null;
            }
            new Canvas(bitmapD).drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, i10, i11), (Paint) null);
            return bitmapD;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scales with a Matrix and filtering off (last argument false); e.g. 64x64 to 128x192 uses
     * factors 2 and 3. Matching sizes return the source itself.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int i10, int i11) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width == i10 && height == i11) {
                return bitmap;
            }
            float f10 = (float) i10 / width;
            float f11 = (float) i11 / height;
            Matrix matrix = new Matrix();
            matrix.postScale(f10, f11);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean recycleSource) {
        return resizeInto(null, null, bitmap, width, height, recycleSource);
    }

    /**
     * Unlike toBitmap, this returns a BitmapDrawable's own bitmap first; otherwise it draws the
     * drawable at its intrinsic size over transparency, or into 1x1 when it has no intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmapCreateBitmap;
        if (drawable == null) {
            return null;
        }
        try {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }
        } catch (Exception e) {
        }
        try {
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmapCreateBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BitmapConfigs.getDefaultConfig());
            } else {
                bitmapCreateBitmap = Bitmap.createBitmap(1, 1, BitmapConfigs.getDefaultConfig());
            }
            Canvas canvas = new Canvas(bitmapCreateBitmap);
            // The drawable keeps these new bounds after the call.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawColor(Color.TRANSPARENT);
            drawable.draw(canvas);
            return bitmapCreateBitmap;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Reads only row 5. It starts from the pixels 10 in from each side, then either blends pairs
     * stepping 10 columns inward toward the middle (isDeep) or blends the pixels at one third and
     * two thirds of the width.
     */
    public static String getDominantColorHex(Bitmap bitmap, boolean isDeep) {
        if (bitmap == null) {
            return "";
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // E.g. a width of 100 with isDeep blends columns 10 and 90, then the pairs (20, 80),
            // (30, 70) and (40, 60).
            if (width < 20 && height < 20) {
                return "";
            }
            int pixel = ColorUtils.blend(bitmap.getPixel(10, 5), bitmap.getPixel(width - 10, 5), 0.5f);
            if (isDeep) {
                int i10 = 20;
                while (i10 < width / 2) {
                    pixel = ColorUtils.blend(ColorUtils.blend(pixel, bitmap.getPixel(i10, 5), 0.5f), bitmap.getPixel(width - i10, 5), 0.5f);
                    i10 += 10;
                }
            } else {
                pixel = ColorUtils.blend(ColorUtils.blend(pixel, bitmap.getPixel(width / 3, 5), 0.5f), bitmap.getPixel((width * 2) / 3, 5), 0.5f);
            }
            return new ArgbColor().toHex(pixel);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Picks the bitmap the same way extractColors does; for other drawables getDominantColorHex
     * receives null and returns an empty string.
     */
    public static String getDrawableColorHex(Drawable drawable, boolean isDeep) {
        if (drawable == null) {
            return "";
        }
        Bitmap bitmap = null;
        try {
            if (drawable instanceof GifDrawable) {
                bitmap = ((GifDrawable) drawable).getFirstFrame();
            }
        } catch (Exception e) {
        }
        try {
            if (bitmap == null && (drawable instanceof BitmapDrawable)) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Exception e2) {
        }
        try {
            return getDominantColorHex(bitmap, isDeep);
        } catch (Exception e3) {
            return "";
        }
    }

    /**
     * Saves the drawable's bounds and restores them after drawing, so its layout elsewhere is
     * kept. A size of -1 (no intrinsic size) makes createBitmap throw, which gives null.
     */
    private static Bitmap renderDrawable(Context context, Drawable drawable, int defaultColor) {
        if (drawable == null) {
            return null;
        }
        try {
            Bitmap bitmapCreateBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BitmapConfigs.getDefaultConfig());
            Canvas canvas = new Canvas(bitmapCreateBitmap);
            canvas.drawColor(defaultColor);
            Rect rectCopyBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            drawable.setBounds(rectCopyBounds);
            return bitmapCreateBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getResourceDrawable(Context context, int id2) {
        // Negative ids give null without a lookup; other invalid ids throw inside ContextCompat
        // and also give null.
        if (context != null && id2 >= 0) {
            try {
                return ContextCompat.getDrawable(context, id2);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    // Relies on the enum constant names of ColorOption.
    public static ColorInfo extractColorsFromBitmap(Context context, Bitmap bitmap, ColorOption colorOption, boolean isVertical) {
        // Options whose names start with the prefix (AUTO_2, AUTO_3 and AUTO_4 among those used
        // here) take the bin method; all others, including plain AUTO, take segment blending.
        if (colorOption.name().startsWith("AUTO_")) {
            return extractAutoColors(context, bitmap, colorOption, isVertical);
        }
        return extractEdgeColors(context, bitmap, isVertical);
    }

    /**
     * Copies the coordinates, so later changes to the caller's Point do not reach the cache.
     */
    public static class CacheEntry {
        public String path;
        public final Point size;

        public CacheEntry(String str, Point point) {
            this.size = new Point();
            this.path = str;
            this.size.x = point.x;
            this.size.y = point.y;
        }
    }

    public enum Orientation {
        NONE,
        VERT,
        HORZ
    }

    /**
     * Used both as a result (topColor, bottomColor, edgeDrawable and the flags) and as a per-edge
     * accumulator or segment, where topColor holds the running colour and brightness is the sort
     * key.
     */
    public static class ColorInfo {
        public float brightness;
        public final int[] binColors;
        public final int[] binCounts;
        public final ColorSums[] binSums;
        public Drawable edgeDrawable;
        public boolean fromAuto;
        public boolean isVertical;
        public int topColor = 0;
        public int bottomColor = 0;

        public ColorInfo() {
            this.isVertical = false;
            this.fromAuto = false;
            this.brightness = 0.0f;
            // Eight bins, matching the 0..7 range of getColorBin.
            this.binSums = new ColorSums[8];
            this.binColors = new int[8];
            this.binCounts = new int[8];
            this.edgeDrawable = null;
            Arrays.fill(this.binColors, 0);
            Arrays.fill(this.binCounts, 0);
            for (int i10 = 0; i10 < 8; i10++) {
                this.binSums[i10] = new ColorSums();
            }
        }
    }

    /**
     * long sums leave ample room for at most 301 channel values per edge.
     */
    private static class ColorSums {
        public long sumBlue = 0;
        public long sumGreen = 0;
        public long sumRed = 0;

        private ColorSums() {
        }
    }

    public static class TaggedText {
        public int code;
        public String extra;
        public String text;

        public TaggedText(String str, int i10, String str2) {
            this.text = str;
            this.code = i10;
            this.extra = str2;
        }

        @Override
        public String toString() {
            // Joins the three fields with newlines; e.g. ("a", 3, "b") gives "a\n3\nb", and a null
            // field prints as "null".
            return this.text + "\n" + this.code + "\n" + this.extra;
        }
    }

    /** The view drawn over a plain background colour (its own background ignored). */
    public static Bitmap captureView(View view, int backgroundColor) {
        if (view == null) {
            return null;
        }
        try {
            // A zero-sized view makes createBitmap throw, which gives null.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), BitmapConfigs.getDefaultConfig());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            view.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The colours a page's background takes: inside the page area, around it, and whether it reads as dark. */
    public static class ColorScheme {
        public int innerColor;
        public int outerColor;
        public boolean darkBackground;
        /** Whether the colours were sampled automatically (not a fixed edge colour). */
        public boolean contrast;
        /** Whether the colours come from the top and bottom edges (else left and right). */
        public boolean details;
    }

    /** The background colours sampled from the bitmap's edges by the colour mode; null when none could be taken. */
    public static ColorScheme getColorScheme(Context context, Bitmap bitmap, ColorOption option, boolean darkTheme) {
        if (bitmap == null || option == null) return null;
        // The fixed false means the top and bottom edges are always sampled, so details always
        // ends up false.
        ColorInfo info = extractColorsFromBitmap(context, bitmap, option, false);
        if (info == null) return null;
        ColorScheme scheme = new ColorScheme();
        // The inner colour is the bottom edge's colour and the outer colour is the top edge's.
        scheme.innerColor = info.bottomColor;
        scheme.outerColor = info.topColor;
        int c = info.bottomColor;
        // Rec. 601 weights over the RGB bytes, ignoring alpha; e.g. pure blue gives 0.114, so the
        // background counts as dark.
        double luminance = (0.299 * ((c >> 16) & 0xff) + 0.587 * ((c >> 8) & 0xff) + 0.114 * (c & 0xff)) / 255.0;
        scheme.darkBackground = luminance < 0.5;
        scheme.contrast = info.fromAuto;
        scheme.details = info.isVertical;
        return scheme;
    }

    /** isSuitableRatio for a page's size. */
    public static boolean isSuitableRatio(Point size, float ratio) {
        // A null size is false.
        return size != null && isSuitableRatio(size.x, size.y, ratio);
    }

    public static void recycle(Bitmap bitmap) {
        // recycleBitmap has an empty body, so this call has no effect.
        recycleBitmap(bitmap);
    }

    /** The height of the strips a very tall page (over three times its width) is cut into, 0 for a page that is not cut. */
    public static int getSplitHeight(Point size) {
        if (size == null || size.x < 1) return 0;
        // E.g. 1000x3500 is cut into 2000-row strips, while 1000x3000 is not, because the test is
        // strict. These rules are independent of getSliceHeight's.
        return size.y > size.x * 3 ? size.x * 2 : 0;
    }
}
