package app.image;

import android.graphics.Bitmap;

/**
 * Pixel formats for new and decoded bitmaps, and the decode size policy: how far an image of a
 * given size is sampled down for a quality level, bounded by the heap the app may use.
 */
public class BitmapConfigs {

    /** A decode target: power-of-two sample size and the size it gives. */
    public static class Size {
        public int sampleSize = 1;
        public int width;
        public int height;
    }

    public static Bitmap.Config getDefaultConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /** Format asked of the platform decoder where it honours a preference (API 26+). */
    public static Bitmap.Config preferred() {
        return Bitmap.Config.ARGB_8888;
    }

    /** The heap the app may use, in MiB (the platform's memory class). */
    public int getHeapMegabytes() {
        return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }

    /** Side used when an image states no size of its own. */
    public int getDefaultSize() {
        return 1024;
    }

    /** Longest side a decode at this quality may have. */
    public int getMaxSide(Clock quality) {
        switch (quality == null ? Clock.AUTO : quality) {
            case THUMB_MODE:
                return 1024;
            case VERY_LOW:
                return 1600;
            case MID:
                return 2560;
            case ULTRA:
                return 8192;
            default:
                return getHeapMegabytes() <= 64 ? 2048 : 4096;
        }
    }

    /** Halves width and height (doubling the sample size) until both fit maxSide. */
    public Size fitSize(int width, int height, int maxSide) {
        Size size = new Size();
        size.width = Math.max(width, 1);
        size.height = Math.max(height, 1);
        while (maxSide > 0 && (size.width > maxSide || size.height > maxSide)) {
            size.sampleSize *= 2;
            size.width /= 2;
            size.height /= 2;
        }
        return size;
    }

    public Size getSampledSize(int width, int height, Clock quality) {
        if (width <= 0 || height <= 0) return null;
        return fitSize(width, height, getMaxSide(quality));
    }
}
