package app.config;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints and on "#RRGGBB"/"#AARRGGBB" strings. In a blend the ratio is
 * the weight of the first colour.
 */
public class ColorUtils {
    private ColorUtils() {
    }

    public static int blend(int c1, int c2, float ratio) {
        float r = Math.max(0f, Math.min(1f, ratio)), q = 1f - r;
        int a = Math.round(Color.alpha(c1) * r + Color.alpha(c2) * q);
        int red = Math.round(Color.red(c1) * r + Color.red(c2) * q);
        int g = Math.round(Color.green(c1) * r + Color.green(c2) * q);
        int b = Math.round(Color.blue(c1) * r + Color.blue(c2) * q);
        return Color.argb(a, red, g, b);
    }

    public static String blend(String c1, String c2, float ratio) {
        return toHex(blend(parse(c1), parse(c2), ratio));
    }

    public static int blendColor(int c1, int c2, float ratio) { return blend(c1, c2, ratio); }
    public static String blendColors(String c1, String c2, float ratio) { return blend(c1, c2, ratio); }
    public static String blendHex(String c1, String c2, float ratio) { return blend(c1, c2, ratio); }
    public static String blendColorString(String c1, String c2, float ratio) { return blend(c1, c2, ratio); }
    public static String mix(String c1, String c2, float ratio) { return blend(c1, c2, ratio); }
    public static String mixColors(String c1, String c2, float ratio) { return blend(c1, c2, ratio); }

    public static int setAlphaComponent(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Perceived brightness 0..255 (ITU-R BT.601 weights). */
    public static int luminance(int color) {
        return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
    }

    public static int getLuminance(int color) { return luminance(color); }
    public static int getLuminance(String color) { return luminance(parse(color)); }
    public static int getBrightness(int color) { return luminance(color); }

    public static boolean isDark(int color) { return luminance(color) < 128; }
    public static boolean isDark(String color) { return isDark(parse(color)); }
    public static boolean isDarkColor(int color) { return isDark(color); }
    public static boolean isDarkColor(String color) { return isDark(color); }
    public static boolean isLight(int color) { return !isDark(color); }
    public static boolean isLight(String color) { return !isDark(color); }
    public static boolean isLightColor(int color) { return !isDark(color); }
    public static boolean isLightColor(String color) { return !isDark(color); }
    public static boolean isBright(String color) { return !isDark(color); }

    public static int toGray(int color) {
        int l = luminance(color);
        return Color.argb(Color.alpha(color), l, l, l);
    }

    public static int toGrayscale(int color) { return toGray(color); }

    /** The colour with its brightness turned over and its hue kept, for reading at night. */
    public static int toNightColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = 1f - hsv[2];
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** A colour string, or black when it cannot be read. */
    static int parse(String color) {
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    static String toHex(int color) {
        return Color.alpha(color) == 255 ? String.format("#%06X", color & 0xFFFFFF) : String.format("#%08X", color);
    }

    /** The colour made fully opaque. */
    public static int resolveColor(int color) {
        return color | 0xFF000000;
    }

    /** Black or white text, whichever reads on the background colour given; "" background gives white. */
    public static String textColorFor(String backColor, boolean opaque) {
        int text = (backColor != null && !backColor.isEmpty() && isLight(backColor)) ? Color.BLACK : Color.WHITE;
        return opaque ? String.format("#%08X", text) : toHex(text);
    }

    /** A colour string turned grey, as toGray does with a colour value. */
    public static String toGray(String color) {
        return toHex(toGray(parse(color)));
    }

    /** The two colour values mixed, ratio of the first (0 to 1), as blend does. */
    public static int mixColors(int c1, int c2, float ratio) {
        return blend(c1, c2, ratio);
    }

    /** A colour string turned for reading at night, as toNightColor does with a colour value. */
    public static String toNightColor(String color) {
        return toHex(toNightColor(parse(color)));
    }
}
