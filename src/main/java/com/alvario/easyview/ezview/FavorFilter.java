package com.alvario.easyview.ezview;

import java.util.HashSet;
import java.util.Set;

/** The words the text view marks as favourites in the text shown; reset when a new text is loaded. */
public final class FavorFilter {
    private static final Set<String> words = new HashSet<>();

    private FavorFilter() {
    }

    public static synchronized void reset() {
        words.clear();
    }
}
