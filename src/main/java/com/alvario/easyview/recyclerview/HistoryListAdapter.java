/*
 * Holds the words in a plain list that callers fill through getItems and refresh themselves; only
 * removeAt sends its own change notice. Each created row has a text view, and taps read the row's
 * current position, so the word handed to the listener matches the list even after removals.
 */
package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the find screen's word history: one text per saved search word. A tap, a long press and
 * the binding of each row go to the list's listener.
 */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ItemHolder> {

    /** A word row; its text view is the row itself or the view named titleText inside it. */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ItemHolder(View itemView) {
            super(itemView);
            // Null when the row is neither a TextView nor holds titleText; onCreateViewHolder
            // replaces such rows with a plain TextView.
            textView = itemView instanceof TextView ? (TextView) itemView : (TextView) itemView.findViewById(R.id.titleText);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    private final int layoutRes;
    private final HistoryListView.Listener listener;
    private final List<String> words = new ArrayList<>();

    public HistoryListAdapter(int layoutRes, HistoryListView.Listener listener) {
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    public List<String> getItems() {
        return words;
    }

    public String getItem(int index) {
        // An out-of-range index gives null, e.g. index 3 when there are three words.
        return index >= 0 && index < words.size() ? words.get(index) : null;
    }

    /** Takes the word at index off the list. */
    public void removeAt(int index) {
        if (index < 0 || index >= words.size()) return;
        words.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        try {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        } catch (Exception ignored) {
        }
        // If inflating throws or the layout has no usable text view, a bare TextView stands in, so
        // binding always has a place for the word.
        ItemHolder holder = new ItemHolder(view != null && (view instanceof TextView || view.findViewById(R.id.titleText) != null)
                ? view : new TextView(parent.getContext()));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time; it is -1 (NO_POSITION) while the row is being
            // removed, and such taps are dropped.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos >= 0) listener.onClick(v, pos, getItem(pos));
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // True only when the listener consumes the long press.
            return listener != null && pos >= 0 && listener.onLongClick(v, pos, getItem(pos));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (holder.getTextView() != null) holder.getTextView().setText(getItem(position));
        // Called after the word is set, so the listener can restyle or overwrite it; its return
        // value is not used.
        if (listener != null) listener.onBindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return words.size();
    }
}
