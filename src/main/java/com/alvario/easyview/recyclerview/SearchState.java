package com.alvario.easyview.recyclerview;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.config.AppUtils;

public class SearchState {
    /**
     * normalizedQuery and words change together in setQuery and clearQuery. rawQuery is set
     * separately.
     */
    private String normalizedQuery = "";
    private String rawQuery = "";
    public boolean strictMatch = false;
    public final List words = new ArrayList();
    public boolean highlighted = false;
    public boolean open = false;
    private boolean enabled = false;

    private final StateListener listener;

    abstract public static class StateListener {
        public abstract void onEnabledChanged(boolean enabled);
    }


    public SearchState(@Nullable StateListener listener) {
        this.listener = listener;
    }

    public void setRawQuery(String query) {
        // Null is stored as "", so hasRawQuery never sees null.
        this.rawQuery = query == null ? "" : query.trim();
    }

    public void setActive(boolean active) {
        this.open = active;
    }

    public void setStrictMatch(boolean strict) {
        this.strictMatch = strict;
    }

    public void setQuery(String query) {
        // query must not be null.
        String clean = query.replace("  ", " ").trim();
        if (clean.isEmpty()) {
            this.normalizedQuery = "";
            this.words.clear();
            return;
        }

        this.normalizedQuery = clean;
        List parts = AppUtils.splitToList(this.normalizedQuery.toLowerCase(), 32);
        if (!parts.isEmpty()) {
            // Walks backwards so removing an entry does not shift the indexes still to visit.
            for (int i = parts.size() - 1; i >= 0; i--) {
                String word = ((String) parts.get(i)).trim();
                if (word.isEmpty()) {
                    parts.remove(i);
                } else {
                    parts.set(i, word);
                }
            }
        }
        // The final list is refilled in place, so references obtained from getWords() see the
        // update.
        this.words.clear();
        this.words.addAll(parts);
    }

    public void clearQuery() {
        normalizedQuery = "";
        words.clear();
    }

    public boolean matches(String text) {
        return matchesWords(text, getWords());
    }

    /**
     * True only when every word occurs in text in list order without overlap. For example, [ab,
     * cd] matches "xabycd" but not "cdab". A null or empty list never matches. Text must not be
     * null, and the comparison is case-sensitive against the lowercased words.
     */
    public boolean matchesWords(String text, List wordList) {
        if (wordList == null || wordList.isEmpty()) return false;
        int matchCount = 0;
        int offset = 0;
        Iterator iterator = wordList.iterator();
        while (iterator.hasNext()) {
            String word = (String) iterator.next();
            int wordIndex = text.indexOf(word, offset);
            if (wordIndex < 0) return false;
            offset = wordIndex + word.length();
            matchCount++;
        }
        // Always true when reached, since any miss returns early.
        return matchCount == wordList.size();
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public String getQuery() {
        return normalizedQuery;
    }

    public List getWords() {
        return words;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean hasRawQuery() {
        return !getRawQuery().isEmpty();
    }

    public boolean hasWords() {
        return !getWords().isEmpty();
    }

    /**
     * The listener hears only about disabling; enabling is silent.
     */
    public void setEnabled(boolean s) {
        enabled = s;
        if (!s) {
            if (listener != null) listener.onEnabledChanged(s);
        }
    }

    public void setOpen(boolean b) {
        open = b;
    }

    public void setHighlighted(boolean b) {
        highlighted = b;
    }
}
