package com.alvario.easyview.ezview;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import ruby.RubySource;

/**
 * The reading sources the text views hold open; clear drops what a source keeps of the text
 * shown, close releases the source, clearAll clears every open one.
 */
public final class ImageCache {
    private static final Set<RubySource> open = Collections.newSetFromMap(new WeakHashMap<>());

    private ImageCache() {
    }

    public static synchronized void register(RubySource source) {
        if (source != null) open.add(source);
    }

    public static synchronized void clear(RubySource source) {
        if (source != null) source.clear();
    }

    public static synchronized void close(RubySource source) {
        if (source == null) return;
        source.clear();
        open.remove(source);
    }

    public static synchronized void clearAll() {
        for (RubySource source : open) source.clear();
    }
}
