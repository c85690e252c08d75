/*
 * Vertical counterpart of HorizontalListView for an IconAdapter. The constructor installs the
 * adapter and a Wrapper_LinearLayoutManager, turns off item animations, and applies orientation 1
 * through setOrientation. setOrientation keeps the first visible row when the manager is swapped.
 * setItems stops scrolling, copies the new rows into the adapter and notifies it, swallowing any
 * error including a null list.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VerticalListView {
    // 1 = vertical
    private int orientation = 1;
    protected final IconAdapter adapter;
    protected final RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Assigning this field directly does not reach the adapter; only setOnItemClickListener passes
     * the listener on.
     */
    public IconClickListener itemClickListener;

    public VerticalListView(Context context, RecyclerView recyclerView, IconAdapter adapter) {
        this.layoutManager = new Wrapper_LinearLayoutManager(context, orientation, false);
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(adapter);
        try {
            recyclerView.setAnimation(null);
            recyclerView.setItemAnimator(null);
        } catch (Exception ignored) {}

        setOrientation(orientation);
    }

    public void setOnItemClickListener(IconClickListener listener	) {
        this.itemClickListener = listener;
        // The adapter keeps its own reference, so both must be replaced together through this
        // method.
        if (adapter != null) adapter.setClickListener(listener);
    }

    public void clearItems() {
        if (adapter == null) return;
        stopScrolling();
        adapter.clearItems();
    }

    public void setItems(List itemList) {
        if (adapter == null) return;
        try {
            stopScrolling();
            adapter.items.clear();
            adapter.items.addAll(itemList);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {}
    }

    /**
     * The first visible row is read before the manager is set, so the list returns to it after the
     * change; on first use from the constructor it is 0.
     */
    public void setOrientation(int orientation) {
        if (recyclerView == null) return;
        int currentPosition = 0;
        if (recyclerView.getLayoutManager() != null) {
            currentPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Falls back to the context-only constructor; the orientation is set on the next line
        // either way.
        if (layoutManager == null) layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext());
        this.orientation = orientation;
        ((LinearLayoutManager) layoutManager).setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(currentPosition);
    }

    /**
     * Halts any fling before clearItems or setItems changes the rows; errors are ignored.
     */
    public void stopScrolling() {
        if (recyclerView == null) return;
        try {
            recyclerView.stopScroll();
            recyclerView.stopNestedScroll();
        } catch (Exception ignord) {}
    }
}
