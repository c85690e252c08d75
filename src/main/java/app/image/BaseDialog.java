package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.files.FileType;

/**
 * Base of the paged image decoders (TIFF, WebP, SVG, PSD, PDF text): the open file, its page
 * count and type, the decode quality asked for and the size policy that goes with it.
 */
public class BaseDialog {

    /** What a caller asks a page render for; the decoders here need nothing beyond the call. */
    public static class Request {
    }

    protected String path = "";
    protected FileType fileType = FileType.NONE;
    protected int pageCount = 0;
    /** Bytes the decoder may allocate: the heap limit of the app. */
    protected long availableMemory = Runtime.getRuntime().maxMemory();
    private Clock mode = Clock.AUTO;
    private final BitmapConfigs bitmapConfigs = new BitmapConfigs();

    /**
     * True when this very path is already open with pages counted, so the caller can skip
     * opening it again.
     */
    protected boolean setSource(Context context, String path) {
        return path != null && !path.isEmpty() && path.equals(this.path) && pageCount > 0;
    }

    public Bitmap decodeSampled(Context context, int page, int maxWidth, int maxHeight, Clock mode) {
        return null;
    }

    public String renderThumbnail(Context context, Request request) {
        return null;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void reset() {
        path = "";
        pageCount = 0;
        mode = Clock.AUTO;
    }

    protected void applyMode(Clock mode) {
        this.mode = mode == null ? Clock.AUTO : mode;
    }

    protected Clock getMode() {
        return mode;
    }

    protected BitmapConfigs getBitmapConfigs() {
        return bitmapConfigs;
    }

    /**
     * Low-quality decodes of opaque images are kept as RGB_565, half the memory of ARGB_8888.
     */
    public static Bitmap prepareBitmap(Bitmap bitmap, Clock mode) {
        if (bitmap == null || bitmap.hasAlpha()) return bitmap;
        if ((mode == Clock.THUMB_MODE || mode == Clock.VERY_LOW) && bitmap.getConfig() != Bitmap.Config.RGB_565) {
            Bitmap copy = bitmap.copy(Bitmap.Config.RGB_565, false);
            if (copy != null) {
                bitmap.recycle();
                return copy;
            }
        }
        return bitmap;
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, to fit maxWidth x maxHeight; bounds of
     * 100 or less leave it as it is.
     */
    protected Bitmap finishThumbnail(Context context, Bitmap bitmap, int maxWidth, int maxHeight, Clock mode) {
        if (bitmap == null || maxWidth <= 100 || maxHeight <= 100) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= maxWidth && h <= maxHeight) return bitmap;
        float scale = Math.min(maxWidth / (float) w, maxHeight / (float) h);
        int nw = Math.max(1, Math.round(w * scale)), nh = Math.max(1, Math.round(h * scale));
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : BitmapConfigs.getDefaultConfig();
        Bitmap scaled = Bitmap.createBitmap(nw, nh, config);
        Canvas canvas = new Canvas(scaled);
        canvas.scale(nw / (float) w, nh / (float) h);
        canvas.drawBitmap(bitmap, 0, 0, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
        return scaled;
    }
}
