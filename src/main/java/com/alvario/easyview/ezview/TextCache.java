package com.alvario.easyview.ezview;

import java.util.HashMap;
import java.util.Map;

/** Widths of characters measured for the text layout, by font and size; reset when the typeface changes. */
public final class TextCache {
    private static final Map<String, Float> widths = new HashMap<>();

    private TextCache() {
    }

    public static synchronized Float get(String key) {
        return widths.get(key);
    }

    public static synchronized void put(String key, float width) {
        widths.put(key, width);
    }

    public static synchronized void reset() {
        widths.clear();
    }
}
