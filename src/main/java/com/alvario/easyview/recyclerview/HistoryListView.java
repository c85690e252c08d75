package com.alvario.easyview.recyclerview;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The find screen's word history in a horizontal list: the words searched before, newest first.
 * Adds inside beginUpdate .. endUpdate are shown once at the end.
 */
public class HistoryListView {

    /** Binding and taps of the word rows. */
    public abstract static class Listener {
        public abstract boolean onBindItem(HistoryListAdapter.ItemHolder holder, int index);

        public boolean onClick(View view, int index, String word) {
            return false;
        }

        public boolean onLongClick(View view, int index, String word) {
            return false;
        }

        public boolean onSelect(View view, int index, String word) {
            return false;
        }
    }

    private final RecyclerView view;
    private final HistoryListAdapter adapter;
    private int updateDepth = 0;

    public HistoryListView(Activity activity, RecyclerView view, HistoryListAdapter adapter, Listener listener) {
        this.view = view;
        this.adapter = adapter;
        view.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        view.setAdapter(adapter);
    }

    public RecyclerView getView() {
        return view;
    }

    /** The shown words (removeAt takes one off the list). */
    public HistoryListAdapter getWords() {
        return adapter;
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0) updateDepth--;
        if (updateDepth == 0) notifyChanged();
    }

    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        adapter.getItems().clear();
        notifyChanged();
    }

    /** Appends a word (at the end, in the order the saved words come). */
    public void add(String word) {
        if (word == null || word.trim().isEmpty()) return;
        adapter.getItems().add(word.trim());
        if (updateDepth == 0) notifyChanged();
    }

    /**
     * Puts a searched word first; an earlier copy of it moves up. With scroll the list shows
     * its start.
     */
    public void addWord(String word, boolean scroll) {
        if (word == null || word.trim().isEmpty()) return;
        String w = word.trim();
        adapter.getItems().remove(w);
        adapter.getItems().add(0, w);
        if (updateDepth == 0) notifyChanged();
        if (scroll) view.scrollToPosition(0);
    }
}
