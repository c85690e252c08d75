package com.alvario.easyview.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager for lists whose data may change between a notify and the next layout: a
 * layout pass that meets an inconsistent adapter is dropped instead of ending the app.
 */
public class Wrapper_GridLayoutManager extends GridLayoutManager {
    public Wrapper_GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
        }
    }
}
