package app.config;

/**
 * A colour as one ARGB int (value), read from "#RRGGBB" / "#AARRGGBB" text. UNSET (-9) stands for
 * "no colour given", as the style markers write it.
 */
public class ArgbColor {
    public static final int UNSET = -9;

    public int value = 0xFF000000;

    public ArgbColor() {
    }

    public ArgbColor(String text) {
        value = parse(text, value);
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

    public static boolean isUnset(int color) {
        return color == UNSET;
    }

    /** "#AARRGGBB" with alpha, else "#RRGGBB"; upper-case digits. */
    public static String toHexString(int color, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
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

    // The editable channels of the colour picker (ColorPickerDialog); getColor() joins them.
    public int alpha = 0xFF;
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    public boolean withAlpha = true;

    public void setColor(int color) {
        value = color;
        alpha = (color >>> 24) & 0xFF;
        red = (color >> 16) & 0xFF;
        green = (color >> 8) & 0xFF;
        blue = color & 0xFF;
    }

    public int getColor() {
        value = (alpha << 24) | (red << 16) | (green << 8) | blue;
        return value;
    }

    public String getHex() {
        return toHexString(getColor(), withAlpha);
    }

    /** Takes the colour of text; unreadable text throws and leaves the colour as it was. */
    public void parse(String text) {
        int color = parse(text, UNSET);
        if (color == UNSET) {
            throw new IllegalArgumentException("not a colour: " + text);
        }
        setColor(color);
    }
}
