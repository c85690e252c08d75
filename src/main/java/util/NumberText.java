package util;

import java.util.Locale;

/** Numbers as the viewer shows them. */
public final class NumberText {
    private NumberText() {
    }

    /** value times scale, with one decimal only when it has a fraction: "150", "1.5". */
    public static String format(int value, float scale) {
        float v = value * scale;
        if (v == (long) v) return String.valueOf((long) v);
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
