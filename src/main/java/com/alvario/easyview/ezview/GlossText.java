package com.alvario.easyview.ezview;

import java.util.HashMap;
import java.util.Map;

import app.text.AttributeMap;
import app.text.TextBuffer;

/**
 * Glosses (furigana) shown over kanji words from a word list. A dictionary finds nothing until
 * entries are added to it; the gloss found for a text position is kept in the readings map.
 */
public final class GlossText {
    private static int markedPos = -1;
    private static int markedLength = 0;

    private GlossText() {
    }

    /** Words and their glosses. */
    public static class Dictionary {
        private final Map<String, String> entries = new HashMap<>();
        private int longest = 0;

        public void add(String word, String gloss) {
            if (word == null || word.isEmpty() || gloss == null || gloss.isEmpty()) return;
            entries.put(word, gloss);
            longest = Math.max(longest, word.length());
        }

        public String get(String word) {
            String gloss = entries.get(word);
            return gloss == null ? "" : gloss;
        }

        public int getLongest() {
            return longest;
        }
    }

    private static String key(int pos) {
        return "gloss." + pos;
    }

    /**
     * The length of the longest dictionary word at pos (up to end), 0 when there is none; its
     * gloss is kept in readings under the position.
     */
    public static int lookup(Dictionary dictionary, AttributeMap readings, TextBuffer text, int pos, int end, boolean tags) {
        if (dictionary == null || readings == null || text == null || pos < 0) return 0;
        int limit = Math.min(end, text.size());
        for (int count = Math.min(dictionary.getLongest(), limit - pos); count > 0; count--) {
            String gloss = dictionary.get(new String(text.chars, pos, count));
            if (!gloss.isEmpty()) {
                readings.put(key(pos), gloss);
                return count;
            }
        }
        return 0;
    }

    public static String getGloss(AttributeMap readings, int pos) {
        if (readings == null) return "";
        String gloss = readings.get(key(pos));
        return gloss == null ? "" : gloss;
    }

    /** A tag's gloss was drawn from pos over count characters. */
    public static synchronized void mark(int pos, int count) {
        markedPos = pos;
        markedLength = count;
    }
}
