package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import tts.text.DictionaryData;
import tts.text.Replacement;

/**
 * A vertical list of dictionary entries in a RecyclerView (rows by ItemAdapterConfig);
 * beginUpdate and endUpdate batch refreshes.
 */
public class ItemAdapter {
    private final ItemAdapterConfig config;
    private final RecyclerView recyclerView;
    private final ItemAdapterListener listener;
    private int suspendDepth = 0;
    private boolean pendingRefresh = false;

    /** What the list's owner hears: row taps, long taps, row buttons and changed dictionaries. */
    public abstract static class ItemAdapterListener {
        public abstract AppCompatActivity getActivity();

        public abstract boolean onDataChanged(Context context, DictionaryData data);

        public boolean onItemClick(View view, int position, Replacement item) {
            return false;
        }

        public boolean onItemLongClick(View view, int position, Replacement item) {
            return false;
        }

        public boolean onItemAction(View view, int position, Replacement item) {
            return false;
        }
    }

    public ItemAdapter(Context context, RecyclerView recyclerView, ItemAdapterConfig config, ItemAdapterListener listener) {
        this.config = config;
        this.recyclerView = recyclerView;
        this.listener = listener;
        config.recyclerView = recyclerView;
        recyclerView.setLayoutManager(new Wrapper_LinearLayoutManager(context));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(config);
    }

    public ItemAdapterConfig getConfig() {
        return config;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Empties the list (shown at the next refresh while an update is open). */
    public void clear() {
        config.clearItems();
        refresh();
    }

    /** The rows become the dictionary's entries; with notify the list is redrawn at once. */
    public void setData(DictionaryData data, boolean notify) {
        config.setItems(data);
        if (notify) refresh();
    }

    public void addItem(Replacement item, boolean scrollTo) {
        if (recyclerView != null) recyclerView.stopScroll();
        config.addItem(item, scrollTo);
    }

    public void refresh() {
        if (suspendDepth > 0) {
            pendingRefresh = true;
            return;
        }
        config.notifyDataSetChanged();
    }

    public void beginUpdate() {
        suspendDepth++;
    }

    public void endUpdate() {
        if (suspendDepth > 0) suspendDepth--;
        if (suspendDepth == 0 && pendingRefresh) {
            pendingRefresh = false;
            config.notifyDataSetChanged();
        }
    }
}
