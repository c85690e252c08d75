/*
 * Holds a list search and the list's filter settings. The raw query is kept as typed, only
 * trimmed. setQuery builds a normalized query and splits it into lowercase words, which matches
 * and matchesWords look for in order within a text. The flags open, highlighted, enabled and
 * strictMatch are plain fields, and only setEnabled(false) tells the listener. The extension
 * filter has its own list, which isExcluded joins into a delimited string for
 * AppUtils.matchesExtension.
 */
package com.alvario.easyview.recyclerview;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.config.AppUtils;

public class SearchState {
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
        // A null query is stored as an empty string, so getRawQuery and hasRawQuery never see
        // null.
        this.rawQuery = query == null ? "" : query.trim();
    }

    /**
     * Writes the same field as setOpen.
     */
    public void setActive(boolean active) {
        this.open = active;
    }

    public void setStrictMatch(boolean strict) {
        this.strictMatch = strict;
    }

    public void setQuery(String query) {
        // One pass of replace turns each pair of spaces into one, so three spaces become two.
        // Empty pieces left by the split are removed below. A null query throws here.
        String clean = query.replace("  ", " ").trim();
        if (clean.isEmpty()) {
            this.normalizedQuery = "";
            this.words.clear();
            return;
        }

        // The normalized query keeps its case; only the words are lowercased.
        this.normalizedQuery = clean;
        List parts = AppUtils.splitToList(this.normalizedQuery.toLowerCase(), 32);
        if (!parts.isEmpty()) {
            // Runs backwards so removing an empty piece does not shift pieces not yet visited.
            for (int i = parts.size() - 1; i >= 0; i--) {
                String word = ((String) parts.get(i)).trim();
                if (word.isEmpty()) {
                    parts.remove(i);
                } else {
                    parts.set(i, word);
                }
            }
        }
        this.words.clear();
        this.words.addAll(parts);
    }

    /**
     * Leaves rawQuery untouched; clearFilters also resets that.
     */
    public void clearQuery() {
        normalizedQuery = "";
        words.clear();
    }

    public boolean matches(String text) {
        return matchesWords(text, getWords());
    }

    /**
     * An empty or null word list never matches. Words must appear in order, without overlap, and
     * case-sensitively in text as given. Example with words ["ab","cd"]: "xabycd" finds "ab" at 1,
     * continues from 3 and finds "cd" at 4, so it is true. "cdab" finds "ab" at 2, and no "cd"
     * follows position 4, so it is false. A null text throws.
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
     * The listener hears only about disabling; enabling changes the field without notice.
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

    // ---- the list's filter settings, read and set through FileListView ----

    private boolean folderFirst = true;
    private boolean filtering = false;
    private boolean searchFilter = false;
    private boolean showChildren = false;
    private boolean deepSearch = false;
    /** Extensions (".txt", ...) the list is limited to; empty: every file shows. */
    private final List<String> typeFilters = new ArrayList<>();

    public boolean isFolderFirst() { return folderFirst; }
    public void setFolderFirst(boolean enabled) { folderFirst = enabled; }
    public boolean isFiltering() { return filtering; }
    public void setFiltering(boolean enabled) { filtering = enabled; }
    public boolean hasSearchFilter() { return searchFilter; }
    public void setSearchFilter(boolean enabled) { searchFilter = enabled; }
    public boolean isShowChildren() { return showChildren; }
    public void setShowChildren(boolean enabled) { showChildren = enabled; }
    public boolean isDeepSearch() { return deepSearch; }
    public void setDeepSearch(boolean enabled) { deepSearch = enabled; }

    /** The text typed into the list's search box. */
    public String getSearchText() { return getRawQuery(); }
    public void setSearchText(String query) { setRawQuery(query); }

    /** The search as the list's header shows it: the cleaned query. */
    public String getFilterLabel() { return getQuery(); }

    /**
     * Returns the live list, so changes made through it affect isExcluded directly.
     */
    public List getTypeFilters() { return typeFilters; }

    /** Adds an extension to the type filter; a leading dot is added when missing, repeats are ignored. */
    public void addTypeFilter(String ext) {
        if (ext == null || ext.trim().isEmpty()) return;
        // Example: " PDF " becomes ".pdf", and adding "pdf" afterwards changes nothing.
        String e = ext.trim().toLowerCase();
        if (!e.startsWith(".")) e = "." + e;
        if (!typeFilters.contains(e)) typeFilters.add(e);
    }

    /** Drops the type filter and the search text and words. */
    public void clearFilters() {
        typeFilters.clear();
        clearQuery();
        // clearQuery keeps rawQuery, so the typed text is reset here as well.
        setRawQuery("");
    }

    /** Whether the type filter hides a file of this name (never with an empty filter). */
    public boolean isExcluded(String name) {
        // A null name is never excluded.
        if (typeFilters.isEmpty() || name == null) return false;
        // Example: filters [".txt", ".pdf"] become ";.txt;.pdf;", and the name is excluded when
        // AppUtils.matchesExtension does not accept it against that string.
        return !AppUtils.matchesExtension(name, ";" + android.text.TextUtils.join(";", typeFilters) + ";");
    }
}
