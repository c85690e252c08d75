package app.config;

/**
 * A colour as one ARGB int (value) and as its components (alpha, red, green, blue, 0..255), read
 * from "#RRGGBB" / "#AARRGGBB" text. UNSET (-9) stands for "no colour given", as the style markers
 * write it. withAlpha tells whether getHex writes the alpha digits.
 */
public class ArgbColor {
    public static final int UNSET = -9;

    public int value = 0xFF000000;
    public int alpha = 255;
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    public boolean withAlpha = false;

    public ArgbColor() {
    }

    public ArgbColor(String text) {
        setColor(parse(text, value));
    }

    public ArgbColor(int red, int green, int blue, int alpha) {
        set(red, green, blue, alpha);
    }

    /** The colour of text: "#RRGGBB" is opaque, "#AARRGGBB" keeps its alpha; fallback otherwise. */
    public static int parse(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        String hex = text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            if (hex.length() == 6) {
                return 0xFF000000 | Integer.parseInt(hex, 16);
            }
            if (hex.length() == 8) {
                return (int) Long.parseLong(hex, 16);
            }
        } catch (NumberFormatException ex) {
            return fallback;
        }
        return fallback;
    }

    /** Takes the colour of text; false (and no change) when it is no colour. */
    public boolean parse(String text) {
        int color = parse(text, UNSET);
        if (color == UNSET) {
            return false;
        }
        setColor(color);
        return true;
    }

    public void setColor(int color) {
        value = color;
        alpha = (color >>> 24) & 0xFF;
        red = (color >> 16) & 0xFF;
        green = (color >> 8) & 0xFF;
        blue = color & 0xFF;
    }

    public void set(int color) {
        setColor(color);
    }

    public void set(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        normalize();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        normalize();
    }

    /** Clamps the components to 0..255 and makes value follow them. */
    public void normalize() {
        alpha = clamp(alpha);
        red = clamp(red);
        green = clamp(green);
        blue = clamp(blue);
        value = (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public int toColor() {
        normalize();
        return value;
    }

    public int getColor() {
        return toColor();
    }

    /** "#AARRGGBB" when withAlpha, else "#RRGGBB". */
    public String getHex() {
        return toHexString(toColor(), withAlpha);
    }

    /** color as "#RRGGBB" (this colour's components are left as they are). */
    public String toHex(int color) {
        return toHexString(color, false);
    }

    public static boolean isUnset(int color) {
        return color == UNSET;
    }

    public static boolean isTransparent(int color) {
        return (color >>> 24) == 0;
    }

    /** "#AARRGGBB" with alpha, else "#RRGGBB"; upper-case digits. */
    public static String toHexString(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }

    public static String toHex(int color, boolean withAlpha) {
        return toHexString(color, withAlpha);
    }

    public static String format(int color, boolean withAlpha) {
        return toHexString(color, withAlpha);
    }

    /** color with the alpha given as a fraction (0..1), as "#AARRGGBB". */
    public static String toHex(int color, float alpha) {
        return toHexString(withAlpha(color, alpha), true);
    }

    public static String toColorString(int color, float alpha) {
        return toHex(color, alpha);
    }

    /** color with its alpha replaced by the fraction alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        int a = clamp(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f));
        return (a << 24) | (color & 0xFFFFFF);
    }

    /** The colour text with the alpha fraction alpha, as "#AARRGGBB"; text itself when unreadable. */
    public static String applyAlpha(String text, float alpha) {
        int color = parse(text, UNSET);
        return color == UNSET ? text : toHex(color, alpha);
    }

    /** color with delta added to each of red, green and blue, at the alpha fraction alpha. */
    public static String shiftColor(int color, float alpha, int delta) {
        int r = clamp(((color >> 16) & 0xFF) + delta);
        int g = clamp(((color >> 8) & 0xFF) + delta);
        int b = clamp((color & 0xFF) + delta);
        return toHex((r << 16) | (g << 8) | b, alpha);
    }

    /** The colour of text made darker by amount (0..1), as "#RRGGBB"; text itself when unreadable. */
    public static String adjustColor(String text, float amount) {
        int color = parse(text, UNSET);
        if (color == UNSET) {
            return text;
        }
        float keep = 1f - Math.max(0f, Math.min(1f, amount));
        int r = Math.round(((color >> 16) & 0xFF) * keep);
        int g = Math.round(((color >> 8) & 0xFF) * keep);
        int b = Math.round((color & 0xFF) * keep);
        return toHexString(0xFF000000 | (r << 16) | (g << 8) | b, false);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
