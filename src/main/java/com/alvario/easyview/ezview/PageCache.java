package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/** Text pages drawn ahead, by page key; cleared when the page look changes. */
public final class PageCache {
    private static final Map<String, Bitmap> pages = new HashMap<>();

    private PageCache() {
    }

    public static synchronized Bitmap get(String key) {
        return pages.get(key);
    }

    public static synchronized void put(String key, Bitmap page) {
        pages.put(key, page);
    }

    public static synchronized void clearAll() {
        pages.clear();
    }
}
