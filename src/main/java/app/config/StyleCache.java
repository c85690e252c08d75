package app.config;

import android.content.Context;
import android.graphics.Color;

/**
 * The colours of a colour scheme (StyleHolder) read once into colour values for a viewer's
 * drawing; apply makes a cache the one the viewers draw with.
 */
public class StyleCache {
    private static StyleCache current;

    public final int textColor;
    public final int backColor;
    public final int linkColor;
    public final int selectedBackColor;
    public final int iconColor;
    public final boolean isDark;

    private StyleCache(StyleHolder style) {
        textColor = parse(style.baseTextColor, Color.WHITE);
        backColor = parse(style.backColor, Color.BLACK);
        linkColor = parse(style.linkTextColor, textColor);
        selectedBackColor = parse(style.selectedBackColor, backColor);
        iconColor = style.iconColor;
        isDark = style.isDark;
    }

    private static int parse(String color, int def) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return def;
        }
    }

    public static StyleCache create(Context context, StyleHolder style) {
        return new StyleCache(style == null ? new StyleHolder() : style);
    }

    public static void apply(Context context, StyleCache cache) {
        current = cache;
    }

    /** The cache applied last, or null. */
    public static StyleCache getCurrent() {
        return current;
    }
}
