package filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import app.image.AutoCrop;
import app.viewer.option.ViewLayout;
import image.AutoCropColor;
import render.FilterScope;

/**
 * The page layout step of the image viewer: cuts the margins (percent of each side), crops the
 * blank border at the auto-crop level, and then, by the target layout, keeps one half of a
 * two-page scan (SPLIT always, AUTO for a landscape page; side 0 is the half read first, the right
 * one in right-to-left reading, cut at cutCenter percent with cutSpace pixels left out on each
 * side of the cut) or turns a landscape page upright (AUTO_ROTATE_LEFT/RIGHT). The target of the
 * step applied last is kept as the one in force.
 */
public class GlideSettings extends ImageFilter {
    private static volatile ViewLayout current = ViewLayout.NONE;
    private static volatile String lastKey = "";

    private final ViewLayout orient;
    private final int viewWidth;
    private final int viewHeight;
    private boolean rightToLeft = false;
    private int side = 0;
    private int fileCount = 0;
    private int cutCenter = 50;
    private final Rect margin = new Rect();
    private int cutSpace = 0;
    private AutoCrop crop = AutoCrop.NONE;
    private AutoCropColor cropColor = AutoCropColor.ALL;

    private GlideSettings(ViewLayout orient, int viewWidth, int viewHeight) {
        super(AutoCrop.NONE, FilterScope.ALL);
        this.orient = orient == null ? ViewLayout.NONE : orient;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static GlideSettings create(ViewLayout orient, int viewWidth, int viewHeight) {
        return new GlideSettings(orient, viewWidth, viewHeight);
    }

    /** The layout target of the step applied last (NONE where AUTO left the page whole). */
    public static ViewLayout currentTarget() {
        return current;
    }

    /** The target a page takes when no step has been set up for it. */
    public static ViewLayout defaultSettings() {
        return ViewLayout.NONE;
    }

    /** The decode mode that goes with the target in force (its index). */
    public static int getDecodeMode() {
        return current.index();
    }

    /** The key of the step applied last, naming the cached page variant. */
    public static String current() {
        return lastKey;
    }

    public GlideSettings setRightToLeft(boolean rightToLeft) { this.rightToLeft = rightToLeft; return this; }
    public GlideSettings setSide(int side) { this.side = side; return this; }
    public GlideSettings setFileCount(int fileCount) { this.fileCount = fileCount; return this; }
    public GlideSettings setCutCenter(int cutCenter) { this.cutCenter = cutCenter; return this; }
    public GlideSettings setMargin(Rect margin) { if (margin != null) this.margin.set(margin); return this; }
    public GlideSettings setCutSpace(int cutSpace) { this.cutSpace = Math.max(0, cutSpace); return this; }
    public GlideSettings setAutoCrop(AutoCrop crop) { this.crop = crop == null ? AutoCrop.NONE : crop; return this; }
    public GlideSettings setCropColor(AutoCropColor cropColor) { this.cropColor = cropColor == null ? AutoCropColor.ALL : cropColor; return this; }

    @Override
    protected Bitmap filter(Bitmap source) {
        current = orient;
        lastKey = cacheKey();
        Bitmap page = cutMargins(source);
        Bitmap cropped = crop(page, crop);
        if (cropped != null) page = cropped;
        int w = page.getWidth(), h = page.getHeight();
        boolean landscape = w > h;
        // AUTO leaves a portrait page whole: no layout is in force for it.
        if (orient == ViewLayout.AUTO && !landscape) current = ViewLayout.NONE;
        if (orient == ViewLayout.SPLIT || (orient == ViewLayout.AUTO && landscape)) {
            int cut = Math.max(1, Math.min(w - 1, w * Math.max(0, Math.min(100, cutCenter)) / 100));
            boolean firstHalf = (side == 0) != rightToLeft;
            int left = firstHalf ? 0 : Math.min(cut + cutSpace, w - 1);
            int right = firstHalf ? Math.max(cut - cutSpace, 1) : w;
            return Bitmap.createBitmap(page, left, 0, right - left, h);
        }
        if (landscape && (orient == ViewLayout.AUTO_ROTATE_LEFT || orient == ViewLayout.AUTO_ROTATE_RIGHT)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orient == ViewLayout.AUTO_ROTATE_LEFT ? -90 : 90);
            return Bitmap.createBitmap(page, 0, 0, w, h, matrix, true);
        }
        return page == source ? null : page;
    }

    // The margins are percents of the page's width (left, right) and height (top, bottom).
    private Bitmap cutMargins(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int left = w * clamp(margin.left) / 100, right = w * clamp(margin.right) / 100;
        int top = h * clamp(margin.top) / 100, bottom = h * clamp(margin.bottom) / 100;
        if (left + right >= w || top + bottom >= h || (left == 0 && right == 0 && top == 0 && bottom == 0)) return source;
        return Bitmap.createBitmap(source, left, top, w - left - right, h - top - bottom);
    }

    private static int clamp(int percent) {
        return Math.max(0, Math.min(45, percent));
    }

    @Override
    protected String cacheKey() {
        return "layout:" + orient + ":" + viewWidth + "x" + viewHeight + ":" + rightToLeft + ":" + side + ":" + fileCount
                + ":" + cutCenter + ":" + margin.toShortString() + ":" + cutSpace + ":" + crop + ":" + cropColor;
    }
}
