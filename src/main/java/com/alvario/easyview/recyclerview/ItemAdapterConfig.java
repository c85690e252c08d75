/*
 * Keeps the entries in one list and the chosen ones in a second list matched by equals, so a
 * selection survives rebinding but not setItems or clearItems. The owning ItemAdapter sets
 * recyclerView and decides when to redraw after bulk changes, while addItem and removeItem notify
 * single positions themselves. The selectable, editable and multiSelect flags are read at bind and
 * tap time, so changing them takes effect at the next refresh.
 */
package com.alvario.easyview.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tts.text.DictionaryData;
import tts.text.Replacement;

/**
 * The row adapter of an ItemAdapter list: one row per dictionary entry, inflated from the given
 * layout, its text in the row's first text view. A tap, long tap and the row's close button (shown
 * where rows are editable) go to the listener; selectable rows show the tapped one as selected.
 */
public class ItemAdapterConfig extends RecyclerView.Adapter<ItemAdapterConfig.RowHolder> {
    private final int layoutId;
    private final boolean dialogEnabled;
    private final ItemAdapter.ItemAdapterListener listener;
    private final List<Replacement> items = new ArrayList<>();
    private final List<Replacement> selected = new ArrayList<>();
    private boolean selectable = true;
    private boolean editable = false;
    private boolean multiSelect = false;
    /**
     * Package-private so ItemAdapter can hand over its list; while it is null, addItem inserts
     * without scrolling.
     */
    RecyclerView recyclerView = null;

    public ItemAdapterConfig(int layoutId, boolean isDialog, ItemAdapter.ItemAdapterListener listener) {
        this.layoutId = layoutId;
        this.dialogEnabled = isDialog;
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<Replacement> getItems() {
        return items;
    }

    /** Sends no change notification; the caller refreshes. */
    public void clearItems() {
        items.clear();
        selected.clear();
    }

    public void setItems(DictionaryData data) {
        items.clear();
        selected.clear();
        // Null data leaves the list empty; old selections are dropped along with the old entries.
        if (data != null) items.addAll(data.getItems());
    }

    public void addItem(Replacement item, boolean scrollTo) {
        if (item == null) return;
        items.add(item);
        // The index of the new last row: with three entries before the add, the insert and the
        // scroll both go to 3.
        notifyItemInserted(items.size() - 1);
        if (scrollTo && recyclerView != null) recyclerView.scrollToPosition(items.size() - 1);
    }

    /** Out-of-range positions are ignored. */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) return;
        // remove(int) returns the entry it took, which is then also dropped from the selection.
        selected.remove(items.remove(position));
        notifyItemRemoved(position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        if (position < 0 || position >= items.size()) return;
        final Replacement item = items.get(position);
        if (holder.textView != null) holder.textView.setText(item.getText());
        holder.itemView.setSelected(selectable && selected.contains(item));
        if (holder.actionView != null) holder.actionView.setVisibility(editable ? View.VISIBLE : View.GONE);
        // Handlers are set on every bind because a recycled holder now shows a different entry.
        holder.itemView.setOnClickListener(v -> onRowClick(holder, item, v));
        // Positions are read at tap time and may be -1 (NO_POSITION) if the row is leaving the
        // list.
        holder.itemView.setOnLongClickListener(v -> listener != null && listener.onItemLongClick(v, holder.getAdapterPosition(), item));
        if (holder.actionView != null) {
            holder.actionView.setOnClickListener(v -> {
                if (listener != null) listener.onItemAction(v, holder.getAdapterPosition(), item);
            });
        }
    }

    /** A tap selects the row where rows are selectable (one at a time unless multiSelect), then goes to the listener. */
    private void onRowClick(RowHolder holder, Replacement item, View v) {
        if (selectable) {
            if (!multiSelect) selected.clear();
            // Single select: after the clear, remove fails and the entry is added, so a tap always
            // leaves just that row selected. Multi select: an entry already chosen is removed and
            // not re-added, otherwise it is added, so taps toggle.
            if (!selected.remove(item) || !multiSelect) selected.add(item);
            // A full refresh, since the row that lost its selection may be anywhere in the list.
            notifyDataSetChanged();
        }
        if (listener != null) listener.onItemClick(v, holder.getAdapterPosition(), item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final View actionView;

        RowHolder(View itemView) {
            super(itemView);
            textView = findText(itemView);
            // Null when the layout has no img_close view; binding then skips the button.
            actionView = itemView.findViewById(com.alvario.easyview.R.id.img_close);
        }

        /**
         * Searches depth-first in child order, so the first TextView in layout order wins.
         */
        private static TextView findText(View view) {
            if (view instanceof TextView) return (TextView) view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView found = findText(group.getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }
    }
}
